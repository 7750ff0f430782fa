/*
 * Writes the bytes of each selected immutable block into the read-only data buffer. enterBlock
 * starts each block and exitBlock finishes it. Within a block, offset counts bytes from the
 * block's start while the writer's position stays where it is. Headers go through the
 * ReferenceWriter, primitive values are stored directly, pointers become relocations and string
 * literals become string-table references. The slotSize field carries the kind of the field or
 * element being visited from visitObject or visitArray down to emitLiteral, and exitBlock then
 * sizes and defines the block's symbol and moves the writer past the bytes.
 */
package com.bravetor.soar.codegen;

import com.is2t.asm.reloc.Symbol;
import com.bravetor.soar.linker.ClassFileException;
import com.bravetor.soar.linker.LinkerBase;
import com.bravetor.soar.linker.ReferenceWriter;
import com.bravetor.soar.pool.StringTable;
import com.bravetor.soar.linker.selector.tree.ArraySelector;
import com.bravetor.soar.writer.BufferWriter;
import com.bravetor.soar.loader.LoadException;
import com.bravetor.soar.loader.encoder.BufferHandle;
import com.bravetor.soar.loader.format.TypeCodes;
import com.bravetor.soar.model.FieldDef;
import com.bravetor.soar.model.TypeDef;
import com.bravetor.soar.model.data.ArrayBlock;
import com.bravetor.soar.model.data.BlockVisitor;
import com.bravetor.soar.model.data.DataBlock;
import com.bravetor.soar.model.data.ExternalBlock;
import com.bravetor.soar.model.data.FieldValue;
import com.bravetor.soar.model.data.LiteralElement;
import com.bravetor.soar.model.data.LiteralField;
import com.bravetor.soar.model.data.LiteralValue;
import com.bravetor.soar.model.data.ObjectBlock;
import com.bravetor.soar.model.data.PointerElement;
import com.bravetor.soar.model.data.PointerField;
import com.bravetor.soar.model.data.Reference;
import com.bravetor.soar.model.data.SourceNode;
import com.bravetor.soar.model.data.StringBlock;
import com.bravetor.soar.model.key.ArrayType;
import com.bravetor.soar.model.key.TypeKey;
import com.tools.map.api.MapWritable;

/**
 * Emits the data bytes of the immutable objects.
 */
public class CodeEmitter extends BlockVisitor implements MapWritable {

    private final RodataBuilder rodata;
    private final LinkerBase context;
    private final BufferWriter memory;
    private final ReferenceWriter sink;
    private final LiteralValue zero;
    private int offset;
    @org.eclipse.jdt.annotation.Nullable
    private Symbol currentBuffer;
    /**
     * Kind of the slot being filled: 0 for a reference, -1 outside any field or element, otherwise
     * a primitive kind code as read by parseLiteral.
     */
    private byte slotSize;
    /**
     * Pointer fields seen in the current block; exitBlock takes four bytes off the recorded size
     * for each one.
     */
    private int pointerFieldCount;

    public CodeEmitter(RodataBuilder rodata, ReferenceWriter sink, BufferWriter memory) {
        this.sink = sink;
        this.context = rodata.getContext();
        this.rodata = rodata;
        this.memory = memory;
        this.zero = new LiteralValue("0");
    }

    @Override
    protected void enterBlock(DataBlock block) {
        super.enterBlock(block);
        // Every block restarts at offset 0 with its own symbol, and the pointer count must be
        // cleared here or the previous block's pointers would shrink this block's size.
        this.offset = 0;
        this.currentBuffer = memory.getSymbol(block);
        this.pointerFieldCount = 0;
    }

    @Override
    protected void exitBlock(DataBlock block) {
        super.exitBlock(block);
        // The block size leaves out four bytes per pointer field.
        Symbol buffer = currentBuffer();
        int size = offset;
        // Only a block that wrote bytes gets a size, a symbol definition and a skip; a string or
        // external block adds nothing to offset and leaves the writer where it is. Example: an
        // object that wrote 12 bytes with two pointer fields gets size 12 - 2 * 4 = 4, yet the
        // writer still skips all 12.
        if (size > 0) {
            size -= pointerFieldCount * 4;
            BufferWriter writer = memory;
            writer.setSize(buffer, size);
            writer.defineSymbol(buffer);
            writer.skip(offset);
        }
        offset = -1;
        currentBuffer = null;
    }

    private Symbol currentBuffer() {
        Symbol symbol = currentBuffer;
        assert symbol != null;
        return symbol;
    }

    @Override
    public void visitArray(ArrayBlock array) {
        // Write the array header.
        LinkerBase context = getContext();
        // Computed up front so the assertion after the elements can check that header and elements
        // together filled exactly arraySize bytes.
        int size = arraySize(array);
        currentBuffer().offset = offset;
        ArrayType type = array.getType();
        offset = sink.writeHeader(new BlockHeader(new ArraySelector(context.getRootSelector(), type), array), offset, array.getLength());

        // Then the elements; a slot size of zero stands for references.
        byte slot;
        // Primitive arrays reuse their element kind as the slot kind for emitLiteral; reference
        // arrays use 0, so their literal elements become string references.
        if (type.hasPrimitiveElements()) {
            slot = type.getElementKind();
        } else {
            slot = 0;
        }
        this.slotSize = slot;
        super.visitArray(array);
        this.slotSize = -1;
        assert offset == size;
    }

    /**
     * An 8-byte header plus one slot per element, 4 bytes for references or the primitive size
     * from TypeCodes. For example, three references give 8 + 3 * 4 = 20 bytes.
     */
    public static int arraySize(ArrayBlock array) {
        ArrayType type = array.getType();
        int elementSize;
        if (type.hasReferenceElements()) {
            elementSize = 4;
        } else {
            elementSize = TypeCodes.sizeOf(type.getElementKind());
        }
        return 8 + array.getLength() * elementSize;
    }

    @Override
    public void visitObject(ObjectBlock object) {
        // Write the object header.
        LinkerBase context = getContext();
        TypeDef type = context.getType(object.getType());
        currentBuffer().offset = offset;
        offset = sink.writeHeader(new BlockHeader(context.getSelector(type), object), offset);
        // Then the field values.
        emitFields(type, object);
    }

    /**
     * Writes the type's own fields in declaration order and then recurses into the superclass, so
     * subclass fields come before inherited ones; ParameterWriter lists parameters in the same
     * order. slotSize is set per field so emitLiteral knows how to parse and size each value.
     */
    private void emitFields(TypeDef type, ObjectBlock object) {
        for (FieldDef entry : type.getFields()) {
            FieldValue value = findFieldValue(context, object, entry);
            boolean isReference = context.isReferenceField(entry);
            slotSize = isReference ? 0 : TypeCodes.of(entry.getKey().getDescriptor());
            if (value == null) {
                // A field without value gets a default one.
                if (isReference) {
                    value = new PointerField(object.getLocation(), entry.getKey().getOwner(), entry.getKey().getName(), rodata.getNullSymbol());
                } else {
                    value = new LiteralField(object.getLocation(), entry.getKey().getOwner(), entry.getKey().getName(), slotSize == 4 ? new LiteralValue("false") : zero);
                }
                object.addField(value);
            }
            value.accept(this);
            slotSize = -1;
        }
        // Then the fields of the superclass.
        TypeKey superclass = type.getSuperKey();
        if (superclass != null) {
            emitFields(context.getType(superclass), object);
        }
    }

    private LinkerBase getContext() {
        return context;
    }

    @Override
    public void visitLiteralElement(LiteralElement element) {
        emitLiteral(element, element.getValue());
    }

    @Override
    public void visitLiteralField(LiteralField field) {
        emitLiteral(field, field.getValue());
    }

    @Override
    public void visitExternal(ExternalBlock block) {
    }

    @Override
    public void visitPointerElement(PointerElement element) {
        emitPointer(element.getReference());
    }

    @Override
    public void visitPointerField(PointerField field) {
        emitPointer(field.getReference());
        pointerFieldCount++;
    }

    private void emitPointer(Reference reference) {
        // An unresolved reference is looked up by its symbol name.
        DataBlock block = reference.isResolved() ? reference.getBlock() : rodata.lookup(reference.getSymbolName());
        // When no block comes back, no relocation is written, but offset still advances by 4 so
        // the following slots keep their places.
        if (block != null) {
            rodata.writeReference(memory, offset, block);
        }
        offset += 4;
    }

    @Override
    public void visitString(StringBlock string) {
        StringTable table = rodata.getWriter();
        table.assignStringIndex(memory, currentBuffer(), string.getValue());
    }

    /**
     * Kind 0 marks a reference slot, so the text becomes a 4-byte string-table reference.
     * Otherwise the text is parsed for the slot kind; text that does not parse is reported and
     * written as 0, so offset still advances by the slot's size and later slots do not shift.
     */
    private void emitLiteral(SourceNode node, LiteralValue literal) {
        assert slotSize != -1;
        if (slotSize != 0) {
            long value;
            try {
                value = parseLiteral(literal, slotSize);
            } catch (NumberFormatException e) {
                reportError(node);
                value = 0;
            }
            writeValue(value, slotSize);
        } else {
            StringTable table = rodata.getWriter();
            String s = literal.getText();
            table.writeStringRef(memory, offset, s);
            offset += 4;
        }
    }

    private int currentAddress() {
        return memory.position() + offset;
    }

    private BufferHandle slotAt(int size) {
        return memory.bufferFor(offset + size);
    }

    /**
     * Kinds 4 and 8 take one byte, 5 and 9 two, 6 and 10 four, 7 and 11 eight, and offset advances
     * by the same amount. Narrowing keeps only the low bytes: 300 written as kind 8 becomes 44.
     */
    private int writeValue(long value, int type) {
        int address = currentAddress();
        switch (type) {
            case 4:
            case 8: {
                slotAt(1).putByte(address, (byte) value);
                offset += 1;
                return 1;
            }
            case 5:
            case 9: {
                slotAt(2).putShort(address, (short) value);
                offset += 2;
                return 2;
            }
            case 6:
            case 10: {
                slotAt(4).putInt(address, (int) value);
                offset += 4;
                return 4;
            }
            case 7:
            case 11: {
                slotAt(8).putLong(address, value);
                offset += 8;
                return 8;
            }
            default:
                throw new LoadException().withCode(71);
        }
    }

    private static long parseBoolean(String s) {
        if (s.equals("true")) {
            return 1;
        }
        if (s.equals("false")) {
            return 0;
        }
        throw new NumberFormatException(s);
    }

    /**
     * Long.decode takes an optional sign and decimal, 0x or # hex, or leading-0 octal, so "0x10",
     * "#10" and "020" all give 16.
     */
    private static long parseInteger(String s) {
        return Long.decode(s);
    }

    /**
     * A quoted single character such as 'A' gives 65; anything else falls back to an integer
     * literal such as "65".
     */
    private static long parseChar(String s) {
        char[] cs = s.toCharArray();
        if (cs.length == 3 && cs[0] == '\'' && cs[2] == '\'') {
            return cs[1];
        }
        return parseInteger(s);
    }

    /**
     * Keeps the IEEE 754 bit pattern, not the numeric value: "1.0" becomes 0x3F800000, which
     * writeValue stores as four bytes.
     */
    private static long parseFloat(String s) {
        return Float.floatToIntBits(Float.parseFloat(s));
    }

    private static long parseDouble(String s) {
        return Double.doubleToLongBits(Double.parseDouble(s));
    }

    /**
     * Kind 4 is read as boolean, 5 as character, 6 as float, 7 as double and 8 to 11 as integers.
     * Any other kind throws a LoadException, which emitLiteral does not catch, unlike
     * NumberFormatException.
     */
    private static long parseLiteral(LiteralValue literal, int kind) throws NumberFormatException {
        long l;
        String s = literal.getText();
        switch (kind) {
            case 4: {
                l = parseBoolean(s);
                break;
            }
            case 8:
            case 9:
            case 10:
            case 11: {
                l = parseInteger(s);
                break;
            }
            case 5: {
                l = parseChar(s);
                break;
            }
            case 6: {
                l = parseFloat(s);
                break;
            }
            case 7: {
                l = parseDouble(s);
                break;
            }
            default:
                throw new LoadException().withCode(71);
        }
        return l;
    }

    private void reportError(SourceNode node) {
        ClassFileException error = new ClassFileException().invalidLiteral();
        rodata.reportError(node, error);
    }

}
