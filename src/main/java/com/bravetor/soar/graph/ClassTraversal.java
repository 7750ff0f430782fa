package com.bravetor.soar.graph;

import com.is2t.asm.reloc.Symbol;
import com.bravetor.util.Utf8Encoder;
import com.bravetor.soar.linker.LinkerBase;
import com.bravetor.soar.codegen.ParameterWriter;
import com.bravetor.soar.writer.BufferWriter;
import com.bravetor.soar.support.DescriptorParser;
import com.bravetor.soar.model.MethodDef;
import com.bravetor.soar.model.FieldDef;
import com.bravetor.soar.model.TypeDef;
import com.bravetor.soar.model.data.DataBlock;
import com.bravetor.soar.model.key.ArrayType;
import com.bravetor.soar.model.key.TypeKey;
import com.bravetor.soar.loader.format.TypeCodes;
import com.bravetor.soar.serial.ImageWriter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Writes the type image of a linker context: types, their members and references resolved
 * through the {@link BufferWriter}.
 */
public class ClassTraversal extends
        ImageWriter<TypeDef, ArrayType, MethodDef, FieldDef> {

    protected final LinkerBase context;
    protected final BufferWriter writer;
    private int mark;

    public ClassTraversal(LinkerBase context, BufferWriter writer, int mark) {
        super(context.isBigEndian(), mark);
        this.context = context;
        this.writer = writer;
    }

    /**
     * @see ImageWriter#toBytes()
     */
    @Override
    protected byte[] toBytes() {
        // The writer is reset before the image is built so state recorded by an earlier call does
        // not carry over. The image size is only final once super.toBytes() has returned, so it is
        // handed to the writer afterwards.
        writer.reset();
        byte[] result = super.toBytes();
        writer.setImageSize(size());
        return result;
    }

    /**
     * Writes the functions position marker, the header flag and the entry bytes in the image.
     */
    @Override
    protected void writeMagicAndVersion() {
        super.writeMagicAndVersion();
        // This order is part of the image layout: the mark int, then the header flag, then the
        // entry bytes.
        buffer.writeInt(mark);
        writeBoolean(context.describesAllTypes());
        byte[] entryBytes = context.getAdditionalData();
        // A missing entry block is written exactly like an empty one, so readers never meet a null
        // case.
        if (entryBytes == null) {
            entryBytes = new byte[0];
        }
        writeBytes(entryBytes);
    }

    /**
     * @see ImageWriter#writeItemTable()
     */
    @Override
    protected void writeItemTable() {
        super.writeItemTable();
        // Functions come right after the item table, and mark records the buffer position where
        // they start.
        writeFunctions();
    }

    private void writeFunctions() {
        mark = buffer.position();
        ParameterWriter paramWriter =
                new ParameterWriter(this, context, buffer);
        paramWriter.visitAll(context.getFunctions());
    }

    /**
     * Gets the source.
     *
     * @return view of the source
     */
    protected LinkerBase getSource() {
        return context;
    }

    @Override
    protected void writeItemPrologue(TypeDef referent) {
        writeRef(referent.getKey());
    }

    @Override
    protected void endClass(ArrayType ref) {
        // Every array type is closed with a zero int.
        writeInt(0);
    }

    /**
     * Writes a reference to the given data block.
     */
    public void writeValue(DataBlock referent) {
        // Data references are only written while the header buffer is the current buffer.
        assert buffer == headerBuffer;
        writeTarget(writer.getDataReference(referent));
    }

    /**
     * Writes a request for a reference out to the map.
     *
     * @param referent the referent object
     */
    protected void writeRef(Object referent) {
        assert buffer == headerBuffer;
        Symbol item = writer.getReference(referent);
        writeTarget(item);
    }

    /**
     * Writes a target reference out to the image, relocated by the {@link BufferWriter} to the
     * current position.
     *
     * @param target target to refer to from the current position in the image
     */
    protected void writeTarget(Symbol target) {
        // The position is taken before the int is written, so the relocation applies to the four
        // bytes that follow it.
        int pos = buffer.position();
        writeInt(writer.relocate(pos, target));
    }

    @Override
    protected Utf8Encoder getEncoder() {
        return context.getEncoder();
    }

    @Override
    protected void initialize() {
        for (TypeDef klass : context.getTypes()) {
            addItem(klass);
        }
    }

    @Override
    protected int getModifiers(TypeDef referent) {
        return referent.getModifiers();
    }

    @Override
    protected byte[] getNameBytes(TypeDef referent) {
        byte[] result = referent.getKey().getName();
        return result;
    }

    @Override
    protected ArrayType resolveItem(byte[] data) {
        return DescriptorParser.parse(data, getEncoder(), TypeCodes.REFERENCE);
    }

    @Override
    protected TypeDef getFieldOwner(FieldDef referent) {
        return resolveType(referent.getKey().getOwner());
    }

    @Override
    protected TypeDef getOwner(MethodDef referent) {
        return resolveType(referent.getKey().getOwner());
    }

    @Override
    @org.eclipse.jdt.annotation.Nullable
    protected TypeDef getSuperclass(TypeDef referent) {
        TypeKey result = referent.getSuperKey();
        // A type with no super key has no superclass, so null is returned without a lookup.
        return (result == null) ? null
                : resolveType(result);
    }

    @Override
    protected int getInterfaceCount(TypeDef referent) {
        return referent.getInterfaceKeys().length;
    }

    @Override
    protected TypeDef getInterface(TypeDef referent, int slot) {
        return resolveType(referent.getInterfaceKeys()[slot]);
    }

    @Override
    protected boolean isPublic(TypeDef referent) {
        return referent.isPublic();
    }

    @Override
    protected boolean isFinal(TypeDef referent) {
        return referent.isClass();
    }

    private void addAccessible(ArrayList<MethodDef> result, MethodDef[] codes) {
        for (MethodDef code : codes) {
            // Only methods the context has selected are kept; the others are dropped silently.
            if (context.isMethodSelected(code)) {
                result.add(code);
            }
        }
    }

    @Override
    protected List<MethodDef> getMethods(TypeDef referent) {
        // Declared methods come first, then inherited ones; subclasses append their own entries
        // after both.
        ArrayList<MethodDef> result = new ArrayList<MethodDef>();
        addAccessible(result, referent.getMethods());
        addAccessible(result, referent.getInheritedMembers());
        return result;
    }

    @Override
    protected List<MethodDef> getConstructors(TypeDef referent) {
        ArrayList<MethodDef> result = new ArrayList<MethodDef>();
        addAccessible(result, referent.getImplementedMethods());
        return result;
    }

    @Override
    protected int getFieldIndex(FieldDef entry) {
        return entry.getIndex();
    }

    @Override
    protected byte[] getFieldName(FieldDef entry) {
        return entry.getKey().getName();
    }

    @Override
    protected byte[] getFieldDescriptor(FieldDef entry) {
        return entry.getKey().getDescriptor();
    }

    @Override
    protected List<FieldDef> getStaticFields(TypeDef referent) {
        // Arrays.asList gives a fixed-size view backed by the type's array, so callers must not
        // add or remove entries.
        return Arrays.asList(referent.getStaticFields());
    }

    @Override
    protected List<FieldDef> getFields(TypeDef referent) {
        ArrayList<FieldDef> result = new ArrayList<FieldDef>();
        for (FieldDef field : referent.getFields()) {
            // A field is kept only when its owner type is selected and the field is not abstract.
            if (context.isTypeSelected(field.getKey().getOwner()) && !field.isAbstract()) {
                result.add(field);
            }
        }
        return result;
    }

    @Override
    protected int getMethodFlags(MethodDef referent) {
        return referent.getFlags();
    }

    @Override
    protected byte[] getMethodName(MethodDef referent) {
        return referent.getKey().getName();
    }

    @Override
    protected byte[] getMethodDescriptor(MethodDef referent) {
        return referent.getKey().getDescriptor();
    }

    @Override
    protected void writeFieldPrologue(FieldDef referent) {
        writeRef(referent.getKey());
    }

    @Override
    protected void writeMethodPrologue(MethodDef referent) {
        writeRef(referent.getKey());
    }

    @Override
    protected MethodDef.SuperLookup getCodeKind(MethodDef referent) {
        return referent.getSuperLookup();
    }

    @Override
    protected MethodDef[] getOverridingMethods(MethodDef referent) {
        ArrayList<MethodDef> result = new ArrayList<MethodDef>();
        for (MethodDef entry : context.getOverridingMethods(referent)) {
            if (context.isMethodSelected(entry)) {
                result.add(entry);
            }
        }
        // The array is sized to the filtered count, so it is empty, not null, when no overriding
        // method is selected.
        return result.toArray(new MethodDef[result.size()]);
    }

    @Override
    protected boolean hasDefault(MethodDef referent) {
        return context.isEntry(referent);
    }

    @Override
    protected int getDefaultKind(MethodDef referent) {
        // Kind 2 means several implementations, 1 a single one, 0 none. The multiple case is
        // tested first, so it takes precedence over the unique lookup.
        if (context.hasMultipleImplementations(referent)) {
            return 2;
        }
        return (context.getUniqueImplementation(referent) == null
                ? 0
                : 1);
    }

    @Override
    protected byte[] getDefaultBytes(MethodDef referent) {
        // This is only valid when a unique implementation exists, that is, when getDefaultKind
        // gives 1. The bytes returned are the name of that implementation's owner type.
        MethodDef value = context.getUniqueImplementation(referent);
        assert value != null;
        TypeKey bd = value.getKey().getOwner();
        return bd.getName();
    }

    @Override
    protected int getDepth(ArrayType referent) {
        return referent.getDimensions();
    }

    @Override
    protected boolean isLeaf(ArrayType referent) {
        return referent.isPrimitiveArray();
    }

    @Override
    protected byte getKind(ArrayType referent) {
        return referent.getPrimitiveType();
    }

    @Override
    protected TypeDef getItem(ArrayType referent) {
        return resolveType(referent.getElementType());
    }

    private TypeDef resolveType(TypeKey name) {
        return context.getType(name);
    }

    @Override
    protected boolean isStatic(TypeDef referent) {
        return referent.hasStaticInit();
    }

    @Override
    @org.eclipse.jdt.annotation.Nullable
    protected byte[] getAnnotation(TypeDef referent) {
        return referent.getBytecode();
    }
}
