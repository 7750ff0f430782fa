package com.bravetor.soar.codegen;

import com.bravetor.soar.linker.LinkerBase;
import com.bravetor.soar.graph.ClassTraversal;
import com.bravetor.soar.loader.types.BaseTypes;
import com.bravetor.soar.model.MethodEntry;
import com.bravetor.soar.model.TypeInfo;
import com.bravetor.soar.model.data.ArrayBlock;
import com.bravetor.soar.model.data.BlockVisitor;
import com.bravetor.soar.model.data.DataBlock;
import com.bravetor.soar.model.data.ExternalBlock;
import com.bravetor.soar.model.data.FieldValue;
import com.bravetor.soar.model.data.LiteralField;
import com.bravetor.soar.model.data.ObjectBlock;
import com.bravetor.soar.model.data.PointerField;
import com.bravetor.soar.model.data.StringBlock;
import com.bravetor.soar.model.type.ArrayRef;
import com.bravetor.soar.model.type.Binding;
import com.bravetor.soar.model.type.ConstantKey;
import com.bravetor.soar.util.ByteWriter;

import java.util.ArrayList;
import java.util.List;

public class ParameterWriter extends BlockVisitor {

    private final static byte FUNCTION_KIND = 1;
    private final static byte CLASS_KIND = 0;
    private final ClassTraversal builder;
    private final LinkerBase context;
    private final ByteWriter output;
    private int count;

    public ParameterWriter(ClassTraversal builder, LinkerBase context, ByteWriter output) {
        this.builder = builder;
        this.context = context;
        this.output = output;
    }

    @Override
    public void visitAll(Iterable<DataBlock> iterable) {
        int start = output.getPosition();
        output.writeInt(context.getOptionFlags());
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
        writeEntry(object, FUNCTION_KIND);
        TypeInfo type = context.getTypeInfo(object.getType());
        builder.addType(type);
        writeParameters(type, object);
    }

    @Override
    public void visitArray(ArrayBlock array) {
        writeEntry(array, CLASS_KIND);
        ArrayRef type = array.getType();
        byte kind;
        if (type.hasPrimitiveElements()) {
            kind = type.getElementKind();
        } else {
            kind = 3;
        }
        int size = 8 + array.getLength() * BaseTypes.sizeOf(kind);
        output.writeInt(size);
    }

    @Override
    public void visitString(StringBlock string) {
    }

    @Override
    public void visitExternal(ExternalBlock block) {
    }

    private void writeParameters(TypeInfo type, ObjectBlock object) {
        List<ParamEntry> list = collectParameters(type);
        output.writeByte((byte) list.size());
        for (ParamEntry param : list) {
            builder.addType(param.owner);
            MethodEntry entry = param.entry;
            FieldValue value = findFieldValue(context, object, entry);
            assert value != null;

            builder.addName(value.getName());
            byte kind = entry.getRef().getKind();
            output.writeByte(kind);
            // Reference fields also record their declared type.
            if (kind == 3) {
                ConstantKey fieldType = context.resolveFieldType(entry.getRef());
                assert fieldType != null;
                if (fieldType.isArray()) {
                    builder.addArrayType((ArrayRef) fieldType);
                } else {
                    builder.addType(context.getTypeInfo((Binding) fieldType));
                }
            }

            value.accept(this);
        }
    }


    private List<ParamEntry> collectParameters(TypeInfo type) {
        ArrayList<ParamEntry> list = new ArrayList<>();
        addParameters(type, list);
        return list;
    }

    private void addParameters(TypeInfo type, List<ParamEntry> list) {
        for (MethodEntry entry : type.getFields()) {
            list.add(new ParamEntry(entry, type));
        }
        Binding superclass = type.getSuperclass();
        if (superclass != null) {
            addParameters(context.getTypeInfo(superclass), list);
        }
    }

    @Override
    public void visitPointerField(PointerField field) {
    }

    @Override
    public void visitLiteralField(LiteralField field) {
    }

    private static class ParamEntry {

        public final MethodEntry entry;
        public final TypeInfo owner;

        public ParamEntry(MethodEntry entry, TypeInfo owner) {
            this.entry = entry;
            this.owner = owner;
        }
    }
}
