/*
 * Writes a description of the data blocks: an int of option flags, then an entry count patched in
 * after all blocks are visited, then one entry per object or array. Each entry starts with the
 * block and a kind byte, 1 for an object and 0 for an array. An object adds its type and its field
 * list, and an array adds its byte size from CodeEmitter.arraySize. String and external blocks
 * write nothing and are not counted.
 */
package com.bravetor.soar.codegen;

import com.bravetor.soar.linker.LinkerBase;
import com.bravetor.soar.graph.ClassTraversal;
import com.bravetor.soar.loader.format.TypeCodes;
import com.bravetor.soar.model.FieldDef;
import com.bravetor.soar.model.TypeDef;
import com.bravetor.soar.model.data.ArrayBlock;
import com.bravetor.soar.model.data.BlockVisitor;
import com.bravetor.soar.model.data.DataBlock;
import com.bravetor.soar.model.data.ExternalBlock;
import com.bravetor.soar.model.data.FieldValue;
import com.bravetor.soar.model.data.LiteralField;
import com.bravetor.soar.model.data.ObjectBlock;
import com.bravetor.soar.model.data.PointerField;
import com.bravetor.soar.model.data.StringBlock;
import com.bravetor.soar.model.key.ArrayType;
import com.bravetor.soar.model.key.TypeKey;
import com.bravetor.soar.model.key.TypeRef;
import com.bravetor.soar.util.ByteWriter;

import java.util.ArrayList;
import java.util.List;

public class ParameterWriter extends BlockVisitor {

    private final static byte OBJECT_KIND = 1;
    private final static byte ARRAY_KIND = 0;
    private final ClassTraversal builder;
    private final LinkerBase context;
    private final ByteWriter output;
    /**
     * Entries written so far; visitAll stores the final value in the reserved slot.
     */
    private int count;

    public ParameterWriter(ClassTraversal builder, LinkerBase context, ByteWriter output) {
        this.builder = builder;
        this.context = context;
        this.output = output;
    }

    @Override
    public void visitAll(Iterable<DataBlock> iterable) {
        output.writeInt(context.getOptionFlags());
        // The slot is reserved first because the count is known only after every block has been
        // visited.
        int start = output.reserveInt();
        super.visitAll(iterable);
        output.writeIntAt(count, start);
    }

    protected void writeEntry(DataBlock block, byte kind) {
        builder.writeValue(block);
        count++;
        output.writeByte(kind);
    }

    @Override
    public void visitObject(ObjectBlock object) {
        writeEntry(object, OBJECT_KIND);
        TypeDef type = context.getType(object.getType());
        builder.writeType(type);
        writeParameters(type, object);
    }

    @Override
    public void visitArray(ArrayBlock array) {
        writeEntry(array, ARRAY_KIND);
        int size = CodeEmitter.arraySize(array);
        output.writeInt(size);
    }

    @Override
    public void visitString(StringBlock string) {
    }

    @Override
    public void visitExternal(ExternalBlock block) {
    }

    /**
     * The field count is written as one byte, so only its low eight bits are kept. Each field
     * records its declaring type, its name and its kind byte, and a reference field also records
     * its declared type, as an array-type string or as a type. findFieldValue is expected to find
     * a value for every field, inherited ones included.
     */
    private void writeParameters(TypeDef type, ObjectBlock object) {
        List<ParamEntry> list = collectParameters(type);
        output.writeByte((byte) list.size());
        for (ParamEntry param : list) {
            builder.writeType(param.owner);
            FieldDef entry = param.entry;
            FieldValue value = findFieldValue(context, object, entry);
            assert value != null;

            builder.writeName(value.getName());
            byte kind = entry.getKey().getKind();
            output.writeByte(kind);
            // Reference fields also record their declared type.
            if (kind == TypeCodes.REFERENCE) {
                TypeRef fieldType = context.getFieldType(entry.getKey());
                assert fieldType != null;
                if (fieldType.isArray()) {
                    builder.writeString((ArrayType) fieldType);
                } else {
                    builder.writeType(context.getType((TypeKey) fieldType));
                }
            }

            value.accept(this);
        }
    }


    private List<ParamEntry> collectParameters(TypeDef type) {
        ArrayList<ParamEntry> list = new ArrayList<>();
        addParameters(type, list);
        return list;
    }

    /**
     * Lists the type's own fields before those of each superclass in turn, the order in which
     * CodeEmitter lays fields out, so a parameter's position matches its place in the object's
     * data.
     */
    private void addParameters(TypeDef type, List<ParamEntry> list) {
        for (FieldDef entry : type.getFields()) {
            list.add(new ParamEntry(entry, type));
        }
        TypeKey superclass = type.getSuperKey();
        if (superclass != null) {
            addParameters(context.getType(superclass), list);
        }
    }

    @Override
    public void visitPointerField(PointerField field) {
    }

    @Override
    public void visitLiteralField(LiteralField field) {
    }

    /**
     * Pairs a field with the type on whose field list it was found.
     */
    private static class ParamEntry {

        public final FieldDef entry;
        public final TypeDef owner;

        public ParamEntry(FieldDef entry, TypeDef owner) {
            this.entry = entry;
            this.owner = owner;
        }
    }
}
