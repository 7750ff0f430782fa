package com.bravetor.soar.loader.encoder;

import org.eclipse.jdt.annotation.Nullable;
import com.bravetor.soar.image.ArrayRelocation;
import com.bravetor.soar.image.BindingCall;
import com.bravetor.soar.image.BodyRelocation;
import com.bravetor.soar.image.CodeInfo;
import com.bravetor.soar.image.DeferredCall;
import com.bravetor.soar.image.FieldRelocation;
import com.bravetor.soar.image.MemberRelocation;
import com.bravetor.soar.image.Relocation;
import com.bravetor.soar.image.StringRelocation;
import com.bravetor.soar.image.TypeRelocation;
import com.bravetor.soar.model.key.ArrayType;
import com.bravetor.soar.model.key.TypeKey;
import com.bravetor.soar.model.key.TypeRef;
import com.bravetor.soar.model.key.MethodKey;
import com.bravetor.soar.util.BitWriter;
import com.bravetor.soar.util.ByteWriter;
import com.bravetor.soar.util.Constants;
import com.bravetor.soar.util.Writable;
import com.bravetor.soar.loader.LoadErrorFormatter;
import com.bravetor.soar.loader.LoaderContext;
import com.bravetor.soar.loader.classfile.Attribute;
import com.bravetor.soar.loader.classfile.LineNumber;
import com.bravetor.soar.loader.classfile.MethodInfo;
import com.bravetor.soar.loader.format.TypeCodes;
import com.bravetor.soar.loader.flow.FlowAnalyzer;
import com.bravetor.soar.loader.resolve.Resolver;
import com.bravetor.soar.loader.ir.CallInfo;
import com.bravetor.soar.loader.ir.Code;
import com.bravetor.soar.loader.ir.InstructionVisitor;
import com.bravetor.soar.loader.ir.Layout;
import com.bravetor.soar.loader.ir.Range;
import com.bravetor.soar.loader.ir.Statement;
import com.bravetor.soar.loader.ir.Target;
import com.bravetor.soar.loader.ir.operand.ClassConstant;
import com.bravetor.soar.loader.ir.operand.IntConstant;
import com.bravetor.soar.loader.ir.operand.Literal;
import com.bravetor.soar.loader.ir.operand.StringConstant;
import com.bravetor.soar.loader.ir.operand.TempRef;
import com.bravetor.soar.loader.ir.instr.ArrayLoad;
import com.bravetor.soar.loader.ir.instr.ArrayStore;
import com.bravetor.soar.loader.ir.instr.Assign;
import com.bravetor.soar.loader.ir.instr.BinaryAssign;
import com.bravetor.soar.loader.ir.instr.Body;
import com.bravetor.soar.loader.ir.instr.Compare;
import com.bravetor.soar.loader.ir.instr.Expression;
import com.bravetor.soar.loader.ir.instr.Cast;
import com.bravetor.soar.loader.ir.instr.Empty;
import com.bravetor.soar.loader.ir.instr.FieldPut;
import com.bravetor.soar.loader.ir.instr.FieldStore;
import com.bravetor.soar.loader.ir.instr.GetArgs;
import com.bravetor.soar.loader.ir.instr.Goto;
import com.bravetor.soar.loader.ir.instr.Guard;
import com.bravetor.soar.loader.ir.instr.Step;
import com.bravetor.soar.loader.ir.instr.Invoke;
import com.bravetor.soar.loader.ir.instr.LookupSwitch;
import com.bravetor.soar.loader.ir.instr.NewArray;
import com.bravetor.soar.loader.ir.instr.NewMultiArray;
import com.bravetor.soar.loader.ir.instr.Nop;
import com.bravetor.soar.loader.ir.instr.StaticGet;
import com.bravetor.soar.loader.ir.instr.StaticPut;
import com.bravetor.soar.loader.ir.instr.TableSwitch;
import com.bravetor.soar.loader.ir.instr.Throw;
import com.bravetor.soar.loader.ir.instr.InstanceOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Encodes a single method's {@link Code} IR into the binary method format.
 *
 * <p>The encoder walks the {@link Code} IR tree ({@link Statement} blocks
 * containing {@link Body} instructions), emitting opcode packets to a
 * {@link ByteWriter}. It collects {@link Relocation}s (symbolic references
 * to classes, fields, methods, strings) and forward label references that
 * are patched once the whole method has been written.</p>
 */
public class MethodEncoder extends InstructionVisitor implements Writable {
    protected static final int TAG_NONE = 0;
    protected static final int TAG_SOME = 1;
    protected static final byte[] EMPTY_BYTES = new byte[0];

    /** Shared loader context. */
    private final LoaderContext context;

    /** Collects opcode bytes, inline data, and label-reference bytes. */
    private final ByteWriter output;
    /** Resolves bindings for direct calls. */
    private final Resolver resolver;

    /** Collects the relocations of the current method. */
    private final ArrayList<Relocation> relocations;

    /** Forward label-reference patches registered during statement encoding. */
    private final ArrayList<PendingReference> pendingRefs;

    /** Layout passed to the loader context when creating the method metadata. */
    private final Layout layout;
    /** Method being encoded (null outside method encoding). */
    @Nullable
    private Code currentMethod;

    /** Statement whose body is currently being emitted. */
    @Nullable
    private Statement currentBlock;

    /**
     * Whether every call of the current method was encoded without a
     * deferred call; patched into the method header once the method is done.
     */
    private boolean directCallsOnly;

    /**
     * Most recently emitted source line; used to emit line-change opcodes
     * only when the line actually changes.
     */
    private int currentLine;

    /**
     * Branch and handler keys of the current targets, checked by
     * {@link #recordTargetFlags} before each instruction.
     */
    private Set<Target.Key> branchTargets;
    private Set<Target.Key> handlerTargets;

    /** All targets of the current method. */
    private Target[] allTargets;

    /** {@code true} if the next emitted opcode is at a branch-target key. */
    private boolean pendingBranchTarget = false;

    /** {@code true} if the next emitted opcode is at a handler-target key. */
    private boolean pendingHandlerTarget = false;

    /** Byte offset in {@link #output} where the current method's code section starts. */
    private int codeStart = 0;

    /**
     * Creates a new method encoder.
     *
     * @param context the loader context
     * @param resolver resolves bindings for direct calls
     */
    public MethodEncoder(LoaderContext context, Resolver resolver) {
        this.context = context;
        this.resolver = resolver;
        this.output = new ByteWriter(1000, context.constantPool());
        this.relocations = new ArrayList<>();
        this.pendingRefs = new ArrayList<>();
        this.layout = new Layout(context);
        this.allTargets = Target.NO_TARGETS;
        this.branchTargets = Collections.emptySet();
        this.handlerTargets = Collections.emptySet();
    }

    /**
     * Encodes a complete method and returns the encoded payload,
     * relocations, and metadata.
     *
     * <p>The encoder resets its internal state, then lets the code
     * call back {@link #visitPush(Code)} to walk the IR tree.</p>
     *
     * @param code the method's root IR chain
     * @param targets all targets of the method
     * @return the encoded method information
     */
    public CodeInfo encode(Code code, Target[] targets) {
        MethodInfo info = code.method;
        // The writer, relocations and pending references are shared across methods, so they are
        // reset for each method.
        output.reset();
        relocations.clear();
        pendingRefs.clear();

        allTargets = targets;

        // Walk the IR tree.
        code.apply(this);

        // Build relocation array.
        Relocation[] links = relocations.toArray(new Relocation[relocations.size()]);

        // The payload carries the constant pool shared with the loader context.
        CodeInfo.Payload code_ = new CodeInfo.Payload(output.buffer.constantPool(), output.toBytes(),
                links);

        MethodKey caller = info.ref();
        return new CodeInfo(caller, info.name, code_,
                context.parsedMethods().get(caller), context.createMeta(layout, code));
    }

    /**
     * Encodes the method header and visits the statement chain.
     *
     * <p>Emits the header (constants, attributes, frame and stack sizes,
     * flags, ranges, branch targets), then walks all statements and
     * finally appends the body relocation and patches the label references.</p>
     *
     * @param code the current {@link Code} being encoded
     */
    @Override
    public void visitCode(Code code) {
        int localsCount = localsCountInWords(code);
        int argsCount = argsCountInWords(code);
        int initStack = initStackInWords(code);
        int maxStack = maxStackInWords(code);
        int maxLocals = code.method.localsCount();

        // Each method starts out assuming it has only direct calls.
        directCallsOnly = true;
        currentMethod = code;
        currentLine = -1;
        codeStart = 0;
        try {
            int headerSize = output.reserveInt();
            int headerStart = output.position();
            writeLong(0L); // reserved

            // Constants.
            int nConstants = code.entryCount;
            writeLong(nConstants);
            for (int i = 0; i < nConstants; i++) {
                TempRef constant = code.entries[i];
                // Each constant must sit at its own index and must not be deferred.
                assert constant.index() == i;
                assert !constant.isDeferred();
                writeOperand(constant);
                writeLong(constant.value());
            }

            // Attributes.
            Attribute[] attributes = code.method.attributes;
            // A method without attributes writes a count of 0.
            writeLong(attributes == null ? 0 : attributes.length);
            if (attributes != null) for (Attribute attribute : attributes) {
                byte[] aName = attribute.name;
                writeLong(aName.length);
                output.writeBytes(aName);

                byte[] value = attribute.value;
                writeLong(value.length);
                output.writeBytes(value);
            }

            writeLong(localsCount);
            writeLong(argsCount);
            writeLong(initStack);
            writeLong(maxStack);
            writeLong(maxLocals);
            // Only the number of line entries is written here; the lines themselves are emitted as
            // opcodes in the body.
            writeLong(code.method.lineNumbers == null ? 0 : code.method.lineNumbers.length);
            boolean crossing = FlowAnalyzer.isCrossing(code.method);
            writeBoolean(crossing);
            int flagP = reserveFlag();
            writeBoolean(context.hasFrames(code.source, code.method));
            // handler ranges
            int handlerN = code.lastRange + 1;
            writeLong(handlerN);

            // Ranges table goes first, preceded by its 16-bit length
            int rangesLengthP = output.reserveChar();
            // The header size int receives the byte count from the start of the header up to the
            // 16-bit ranges length field, not the size of the whole header.
            output.writeIntAt(rangesLengthP - headerStart, headerSize);
            int rangesFrom = output.position();
            Range[] ranges = code.ranges;
            // Ranges are written from the last to the first. Each range takes three 16-bit label
            // references. A catch type is relocated at the position of the start reference.
            for (int i = handlerN; --i >= 0; ) {
                Range range = ranges[i];
                int index = recordLabelRef(range.start);
                recordLabelRef(range.end);
                recordLabelRef(range.handler);

                TypeKey type = range.binding;
                if (type != null) {
                    relocations.add(new TypeRelocation(index, type));
                }
            }
            // Branch targets follow behind
            int branchesLength = output.reserveInt();
            // The reserved branch-table length int sits right after the last range, so its
            // position minus rangesFrom is the byte length of the ranges table. That length must
            // fit in 16 bits, or error 201 is raised.
            writeIndexed(branchesLength - rangesFrom, rangesLengthP);

            int branchesStart = output.position();
            writeBranchTargets();
            // This int does two jobs. Its position marks the end of the branch table for the
            // length patch below, and later it receives the code size.
            int branchesEnd = output.reserveInt();
            output.writeIntAt(branchesEnd - branchesStart, branchesLength);

            // Code start.
            codeStart = output.position();

            // Method body.
            Statement[] statements = code.statements;
            // Statement offsets and label references are relative to codeStart, so writeLabelRefs
            // limits the code section to 65535 bytes.
            for (int i = -1, n = statements.length; ++i < n; ) {
                Statement statement = statements[i];
                statement.accept(this);
            }
            // Body relocation follows the statements.
            final Relocation b = encodeBody(code.method, output);
            relocations.add(b);

            // Write code length.
            int codeSize = output.position() - codeStart;
            output.writeIntAt(codeSize, branchesEnd);

            // Patch forward label references.
            writeLabelRefs();

            // writeLabelRefs must run after all statements, because forward targets get their
            // offset only when visitBlock reaches them. This flag is patched last, because any
            // visitInvoke without an encoding clears directCallsOnly.
            writeBooleanAt(directCallsOnly, flagP);
        } finally {
            // Cleared even when encoding throws.
            currentMethod = null;
        }
    }

    /**
     * Writes the target table of the method.
     *
     * <p>Each target is encoded with its flags index and the depth of its
     * block, followed by a bit vector of the clean flags and the target
     * lists sorted by branch key and by handler key.</p>
     */
    private void writeBranchTargets() throws AssertionError {
        Target[] allTargets = this.allTargets;
        int count = allTargets.length;
        writeLong(count);
        // Reset so that a method without targets never flags an opcode using sets left over from
        // the previous method.
        branchTargets = Collections.emptySet();
        handlerTargets = Collections.emptySet();

        if (count > 0) {
            // The clean-flag bit vector comes before the per-target entries but is known only
            // after the loop. Its bytes are reserved first and patched afterwards.
            BitWriter flags = new BitWriter(count);

            // Reserve room for the flags.
            int offsetP = output.reserve(BitWriter.byteCount(count));
            Map<Target, Integer> positions = new HashMap<>();
            branchTargets = new HashSet<>();
            handlerTargets = new HashSet<>();
            for (int i = 0; i < count; i++) {
                Target target = allTargets[i];
                // Positions are captured in the original table order, before writeSortedTargets
                // sorts allTargets in place. The sorted lists refer to targets by these indexes.
                positions.put(target, i);

                branchTargets.add(target.branchKey);
                handlerTargets.add(target.handlerKey);

                writeLong(target.flags.index());

                int clean = target.flags.value;
                // Only 0 and 1 are valid clean values; each maps to one bit.
                assert clean == 0 || clean == 1;
                flags.set(i, clean == 1);

                // Depth
                writeLong(target.block.repeat);
            }
            output.patchBytes(flags.bytes(), offsetP);

            // Write branch labels.
            writeSortedTargets(
                    (iT, jT) -> {
                        assert iT != null && jT != null;
                        return iT.branchKey.compareTo(jT.branchKey);
                    },
                    allTargets,
                    positions);

            // Write handler labels.
            writeSortedTargets(
                    (iT, jT) -> {
                        assert iT != null && jT != null;
                        return iT.handlerKey.compareTo(jT.handlerKey);
                    },
                    allTargets,
                    positions);
        }
    }

    /**
     * Writes a sorted target list (branch or handler).
     *
     * <p>Targets are sorted using the provided {@code rank} comparator,
     * then written as their indexes in the target table, preceded by a
     * bit vector telling whether each entry has the same key as the
     * following one.</p>
     *
     * @param rank comparator for sorting targets by key
     * @param allTargets the target array to sort and encode
     * @param positions mapping of targets to their index in the target table
     */
    private void writeSortedTargets(
            Comparator<Target> rank,
            Target[] allTargets,
            Map<Target, Integer> positions) {
        int count = allTargets.length;
        if (count > 1) {
            Arrays.sort(allTargets, 0, count, rank);
        }

        // Indexes go to a separate writer so that their byte length can be written before them.
        ByteWriter writer = new ByteWriter(64, output.buffer.constantPool());
        BitWriter bits = new BitWriter(count);
        // Requires count > 0, which writeBranchTargets checks before calling.
        Target prev = allTargets[0];
        // Bit i - 1 is set when entry i - 1 has the same key as the next entry, so groups of
        // targets sharing a key can be read back. For example, keys A, A, B give the bits 1, 0, 0.
        for (int i = 1; i < count; i++) {
            Target next = allTargets[i];
            // Entry shared by multiple targets
            bits.set(i - 1, rank.compare(prev, next) == 0);
            CountWriter.write(writer, positions.get(prev).intValue());
            prev = next;
        }
        bits.set(count - 1, false);
        CountWriter.write(writer, positions.get(prev).intValue());
        // With a single target the bit vector is left out, since its only bit would be false.
        if (count > 1) output.writeBytes(bits.bytes());
        byte[] indexes = writer.toBytes();
        writeLong(indexes.length);
        output.writeBytes(indexes);
    }

    /**
     * Emits the body opcode for a method and returns the body relocation.
     *
     * <p>Emits 1 opcode byte, reserves an int for the relocation and writes
     * the body length.</p>
     *
     * @param method the method whose body bytes to encode
     * @param output the output writer to append to
     * @return the body relocation pointing at the reserved int
     */
    public static BodyRelocation encodeBody(MethodInfo method, ByteWriter output) {
        byte[] body = method.code();

        // Body relocation.
        emitOpcodeSimple((byte) 31, output);
        // The reserved int is filled through the BodyRelocation, and the body length follows it.
        int labelSectionPos = output.reserveInt();
        output.writeInt(body.length);

        return new BodyRelocation(labelSectionPos, body);
    }

    private void writeIndexed(int value, int patchP) {
        // Rejects values that do not fit in 16 bits with error 201.
        if ((value & ~0xFFFF) != 0) {
            throw newError(201);
        }
        output.patchChar((char) value, patchP);
    }

    private LoadErrorFormatter newError(int message) {
        String type = currentMethodChecked().method.ref().toString();
        return new LoadErrorFormatter().with(message, type);
    }

    @Override
    public void visitInvoke(Invoke call) {
        MethodKey method = call.method;
        Literal[] parameters = call.args;
        int parametersCount = parameters.length;

        int offset = emitOpcode((byte) 3);
        // The info byte comes directly after the opcode, but its value is known only once
        // encodeInvokeOp has run.
        int infoP = output.reserveByte(); // patched later
        int[] stackEffects = new int[2];
        int[] parametersOffsets = new int[parametersCount];
        computeStackEffects(call, stackEffects, parametersOffsets);
        writeLong(stackEffects[0]);
        writeLong(stackEffects[1]);

        writeOptionalOperand(call.result);

        // Byte arrays are compared by reference, so this matches only the very owner-name array
        // held in the constants.
        writeBoolean(method.getOwner().getName() == context.constants().intrinsicClassName);
        writeOptionalOperand(call.receiver);

        writeLong(parametersCount);
        for (int i = 0; i < parametersCount; i += 1) {
            writeOperand(parameters[i]);

            int offsetP = parametersOffsets[i];
            writeLong(offsetP);
        }

        writeOptionalOperand(call.fallback);

        // encodeInvokeOp appends any subcode or native data after the fallback operand. It returns
        // the byte to patch into infoP; 0 means no special encoding.
        byte encoding = encodeInvokeOp(call, offset, stackEffects);
        byte info;

        // Without an encoding, the info byte holds the call kind and a DeferredCall is recorded at
        // the opcode offset. This is the only place where directCallsOnly is cleared.
        if (encoding != 0) {
            info = encoding;
        } else {
            directCallsOnly = false;
            info = call.kind;
            final DeferredCall bindingCall = new DeferredCall(offset, method);
            relocations.add(bindingCall);
        }

        output.patchByte(info, infoP);
    }

    /**
     * Reserves the header byte that receives {@link #directCallsOnly}.
     *
     * @return the position of the reserved byte (for later patching)
     */
    private int reserveFlag() {
        return output.reserveByte();
    }

    private void writeBoolean(boolean value) {
        output.writeByte(toByte(value));
    }

    /**
     * Converts a boolean to its 1-byte encoded representation (0 or 1).
     *
     * @param value the boolean value
     * @return {@code 0} for false, {@code 1} for true
     */
    public static byte toByte(boolean value) {
        return value ? ((byte) 1) : 0;
    }

    private void writeBooleanAt(boolean value, int patchP) {
        byte i = toByte(value);
        output.patchByte(i, patchP);
    }

    private byte encodeInvokeOp(Invoke call, int labelRefP, int[] stackEffects) {
        MethodKey method = call.method;
        byte[] type = method.getOwner().getName();
        byte[] name = method.getName();
        byte[] extra = method.getDescriptor();
        // Names and descriptors are compared by reference against the arrays held in constants.
        // Subcodes 0 to 4 select the builtin, and all of them return 0x5.
        Constants constants = context.constants();

        // Builtin calls encoded by a subcode.
        if (type == constants.reflectClassName) {
            if (name == constants.readPrimitiveName && extra == constants.primitiveDescriptor) {
                output.writeByte((byte) 0);
                return 0x5;
            }
            if (name == constants.writePrimitiveName && extra == constants.primitiveDescriptor) {
                output.writeByte((byte) 1);
                return 0x5;
            }
            if (name == constants.accessPrimitiveName && extra == constants.primitiveDescriptor) {
                output.writeByte((byte) 2);
                return 0x5;
            }
            if (name == constants.ofTypeName && extra == constants.typeDescriptor) {
                output.writeByte((byte) 3);
                return 0x5;
            }
        }

        // Checked before isNative, so this intrinsic never gets a binding call.
        if (type == constants.intrinsicClassName
                && name == constants.intrinsicMethodName
                && extra == constants.typeDescriptor) {
            output.writeByte((byte) 4);
            return 0x5;
        }

        // A native call writes whether it has any slots and any refs, then the result count. It
        // records a BindingCall at the opcode offset with the binding from the resolver and
        // returns 0x6.
        if (context.isNative(method)) {
            MethodInfo.Handler[] handlers = MethodInfo.parseHandlers(extra, true, context.options());
            int slots = MethodInfo.countSlots(handlers);
            int refs = MethodInfo.countRefs(handlers);

            // Mark if there are any slots.
            writeBoolean(slots > 0);
            // Mark if there are any refs.
            writeBoolean(refs > 0);

            writeLong(MethodInfo.parseResult(extra, context.options()).count);

            // Create binding call.
            final BindingCall bindingCall = new BindingCall(labelRefP, method, resolver.resolve(method));
            relocations.add(bindingCall);

            return 0x6;
        }

        // Deferred methods return 0x7 with no relocation and leave directCallsOnly set.
        if (context.isDeferred(method)) {
            return 0x7;
        }

        // No encoding.
        return 0;
    }

    private void writeNull() {
        output.writeByte((byte) 0);
    }

    @Override
    public void visitBlock(Statement statement) {
        // The offset is taken before the block opcode, so branches land on opcode 12 and not on
        // the first step.
        int offset = output.position() - codeStart;
        // Recorded before opcode 12 so that the block opcode itself carries the flags of the key
        // (id, 0).
        if (statement.isLabeled()) recordTargetFlags(statement.id, 0);

        emitOpcode((byte) 12);

        currentBlock = statement;
        statement.setOffset(offset);
        statement.body.accept(this);

        Goto jump = statement.jump;
        if (jump != null) {
            int count = statement.body.last + 1;
            int label = statement.id;
            // The trailing jump is keyed one past the last step, that is, (id, last + 1).
            recordTargetFlags(label, count);

            jump.accept(this);
        }
    }

    /**
     * Records whether the next emitted opcode is a branch target or handler entry.
     *
     * @param label the statement label
     * @param index the index of the instruction within the statement's body
     */
    private void recordTargetFlags(int label, int index) {
        Target.Key key = new Target.Key(label, index);
        // Flags are ORed, so every key recorded before one opcode accumulates onto that opcode.
        pendingBranchTarget |= branchTargets.contains(key);
        pendingHandlerTarget |= handlerTargets.contains(key);
    }

    @Override
    public void visitMove(Assign assign) {
        Literal value = assign.src;
        // Taken before the opcode, so the string and class relocations point at the opcode.
        int offset = output.position();

        if (value.isConstant()) {
            // Every constant is cast to IntConstant. Reference constants are further cast to
            // StringConstant or ClassConstant.
            IntConstant constant = (IntConstant) value;
            if (constant.kind == TypeCodes.REFERENCE) {
                // A zero reference constant is the null value. It is written as opcode 26 with no
                // payload besides the destination.
                if (constant.value != 0L) {
                    if (value instanceof StringConstant) {
                        final String string = new String(((StringConstant) constant).string);

                        emitOpcode((byte) 24);

                        // Reserves room for the string reference that the StringRelocation fills.
                        output.reserveInt();
                        final StringRelocation stringRel = new StringRelocation(offset, string);
                        relocations.add(stringRel);
                    } else {
                        TypeRef binding = ((ClassConstant) constant).key;
                        assert value instanceof ClassConstant;

                        // Unlike a string, no int is reserved here; the TypeRelocation alone
                        // carries the class.
                        emitOpcode((byte) 25);

                        final TypeRelocation typeRel = new TypeRelocation(offset, binding);
                        relocations.add(typeRel);
                    }
                } else {
                    emitOpcode((byte) 26);
                }
            } else {
                emitOpcode((byte) 28);
                // The constant value.
                writeOperand(value);
            }
        } else {
            emitOpcode((byte) 27);
            writeOperand(value);
        }

        // The assigned variable.
        writeOperand(assign.dest);
    }

    @Override
    public void visitArrayStore(ArrayStore store) {
        emitOpcode((byte) 18);
        writeOperand(store.value);
        writeOperand(store.array);
        writeOperand(store.index);
        writeLong(store.type);
    }

    @Override
    public void visitGoto(Goto jump) {
        emitOpcode((byte) 5);
        recordLabelRef(jump.target());
    }

    @Override
    public void visitCast(Cast cast) {
        int pos = emitOpcode((byte) 29);
        writeOperand(cast.operand);

        final TypeRelocation typeRel = new TypeRelocation(pos, cast.type);
        relocations.add(typeRel);
    }

    @Override
    public void visitCompare(Compare branch) {
        emitOpcode((byte) 4);

        writeLong(branch.op);
        // LValue.
        writeOperand(branch.left);
        // RValue.
        writeOperand(branch.right);
        // Write label reference.
        recordLabelRef(branch.target());
    }

    @Override
    public void visitFieldStore(FieldStore putField) {
        int position = emitOpcode((byte) 8);
        // Encode object.
        writeOperand(putField.object);
        // Encode value.
        writeOperand(putField.value);
        final FieldRelocation fieldRel = new FieldRelocation(position, putField.field);
        relocations.add(fieldRel);
    }

    @Override
    public void visitStaticGet(StaticGet load) {
        int position = emitOpcode((byte) 10);
        writeOperand(load.dest);
        writeLong(TypeCodes.of(load.field.getDescriptor()));
        final MemberRelocation memberRel = new MemberRelocation(position, load.field);
        relocations.add(memberRel);
    }

    @Override
    public void visitInstanceOf(InstanceOf operation) {
        int position = emitOpcode((byte) 15);
        writeOperand(operation.dest);
        writeOperand(operation.object);
        final TypeRelocation typeRel = new TypeRelocation(position, operation.type);
        relocations.add(typeRel);
    }

    @Override
    public void visitLookupSwitch(LookupSwitch lookupSwitch) {
        emitOpcode((byte) 23);
        // Encode key.
        writeOperand(lookupSwitch.key);

        Statement[] targets = lookupSwitch.targets;
        int[] keys = lookupSwitch.keys;
        int count = lookupSwitch.count;
        assert targets.length == count;

        // The count is written first, then the default label, then all keys, and then all key
        // label references.
        writeLong(count);
        // Encode default label ref.
        recordLabelRef(lookupSwitch.target());

        // Encode keys.
        for (int i = 0; i < count; i += 1) {
            int value = keys[i];
            writeLong(value);
        }

        // Encode key label refs.
        for (int i = 0; i < count; i += 1) {
            recordLabelRef(targets[i]);
        }
    }

    @Override
    public void visitArrayLoad(ArrayLoad load) {
        emitOpcode((byte) 19);
        writeOperand(load.array);
        writeOperand(load.index);
        writeOperand(load.dest);
    }

    @Override
    public void visitNewArray(NewArray newArray) {
        int position = emitOpcode((byte) 14);
        writeOperand(newArray.length);
        writeOperand(newArray.dest);

        ArrayType type = newArray.ref;
        writeLong(type.getElementKind());
        final ArrayRelocation arrayRel = new ArrayRelocation(position, newArray.ref);
        relocations.add(arrayRel);
    }

    @Override
    public void visitNewMultiArray(NewMultiArray multi) {
        int position = emitOpcode((byte) 20);

        Literal[] dims = multi.dims;
        // Encode dims.
        int count = dims.length;
        writeLong(count);
        int[] stackEffects = new int[2];
        int[] offsets = new int[count];
        computeStackEffects(multi, stackEffects, offsets);
        writeLong(stackEffects[0]);
        writeLong(stackEffects[1]);
        for (int i = 0; i < count; i += 1) {
            Literal dim = dims[i];
            writeOperand(dim);

            final int offsetP = offsets[i];
            writeLong(offsetP);
        }

        // Encode init.
        writeOperand(multi.dest);

        final ArrayRelocation arrayRel = new ArrayRelocation(position, multi.ref);
        relocations.add(arrayRel);
    }

    @Override
    public void visitBinaryAssign(BinaryAssign assign) {
        emitOpcode((byte) 13);
        writeLong(assign.op);
        writeOperand(assign.left);
        writeLong(assign.dest.kind);
        // right may be null, in which case it is written as a zero byte.
        writeOptionalOperand(assign.right);
        writeOperand(assign.dest);
    }

    @Override
    public void visitFieldPut(FieldPut load) {
        int position = emitOpcode((byte) 9);
        writeOperand(load.object);
        writeOperand(load.dest);
        final FieldRelocation fieldRel = new FieldRelocation(position, load.field);
        relocations.add(fieldRel);
    }

    @Override
    public void visitStaticPut(StaticPut store) {
        int position = emitOpcode((byte) 11);
        writeOperand(store.value);
        writeLong(TypeCodes.of(store.field.getDescriptor()));
        final MemberRelocation memberRel = new MemberRelocation(position, store.field);
        relocations.add(memberRel);
    }

    @Override
    public void visitGuard(Guard guard) {
        emitOpcode((byte) 2);

        writeOptionalOperand(guard.value);
    }

    @Override
    public void visitBody(Body body) {
        Step[] instructions = body.steps;
        int last = body.last;
        Statement currentBlock = this.currentBlock;
        assert currentBlock != null;
        for (int i = 0; i <= last; i++) {
            Step instruction = instructions[i];
            emitLineNumber(instruction.position);
            // The line opcode is written before the flags of step i are recorded, so those flags
            // land on the step's own opcode.
            recordTargetFlags(currentBlock.id, i);
            instruction.accept(this);
        }
    }

    @Override
    public void visitTableSwitch(TableSwitch tableSwitch) {
        emitOpcode((byte) 22);
        // Encode key.
        writeOperand(tableSwitch.key);
        writeLong(tableSwitch.low);
        writeLong(tableSwitch.high);
        // Encode default label ref.
        recordLabelRef(tableSwitch.target());

        Statement[] targets = tableSwitch.targets;
        // No count is written; the number of targets follows from low and high.
        assert targets.length == tableSwitch.high - tableSwitch.low + 1;
        for (Statement target : targets) {
            recordLabelRef(target);
        }
    }

    @Override
    public void visitThrow(Throw aThrow) {
        emitOpcode((byte) 7);
        // Encode expr.
        Literal expr = aThrow.value;
        // The thrown value is never a constant.
        assert !expr.isConstant();
        writeOperand(expr);
    }

    @Override
    public void visitClassConstant(ClassConstant constant) {
        // Operands are written through writeOperand and never visited, so reaching any of these
        // visitors is an error.
        throw new AssertionError();
    }

    @Override
    public void visitStringConstant(StringConstant constant) {
        throw new AssertionError();
    }

    @Override
    public void visitTempRef(TempRef ref) {
        throw new AssertionError();
    }

    @Override
    public void visitNop(Nop nop) {
        // Nothing to do.
    }

    @Override
    public void visitGetArgs(GetArgs aParameters) {
        emitOpcode((byte) 1);

        // Locals count upward from the negated second frame size, and stack slots count downward
        // from the first, both in 4-byte words. For example, with frame sizes {16, 8} the receiver
        // is at -2, kind-3 arguments start at -1 and go up, and other arguments start at 3 and go
        // down.
        int[] sizes = currentMethodChecked().frameSizes();
        // Initial values.
        int locals = -sizes[1] / 4;
        int stack = sizes[0] / 4 - 1;
        // Encode parameters.
        int index = locals;
        TempRef target = aParameters.receiver;
        writeOptionalOperand(target);
        // The receiver takes the first local, ahead of any kind-3 argument.
        if (target != null) {
            // Receiver index.
            int offset = index++;
            writeLong(offset);
        }

        TempRef[] params = aParameters.args;
        int count = params.length;
        writeLong(count);

        for (int i = 0; i < count; i += 1) {
            TempRef arg = params[i];
            writeOperand(arg);

            int offset;
            byte kind = arg.kind;
            switch (kind) {
                // Kinds 11 and 7 take two stack words and are reported at the lower one. With
                // stack at 3, such an argument gets 2, and the next argument starts at 1.
                case 11:
                case 7:
                    --stack;
                    offset = stack--;
                    break;
                case 3:
                    offset = index++;
                    break;
                default:
                    offset = stack--;
                    break;
            }

            writeLong(offset);
        }
    }

    @Override
    public void visitNew(Empty e) {
        int pos = emitOpcode((byte) 21);
        writeOperand(e.dest);
        relocations.add(new TypeRelocation(pos, e.className));
    }

    /**
     * Emits the opcode byte for the current instruction, applying branch/handler flag bits.
     *
     * @param op the base opcode value
     * @return the offset where the opcode was written
     */
    private int emitOpcode(byte op) {
        // The pending flags go to whichever opcode is written next and are then cleared. A step
        // that writes nothing, such as a Nop, therefore hands its flags on to the following
        // opcode, which may be a line-number opcode.
        int offset = emitOpcodeFlags(op, output, pendingBranchTarget, pendingHandlerTarget);
        pendingBranchTarget = false;
        pendingHandlerTarget = false;
        return offset;
    }

    /**
     * Emits an opcode without flag bits.
     *
     * @param op     the opcode byte value
     * @param output the output writer
     * @return the offset where the opcode was written
     */
    private static int emitOpcodeSimple(byte op, ByteWriter output) {
        // Used for the body opcode, which never carries target flags and leaves any pending flags
        // untouched.
        return emitOpcodeFlags(op, output, false, false);
    }

    /**
     * Encodes an opcode with optional branch/handler flag bits.
     *
     * <p>Throws an {@link AssertionError} if {@code op >= 63} (opcode values
     * must not conflict with flag bits).</p>
     *
     * @param op      the raw opcode value
     * @param output  the output writer
     * @param branch  {@code true} to set the branch-target flag bit
     * @param handler {@code true} to set the handler flag bit
     * @return the offset where the opcode was written
     * @throws AssertionError if the raw opcode is too large for flags
     */
    private static int emitOpcodeFlags(byte op, ByteWriter output, boolean branch, boolean handler) {
        // Opcodes stay below 63 so that bit 7 (0x80, branch target) and bit 6 (0x40, handler
        // entry) are free. For example, opcode 12 at a branch target is written as 0x8C.
        if (op >= 63) throw new AssertionError();
        if (branch) op |= 0x80;
        if (handler) op |= 0x40;

        int offset = output.position();
        output.writeByte(op);
        return offset;
    }

    /**
     * Writes an encoded operand to the output buffer.
     *
     * @param operand the operand to write
     */
    private void writeOperand(Literal operand) {
        CountWriter.writeOperandTo(output, operand);
    }

    /**
     * Writes an encoded long value to the output buffer.
     *
     * @param value the long to write
     */
    private void writeLong(long value) {
        CountWriter.write(output, value);
    }

    /**
     * Writes an optional operand: a zero byte if the operand is
     * {@code null}, else the operand.
     *
     * @param operand the operand to write, or {@code null}
     */
    private void writeOptionalOperand(@Nullable Literal operand) {
        // null becomes a single zero byte.
        if (operand == null) {
            writeNull();
        } else {
            writeOperand(operand);
        }
    }

    /**
     * Computes the stack positions of the arguments of a call chain.
     *
     * <p>Walks the chain of previous calls to accumulate the register and
     * temp counts, then assigns a position to each argument of the call.
     * Used by {@link #visitInvoke} and {@link #visitMultiArray}.</p>
     *
     * @param call          the call whose chain to analyze
     * @param capacities    output: [0] = register count, [1] = temp count
     * @param reverseDeltas output: per-argument position
     */
    private void computeStackEffects(Expression call, int[] capacities, int[] reverseDeltas) {
        int parameters = reverseDeltas.length;
        assert capacities.length == 2;

        // R counts register words downward from zero, and T counts temps upward, so R is never
        // positive. Example: with no earlier calls, take a call with a receiver and arguments
        // (int, reference, kind 7). Its capacities become {0, 0} and its argument positions [-1,
        // 1, -3].
        int R = 0, T = 0;

        Expression prev = call;
        CallInfo r;
        // Walks back through the earlier calls linked by info.next and sums the register and temp
        // words they already occupy. Each call's arguments are scanned last first, and only up to
        // that call's remaining count.
        while ((r = prev.info) != null) {
            int count = r.count;
            prev = r.next;

            Literal[] dims;
            if (prev.isInvoke()) {
                Invoke call_ = (Invoke) prev;
                dims = call_.args;
                // The receiver of an earlier call uses up one of that call's counted entries and
                // takes one temp. When the count is already zero, the receiver is not counted at
                // all. The ++T < 0 test trips only on int overflow.
                if (call_.receiver != null && --count >= 0 && ++T < 0) {
                    throw new AssertionError();
                }
            } else {
                dims = ((NewMultiArray) prev).dims;
            }

            // Iterate in reverse order.
            for (int i = count; --i >= 0; ) {
                byte kind;
                if ((kind = dims[i].kind) != TypeCodes.REFERENCE) {
                    if (kind == 11 || kind == 7) {
                        --R;
                    }
                    if (--R > 0) {
                        throw new AssertionError();
                    }
                    continue;
                }
                if (++T < 0) {
                    throw new AssertionError();
                }
            }
        }

        // Write initial values.
        Literal[] dims;
        if (call.isInvoke()) {
            capacities[0] = R;
            capacities[1] = T;

            // For a call, the capacities are taken before this call's own words are added. For a
            // multi-array, the extra register word is reserved first and is included in the
            // capacities.
            --R;
            Invoke call_ = (Invoke) call;
            if (call_.receiver != null) ++T;
            dims = call_.args;
        } else {
            --R;
            capacities[0] = R;
            capacities[1] = T;
            dims = ((NewMultiArray) call).dims;
        }

        // Compute real indexes for arguments in order.
        assert dims.length == parameters;

        for (int i = 0; i < parameters; i++) {
            Literal dim = dims[i];
            byte kind;
            int index;
            if ((kind = dim.kind) != TypeCodes.REFERENCE) {
                // Kinds 11 and 7 take two register words, and the argument is reported at the
                // lower of the two.
                if (kind == 11 || kind == 7) {
                    --R;
                }
                index = R--;
            } else {
                index = T++;
            }

            reverseDeltas[i] = index;
        }
    }

    /**
     * Returns the current method, asserting it is non-null.
     *
     * @return the current method being encoded
     */
    private Code currentMethodChecked() {
        Code currentMethod = this.currentMethod;
        assert currentMethod != null;
        return currentMethod;
    }

    /**
     * Returns the second frame size of a method in 4-byte words.
     *
     * @param method the method to read from
     * @return {@code frameSizes()[1]} in 4-byte words
     */
    private static int argsCountInWords(Code method) {
        return method.frameSizes()[1] >> 2;
    }

    /**
     * Returns the first frame size of a method in 4-byte words.
     *
     * @param method the method to read from
     * @return {@code frameSizes()[0]} in 4-byte words
     */
    private static int localsCountInWords(Code method) {
        return method.frameSizes()[0] >> 2;
    }

    /**
     * Returns the second stack size of a method in 4-byte words.
     *
     * @param method the method to read from
     * @return {@code stackSizes()[1]} in 4-byte words
     */
    private static int maxStackInWords(Code method) {
        return method.stackSizes()[1] >> 2;
    }

    /**
     * Returns the first stack size of a method in 4-byte words.
     *
     * @param method the method to read from
     * @return {@code stackSizes()[0]} in 4-byte words
     */
    private static int initStackInWords(Code method) {
        return method.stackSizes()[0] >> 2;
    }

    /**
     * Reserves room for a 16-bit label reference, patched later by
     * {@link #writeLabelRefs()}.
     *
     * @param statement the target statement
     * @return the offset where the label reference will be written
     */
    private int recordLabelRef(Statement statement) {
        // Two bytes are reserved. The returned position lets callers attach a relocation to the
        // reference.
        int index = output.reserveChar();
        PendingReference reference = new PendingReference(index, statement);
        pendingRefs.add(reference);
        return index;
    }

    /**
     * Patches all pending forward label references.
     *
     * <p>Writes the resolved statement offsets into the output buffer at
     * each reference location. Fails if any offset exceeds the 16-bit limit.</p>
     */
    private void writeLabelRefs() {
        for (PendingReference ref : pendingRefs) {
            Statement statement = ref.target;
            assert statement.isResolved();
            int offset = statement.offset();

            // Label references are 16 bits wide, so error 200 is raised when a target lies beyond
            // that.
            if (offset > 65535) {
                throw newError(200);
            }
            output.patchChar((char) offset, ref.offset);
        }
    }

    /** Emits a line-number opcode when the source line changes (no-op if no line info). */
    private void emitLineNumber(int position) {
        final int NO_POSITION = -1;

        if (position == NO_POSITION) return;

        LineNumber[] lineNumbers = currentMethodChecked().method.lineNumbers;
        if (lineNumbers == null) return;

        // Pick line number.
        int index = 0;
        for (int n = lineNumbers.length; index < n; index++) {
            LineNumber entry = lineNumbers[index];
            // Picks the last entry whose startPc is not after position, which relies on entries
            // being sorted by startPc. A position before the first entry uses the first entry's
            // line.
            if (entry.startPc > position) break;
        }
        int line = lineNumbers[index == 0 ? 0 : index - 1].line;

        // currentLine is -1 at the start of each method, so the first line found is always
        // written.
        if (line != currentLine) {
            emitOpcode((byte) 30);
            writeLong(line);
            currentLine = line;
        }
    }

    /**
     * A forward label reference to be patched once all statements have been encoded.
     */
    private static class PendingReference {
        /** The position in the output where the label offset should be written. */
        int offset;
        /** The target statement whose final offset will be looked up. */
        Statement target;

        /**
         * Creates a new pending reference.
         *
         * @param offset the output position to patch
         * @param target the statement whose offset to write
         */
        public PendingReference(int offset, Statement target) {
            this.offset = offset;
            this.target = target;
        }
    }
}
