package com.bravetor.soar.graph;

import com.is2t.image.link.Reference;
import com.bravetor.codec.Encoder;
import com.bravetor.soar.linker.LinkerBase;
import com.bravetor.soar.codegen.ParameterWriter;
import com.bravetor.soar.writer.BufferWriter;
import com.bravetor.soar.loader.format.DescriptorParser;
import com.bravetor.soar.model.CodeInfo;
import com.bravetor.soar.model.MethodEntry;
import com.bravetor.soar.model.MethodInfo;
import com.bravetor.soar.model.TypeInfo;
import com.bravetor.soar.model.data.DataBlock;
import com.bravetor.soar.model.symbol.ArrayRef;
import com.bravetor.soar.model.symbol.Binding;
import com.bravetor.soar.model.symbol.TypeCodes;
import com.bravetor.soar.serial.ImageWriter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Writes the type image of a linker context: types, their members and references resolved
 * through the {@link BufferWriter}.
 */
public class ClassTraversal extends
        ImageWriter<TypeInfo, ArrayRef, CodeInfo, MethodEntry> {

    protected final LinkerBase context;
    protected final BufferWriter writer;
    private int mark;

    public ClassTraversal(LinkerBase context, BufferWriter writer, int mark) {
        super(context.getTargetInfo(), mark);
        this.context = context;
        this.writer = writer;
    }

    /**
     * @see ImageWriter#toBytes()
     */
    @Override
    protected byte[] toBytes() {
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
        buffer.putInt(mark);
        writeBoolean(context.getHeaderFlag());
        byte[] entryBytes = context.getEntryBytes();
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
        writeFunctions();
    }

    private void writeFunctions() {
        mark = buffer.position();
        ParameterWriter paramWriter =
                new ParameterWriter(this, context, buffer);
        paramWriter.writeFunction(context.getFunctions());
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
    protected void writeClass(TypeInfo referent) {
        writeRef(referent.getBinding());
    }

    @Override
    protected void writeNull(ArrayRef ref) {
        writeInt(0);
    }

    /**
     * Writes a reference to the given data block.
     */
    public void writeValue(DataBlock referent) {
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
        Reference item = writer.getReference(referent);
        writeTarget(item);
    }

    /**
     * Writes a target reference out to the image, relocated by the {@link BufferWriter} to the
     * current position.
     *
     * @param target target to refer to from the current position in the image
     */
    protected void writeTarget(Reference target) {
        int pos = buffer.position();
        writeOffset(writer.relocate(pos, target));
    }

    @Override
    protected Encoder getEncoder() {
        return context.getEncoder();
    }

    @Override
    protected void initialize() {
        for (TypeInfo klass : context.getTypes()) {
            addType(klass);
        }
    }

    @Override
    protected int getModifiers(TypeInfo referent) {
        return referent.getModifiers();
    }

    @Override
    protected byte[] getCodeBytes(TypeInfo referent) {
        byte[] result = referent.getBinding().getBytes();
        return result;
    }

    @Override
    protected ArrayRef resolveItem(byte[] data) {
        return DescriptorParser.parse(data, getEncoder(), TypeCodes.REFERENCE);
    }

    @Override
    protected TypeInfo resolveClass(MethodEntry referent) {
        return resolveType(referent.getRef().getOwner());
    }

    @Override
    protected TypeInfo resolveFieldOwner(CodeInfo referent) {
        return resolveType(referent.getRef().getOwner());
    }

    @Override
    @SOAR2R.lang.annotation.Nullable
    protected TypeInfo getSuperclass(TypeInfo referent) {
        Binding result = referent.getSuperBinding();
        return (result == null) ? null
                : resolveType(result);
    }

    @Override
    protected int getSlotCount(TypeInfo referent) {
        return referent.getInterfaces().length;
    }

    @Override
    protected TypeInfo resolveChild(TypeInfo referent, int slot) {
        return resolveType(referent.getInterfaces()[slot]);
    }

    @Override
    protected boolean isPublic(TypeInfo referent) {
        return referent.isPublic();
    }

    @Override
    protected boolean isSynthetic(TypeInfo referent) {
        return referent.isClass();
    }

    private void addAccessible(ArrayList<CodeInfo> result, CodeInfo[] codes) {
        for (CodeInfo code : codes) {
            if (context.isIncluded(code)) {
                result.add(code);
            }
        }
    }

    @Override
    protected List<CodeInfo> collectEntries(TypeInfo referent) {
        ArrayList<CodeInfo> result = new ArrayList<CodeInfo>();
        addAccessible(result, referent.getDeclaredMembers());
        addAccessible(result, referent.getInheritedMembers());
        return result;
    }

    @Override
    protected List<CodeInfo> collectFields(TypeInfo referent) {
        ArrayList<CodeInfo> result = new ArrayList<CodeInfo>();
        addAccessible(result, referent.getInstanceMembers());
        return result;
    }

    @Override
    protected int getIndex(MethodEntry entry) {
        return entry.getIndex();
    }

    @Override
    protected byte[] getNameBytes(MethodEntry entry) {
        return entry.getRef().getName();
    }

    @Override
    protected byte[] getDescriptorBytes(MethodEntry entry) {
        return entry.getRef().getDescriptor();
    }

    @Override
    protected List<MethodEntry> getMethods(TypeInfo referent) {
        return Arrays.asList(referent.getStaticEntries());
    }

    @Override
    protected List<MethodEntry> getFilteredMethods(TypeInfo referent) {
        ArrayList<MethodEntry> result = new ArrayList<MethodEntry>();
        for (MethodInfo method : referent.getMethodInfos()) {
            if (context.isMethodIncluded(method) && !method.isAbstract()) {
                result.add(method);
            }
        }
        return result;
    }

    @Override
    protected int getFieldFlags(CodeInfo referent) {
        return referent.getFlags();
    }

    @Override
    protected byte[] getFieldName(CodeInfo referent) {
        return referent.getRef().getName();
    }

    @Override
    protected byte[] getFieldDescriptor(CodeInfo referent) {
        return referent.getRef().getDescriptor();
    }

    @Override
    protected void writeMethod(MethodEntry referent) {
        writeRef(referent.getRef());
    }

    @Override
    protected void writeField(CodeInfo referent) {
        writeRef(referent.getRef());
    }

    @Override
    protected CodeInfo.ConstantValue getConstant(CodeInfo referent) {
        return referent.getConstant();
    }

    @Override
    protected CodeInfo[] getVisibleFields(CodeInfo referent) {
        ArrayList<CodeInfo> result = new ArrayList<CodeInfo>();
        for (CodeInfo entry : context.getOverrides(referent)) {
            if (context.isSelected(entry)) {
                result.add(entry);
            }
        }
        return result.toArray(new CodeInfo[result.size()]);
    }

    @Override
    protected boolean isVisible(CodeInfo referent) {
        return context.isEntry(referent);
    }

    @Override
    protected int getFieldKind(CodeInfo referent) {
        if (context.hasConflict(referent)) {
            return 2;
        }
        return (context.pickImplementation(referent) == null
                ? 0
                : 1);
    }

    @Override
    protected byte[] getInitialValue(CodeInfo referent) {
        CodeInfo value = context.pickImplementation(referent);
        assert value != null;
        Binding bd = value.getRef().getOwner();
        return bd.getBytes();
    }

    @Override
    protected int getMethodFlags(ArrayRef referent) {
        return referent.getFlags();
    }

    @Override
    protected boolean hasCode(ArrayRef referent) {
        return referent.hasCode();
    }

    @Override
    protected byte getReturnKind(ArrayRef referent) {
        return referent.getReturnKind();
    }

    @Override
    protected TypeInfo resolveMethodOwner(ArrayRef referent) {
        return resolveType(referent.getOwner());
    }

    private TypeInfo resolveType(Binding name) {
        return context.findTypeClinit(name);
    }

    @Override
    protected boolean hasStaticInit(TypeInfo referent) {
        return referent.hasStaticInit();
    }

    @Override
    @SOAR2R.lang.annotation.Nullable
    protected byte[] getBytecode(TypeInfo referent) {
        return referent.getBytecode();
    }
}
