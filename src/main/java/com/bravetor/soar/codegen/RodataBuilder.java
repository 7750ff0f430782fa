/*
 * Gathers the program's data blocks and symbols, chooses which blocks go into read-only data,
 * checks them and writes the section. The constructor fills a name-to-block map; writeNames
 * registers the exported names and selects each exported block along with the blocks its
 * references lead to, while addImmutable selects blocks directly. scanImmutables then checks the
 * selected objects and arrays against their types. writeRodata writes a names table and a blocks
 * table for the exported entries, followed by the bytes of every selected block through
 * CodeEmitter.
 */
package com.bravetor.soar.codegen;

import com.is2t.asm.reloc.Symbol;
import com.is2t.product.error.ErrorCollector;
import com.is2t.product.error.Location;
import com.bravetor.util.ItemList;
import com.bravetor.soar.linker.ClassFileException;
import com.bravetor.soar.linker.LinkerBase;
import com.bravetor.soar.linker.ReferenceWriter;
import com.bravetor.soar.linker.FieldTypeResolver;
import com.bravetor.soar.pool.StringTable;
import com.bravetor.soar.linker.selector.tree.Selector;
import com.bravetor.soar.linker.image.data.BufferView;
import com.bravetor.soar.writer.BufferWriter;
import com.bravetor.soar.model.FieldDef;
import com.bravetor.soar.model.TypeDef;
import com.bravetor.soar.model.data.ArrayBlock;
import com.bravetor.soar.model.data.ArrayElement;
import com.bravetor.soar.model.data.BlockVisitor;
import com.bravetor.soar.model.data.DataBlock;
import com.bravetor.soar.model.data.ExternalBlock;
import com.bravetor.soar.model.data.FieldValue;
import com.bravetor.soar.model.data.LiteralElement;
import com.bravetor.soar.model.data.LiteralField;
import com.bravetor.soar.model.data.ObjectBlock;
import com.bravetor.soar.model.data.PointerElement;
import com.bravetor.soar.model.data.PointerField;
import com.bravetor.soar.model.data.Reference;
import com.bravetor.soar.model.data.SourceNode;
import com.bravetor.soar.model.data.StringBlock;
import com.bravetor.soar.model.data.SymbolDefinition;
import com.bravetor.soar.model.key.ArrayType;
import com.bravetor.soar.model.key.TypeKey;
import com.bravetor.soar.model.key.TypeRef;
import com.bravetor.soar.model.type.EntryKind;
import com.bravetor.soar.model.key.FieldKey;
import com.bravetor.soar.model.type.Origin;
import com.bravetor.soar.util.ByteFormatter;
import com.bravetor.soar.support.DescriptorParser;
import com.bravetor.soar.util.NameEncoder;
import com.bravetor.soar.util.Writable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Collects the immutable objects and writes them to the read-only data section.
 */
public class RodataBuilder implements Writable {

    public final static String RODATA_PREFIX = "_java_rodata_immutable_";
    private final LinkerBase context;
    private final StringTable writer;
    /**
     * Every known name mapped to its block; a symbol name may map to null, as the null symbol's
     * does.
     */
    private final Map<String, DataBlock> symbolTable;
    /**
     * Exported blocks, in the order of their slots in both tables.
     */
    private final ArrayList<DataBlock> objects;
    /**
     * Exported symbols, whose slots follow the blocks' slots in both tables.
     */
    private final ArrayList<SymbolDefinition> symbols;
    /**
     * Blocks whose bytes writeRodata emits; membership here also stops the reachability walk from
     * visiting a block twice.
     */
    private final ItemList<DataBlock> selected = new ItemList<>();
    private final ImmutableCollector collector;
    private final SymbolDefinition nullSymbol;
    private int nameCounter;
    /**
     * Writer position after the two tables, set by writeRodata; 0 before that.
     */
    private int rodataSize;

    public RodataBuilder(LinkerBase linker, StringTable writer) {
        this.context = linker;
        this.writer = writer;
        this.symbolTable = new HashMap<>();
        this.objects = new ArrayList<>();
        this.symbols = new ArrayList<>();
        this.collector = new ImmutableCollector();

        // The null symbol has no block.
        SymbolDefinition definition = new SymbolDefinition(new Location("implicit"), "soar_null", (DataBlock) null, true);
        definition.setBlock(null);
        // Registered with no block before the program's blocks and symbols. CodeEmitter gets it
        // through getNullSymbol as the value of reference fields that have none.
        addSymbol(definition);
        this.nullSymbol = definition;

        // Blocks are added before symbols: a duplicate block name is reported, while a symbol that
        // reuses a name replaces the map entry without a report.
        for (DataBlock block : linker.getProgram().getBlocks()) {
            addObject(block);
        }

        for (SymbolDefinition programSymbol : linker.getProgram().getSymbols()) {
            addSymbol(programSymbol);
        }
    }

    public SymbolDefinition getNullSymbol() {
        return nullSymbol;
    }

    private void addObject(DataBlock block) {
        String s = block.getName();
        // Only a name already mapped to a non-null block counts as a duplicate; the later block is
        // reported and dropped, and the first one stays.
        if (symbolTable.get(s) != null) {
            getErrors().report(block.getLocation(), new ClassFileException().duplicateSymbol(s));
            return;
        }
        symbolTable.put(s, block);
        // Internal blocks can be found by name but get no slot in the exported tables.
        if (!block.isInternal()) {
            objects.add(block);
        }
    }

    public int getRodataSize() {
        return rodataSize;
    }

    private void addSymbol(SymbolDefinition definition) {
        symbolTable.put(definition.getName(), definition.getBlock());
        if (!definition.isInternal()) {
            symbols.add(definition);
        }
    }

    /**
     * Selects an internal block directly, without following its references as markImmutable does,
     * and makes it findable by name.
     */
    public void addImmutable(DataBlock block) {
        assert block.isInternal();
        addObject(block);
        selected.add(block);
    }

    private ErrorCollector getErrors() {
        return context.getReports();
    }

    /**
     * Run before writeRodata, since the blocks it selects are the ones writeRodata emits. Every
     * exported block and symbol name enters the string table as a symbol entry.
     */
    public void writeNames() {
        EntryKind kind = EntryKind.SYMBOL;
        for (DataBlock block : objects) {
            writer.addEntry(block.getName(), kind);
            markImmutable(block);
        }
        for (SymbolDefinition definition : symbols) {
            writer.addEntry(definition.getName(), kind);
        }
    }

    /**
     * Checks only blocks already selected; problems are reported, not thrown.
     */
    public void scanImmutables() {
        ImmutableChecker checker = new ImmutableChecker();
        for (DataBlock block : selected) {
            block.accept(checker);
        }
    }

    /**
     * Adding the block before visiting it ends cycles: if A points to B and B points back to A,
     * marking A selects A, the collector marks B, and B's reference to A stops at the contains
     * check.
     */
    private void markImmutable(DataBlock block) {
        if (selected.contains(block)) {
            return;
        }
        selected.add(block);
        context.log("Selected immutable '" + block.getName() + "'");
        block.accept(collector);
    }

    /**
     * The section holds the names table, the blocks table and the selected blocks' bytes, in that
     * order. Both tables list the same entries in the same order, so entry i of one matches entry
     * i of the other.
     */
    public void writeRodata(BufferWriter memory, ReferenceWriter sink) {
        memory.startSection(BufferWriter.RODATA_SECTION, 4, memory.getRodataSymbol());
        writeTable(memory, sink, true);
        writeTable(memory, sink, false);

        this.rodataSize = memory.position();
        // Write the data of the selected immutables.
        CodeEmitter emitter = new CodeEmitter(this, sink, memory);
        emitter.visitAll(selected);
        memory.endSection(memory.getRodataEndSymbol());
    }

    /**
     * Writes one table: an 8-byte header with the array selector and entry count, then a 4-byte
     * slot for each exported block and then for each exported symbol. With 3 blocks and 2 symbols
     * the table is 8 + 5 * 4 = 28 bytes, and tableSize counts every slot whether or not a
     * reference was written.
     */
    private void writeTable(BufferWriter memory, ReferenceWriter sink, boolean names) {
        ArrayList<DataBlock> objectList = objects;
        ArrayList<SymbolDefinition> symbolList = symbols;
        int count = objectList.size() + symbolList.size();
        int headerSize = 8;
        int tableSize = headerSize + count * 4;

        memory.align(4);

        Selector buffer;
        Symbol block;
        if (names) {
            buffer = context.getPersistentArraySelector();
            block = memory.getNamesSymbol();
        } else {
            buffer = context.getObjectArraySelector();
            block = memory.getBlocksSymbol();
        }
        memory.defineSymbol(block);
        // The header and each slot are written at offset 0 from the current position and then
        // skipped, so the writer's position walks through the table.
        sink.write(new BufferView(buffer), 0, count);
        memory.skip(headerSize);
        for (DataBlock object : objectList) {
            if (names) {
                String s = object.getName();
                writer.writeStringRef(memory, 0, s);
            } else {
                writeReference(memory, 0, object);
            }
            memory.skip(4);
        }
        for (SymbolDefinition definition : symbolList) {
            if (names) {
                String s = definition.getName();
                writer.writeStringRef(memory, 0, s);
            } else {
                DataBlock target = definition.getBlock();
                // A symbol without a block leaves its slot without a reference, but the skip still
                // keeps later slots in place.
                if (target != null) {
                    writeReference(memory, 0, target);
                }
            }
            memory.skip(4);
        }
        memory.setSize(block, tableSize);
    }

    /**
     * Callers pass the offset from the writer's current position. An external block is referenced
     * through the external symbol of its target, and any other block through its own symbol.
     */
    public void writeReference(BufferWriter memory, int offset, DataBlock block) {
        Symbol ref;
        if (block instanceof ExternalBlock) {
            ref = memory.getExternalSymbol(((ExternalBlock) block).getTarget());
        } else {
            ref = memory.getSymbol(block);
        }
        memory.writeReference(offset, ref);
    }

    public LinkerBase getContext() {
        return context;
    }

    public StringTable getWriter() {
        return writer;
    }

    protected DataBlock lookup(String s) {
        DataBlock block = symbolTable.get(s);
        assert block != null;
        return block;
    }

    public ItemList<DataBlock> getSelected() {
        return selected;
    }

    /**
     * Copies the node's line and column onto the error before reporting it at the node's location.
     */
    protected void reportError(SourceNode node, ClassFileException error) {
        Location location = node.getLocation();
        error.line = location.line;
        error.column = location.column;
        context.getReports().report(location, error);
    }

    /**
     * The first call gives _java_rodata_immutable_0, the next _java_rodata_immutable_1, and so on.
     */
    public String nextName() {
        return RODATA_PREFIX + nameCounter++;
    }

    private static class Holder {

        public DataBlock block;
        @org.eclipse.jdt.annotation.Nullable
        public Symbol ref;

        public Holder(DataBlock block, @org.eclipse.jdt.annotation.Nullable Symbol ref) {
            this.block = block;
            this.ref = ref;
        }
    }

    /**
     * Checks each selected block against its type and reports every problem instead of stopping.
     * It also adds the literal text of string- or class-typed fields and of string arrays to the
     * string table.
     */
    private class ImmutableChecker extends BlockVisitor {

        @Override
        public void visitObject(ObjectBlock object) {
            TypeDef type = context.getType(object.getType());
            // An abstract class or interface cannot be instantiated, so none of its values are
            // checked.
            if (type.isAbstract() || type.isInterface()) {
                reportNotInstantiable(object);
                return;
            }
            // Only the type's own required fields are listed, so inherited required fields are not
            // checked for missing values.
            List<FieldDef> list = collectRequiredFields(type);

            FieldTypeResolver resolver = new FieldTypeResolver(context);
            for (FieldValue value : object.getFields()) {
                // A value that matches no field is reported. A match crosses its field off the
                // required list, so a field given twice is removed only once.
                FieldDef entry = findMatch(value, type);
                if (entry == null) {
                    reportUnknownField(value, type);
                } else {
                    list.remove(entry);
                    if (context.isReferenceField(entry)) {
                        FieldKey field = entry.getKey();
                        // A reference field accepts a pointer whose target type is assignable to
                        // the field's declared type; a pointer with no target block is not
                        // checked. It also accepts a literal when the field has the string or
                        // class type, and any other value is reported.
                        if (isPointerField(value)) {
                            PointerField pointer = (PointerField) value;
                            DataBlock target = pointer.getReference().getBlock();
                            TypeRef fieldType = resolver.resolve(field);
                            assert fieldType != null;
                            if (target != null && !context.isAssignableTo(target.getType(), fieldType)) {
                                reportPairMismatch(value, target.getType(), fieldType);
                            }
                        } else if (isStringField(field) || isClassField(field)) {
                            writer.addEntry(((LiteralField) value).getValue().getText(), new Origin(object));
                        } else {
                            reportExpectedReference(value, entry.getKey());
                        }
                    } else if (isPointerField(value)) {
                        reportExpectedLiteral(value, entry.getKey());
                    }
                }
            }
            // What remains are required fields that got no value.
            for (FieldDef entry : list) {
                reportMissingValue(object, entry, type);
            }
        }

        /**
         * Literal elements of a string array are text that must be in the string table; pointer
         * elements are skipped.
         */
        @Override
        public void visitArray(ArrayBlock array) {
            checkElements(array);
            if (isStringArray(array)) {
                for (ArrayElement element : array.getElements()) {
                    if (!isPointer(element)) {
                        writer.addEntry(((LiteralElement) element).getValue().getText(), new Origin(array));
                    }
                }
            }
        }

        /**
         * Literal elements are not checked. In a one-dimensional array a pointer's target must be
         * assignable to the element type, so a primitive array rejects every pointer. In a deeper
         * array the target must itself be an array assignable to the component type.
         */
        private void checkElements(ArrayBlock array) {
            ArrayType arrayType = array.getType();
            TypeKey baseClass = arrayType.isPrimitiveArray() ? null : arrayType.getElementType();
            boolean asBlock = arrayType.getDimensions() == 1;
            for (ArrayElement element : array.getElements()) {
                if (element instanceof LiteralElement) {
                    continue;
                }
                PointerElement pointer = (PointerElement) element;
                DataBlock target = pointer.getReference().getBlock();
                if (target != null) {
                    TypeRef type = target.getType();
                    if (asBlock) {
                        if (baseClass == null || !context.isAssignableTo(type, baseClass)) {
                            reportMismatch(element, arrayType, type);
                        }
                    } else {
                        if (type.isArray()) {
                            if (!context.isAssignableTo(type, arrayType.getComponentType())) {
                                reportMismatch(element, arrayType, type);
                            }
                        } else {
                            reportMismatch(element, arrayType, type);
                        }
                    }
                }
            }
        }

        private void reportMismatch(SourceNode node, ArrayType arrayType, TypeRef type) {
            ClassFileException error = new ClassFileException().incompatibleType(describe(arrayType), describe(type));
            reportError(node, error);
        }

        private String describe(TypeRef type) {
            NameEncoder namer = context.getNamer();
            if (type instanceof ArrayType) {
                return namer.encode((ArrayType) type);
            }
            return namer.encode((TypeKey) type);
        }

        @Override
        public void visitString(StringBlock string) {
        }

        @Override
        public void visitExternal(ExternalBlock block) {
        }

        /**
         * Parses the field descriptor and reports whether its class name is the configured stub
         * type name. The byte arrays are compared with ==, so a match needs the same array
         * instance the config holds. Start and end events are not expected for a field descriptor
         * and fail with an AssertionError.
         */
        private boolean isClassField(FieldKey field) {
            boolean[] matches = {false};
            DescriptorParser<byte[]> parser = new DescriptorParser<byte[]>(context.getRuntime()) {
                @Override
                protected void onClass(byte[] bytes) {
                    matches[0] = bytes == context.getConfig().stubTypeName;
                }

                @Override
                protected void onEnd() {
                    throw new AssertionError();
                }

                @Override
                protected void onStart() {
                    throw new AssertionError();
                }

                @Override
                protected void onPrimitive(int kind) {
                }

                @Override
                protected void onClassArray(int dimensions, byte[] bytes) {
                }

                @Override
                protected void onPrimitiveArray(int dimensions, int kind) {
                }
            };
            parser.parseFieldDescriptor(field.getDescriptor());
            return matches[0];
        }

        /**
         * Same check as isClassField, against the configured persistent type name.
         */
        private boolean isStringField(FieldKey field) {
            boolean isString[] = new boolean[1];
            DescriptorParser<byte[]> parser = new DescriptorParser<byte[]>(context.getRuntime()) {
                @Override
                protected void onClass(byte[] bytes) {
                    isString[0] = bytes == context.getConfig().persistentTypeName;
                }

                @Override
                protected void onEnd() {
                    throw new AssertionError();
                }

                @Override
                protected void onStart() {
                    throw new AssertionError();
                }

                @Override
                protected void onPrimitive(int kind) {
                }

                @Override
                protected void onClassArray(int dimensions, byte[] bytes) {
                }

                @Override
                protected void onPrimitiveArray(int dimensions, int kind) {
                }
            };
            parser.parseFieldDescriptor(field.getDescriptor());
            return isString[0];
        }

        private boolean isStringArray(ArrayBlock array) {
            return context.getPersistentArrayType().equals(array.getType());
        }

        private boolean isPointerField(FieldValue value) {
            return value instanceof PointerField;
        }

        private boolean isPointer(ArrayElement element) {
            return element instanceof PointerElement;
        }

        @org.eclipse.jdt.annotation.Nullable
        private FieldDef findMatch(FieldValue value, TypeDef type) {
            TypeKey owner = value.getOwner();
            TypeDef ownerType;
            if (owner == null) {
                ownerType = type;
            } else {
                ownerType = context.getType(owner);
                if (!context.isSubtypeOfType(type, ownerType)) {
                    reportTypeMismatch(value, type);
                    return null;
                }
            }
            return findEntry(ownerType, value.getName());
        }

        private List<FieldDef> collectRequiredFields(TypeDef type) {
            return Arrays.stream(type.getFields())
                    .filter(FieldDef::isRequired)
                    .collect(Collectors.toList());
        }

        /**
         * Searches the type and then each superclass for the first field whose name is the very
         * array bs, since names are compared by identity, not content.
         */
        @org.eclipse.jdt.annotation.Nullable
        private FieldDef findEntry(TypeDef type, byte[] bs) {
            for (FieldDef entry : type.getFields()) {
                if (entry.getKey().getName() == bs) {
                    return entry;
                }
            }
            TypeKey superclass = type.getSuperKey();
            if (superclass != null) {
                TypeDef superType = context.getType(superclass);
                return findEntry(superType, bs);
            }
            return null;
        }

        private void reportNotInstantiable(ObjectBlock object) {
            NameEncoder namer = context.getNamer();
            ClassFileException error = new ClassFileException().notInstantiable(object.getName(), namer.encode(object.getType()));
            reportError(object, error);
        }

        private void reportTypeMismatch(FieldValue value, TypeDef type) {
            NameEncoder namer = context.getNamer();
            TypeKey owner = value.getOwner();
            assert owner != null;
            ClassFileException error = new ClassFileException().incompatibleType(namer.encode(owner), namer.encode(type.getKey()));
            reportError(value, error);
        }

        /**
         * incompatibleType receives the expected type first and the actual type second.
         */
        private void reportPairMismatch(FieldValue value, TypeRef actual, TypeRef expected) {
            NameEncoder namer = context.getNamer();
            ClassFileException error = new ClassFileException().incompatibleType(namer.encode(expected), namer.encode(actual));
            reportError(value, error);
        }

        private void reportExpectedReference(FieldValue value, FieldKey field) {
            ClassFileException error = new ClassFileException().expectedReference(ByteFormatter.format(value.getName()));
            reportError(value, error);
        }

        private void reportExpectedLiteral(FieldValue value, FieldKey field) {
            ClassFileException error = new ClassFileException().expectedLiteral(ByteFormatter.format(value.getName()));
            reportError(value, error);
        }

        private void reportUnknownField(FieldValue value, TypeDef type) {
            NameEncoder namer = context.getNamer();
            ClassFileException error = new ClassFileException().unknownField(ByteFormatter.format(value.getName()), namer.encode(type.getKey()));
            reportError(value, error);
        }

        private void reportMissingValue(ObjectBlock object, FieldDef entry, TypeDef type) {
            NameEncoder namer = context.getNamer();
            ClassFileException error = new ClassFileException().missingValue(ByteFormatter.format(entry.getKey().getName()), namer.encode(type.getKey()));
            reportError(object, error);
        }

    }

    /**
     * Runs on each newly selected block. It asks the context to select the types of objects,
     * arrays and external targets, and adds string block values to the string table. It also marks
     * every block a reference resolves to, which extends the selection to what the block reaches.
     * Literal values need nothing here.
     */
    private class ImmutableCollector extends BlockVisitor {

        @Override
        public void visitArray(ArrayBlock array) {
            context.selectArray(array.getType());
            super.visitArray(array);
        }

        @Override
        public void visitObject(ObjectBlock object) {
            context.selectTypeRef(object.getType());
            super.visitObject(object);
        }

        @Override
        public void visitExternal(ExternalBlock block) {
            context.selectTypeRef(block.getTarget());
        }

        @Override
        public void visitString(StringBlock string) {
            writer.addEntry(string.getValue(), new Origin(string));
        }

        @Override
        public void visitReference(Reference reference) {
            DataBlock block = reference.getBlock();
            if (block != null) {
                markImmutable(block);
            }
        }

        @Override
        public void visitLiteralField(LiteralField field) {
        }

        @Override
        public void visitLiteralElement(LiteralElement element) {
        }
    }

    public static class Range {

        public final int start;
        public final int end;

        public Range(int start, int end) {
            this.start = start;
            this.end = end;
        }
    }

}
