package com.bravetor.soar.graph;

import com.bravetor.soar.linker.LinkContext;
import com.bravetor.soar.writer.BufferWriter;
import com.bravetor.soar.model.CodeInfo;
import com.bravetor.soar.model.TypeInfo;
import com.bravetor.soar.model.symbol.Binding;
import com.bravetor.soar.model.symbol.ClassInfo;
import com.bravetor.soar.model.symbol.MemberSignature;

import java.util.List;

/**
 * Image writer that, for every interface type needed by the link context, also writes references
 * to the entries it inherits from its super interfaces.
 */
public class DependencyCollector extends ClassTraversal {
    public DependencyCollector(LinkContext src, BufferWriter writer, int mark) {
        super(src, writer, mark);
    }

    /**
     * Returns the source as a {@link LinkContext}.
     */
    @Override
    protected LinkContext getSource() {
        return (LinkContext) context;
    }

    @Override
    protected void writeItem(TypeInfo klass) {
        super.writeItem(klass);
        LinkContext src = getSource();
        if (klass.isInterface()) {
            Binding bd = klass.getBinding();
            boolean needed = src.needsType(bd);
            writeBoolean(needed);
            if (needed) {
                for (CodeInfo entry : collectEntries(klass)) {
                    writeRef(src.toReference(entry));
                }
            }
        }
    }

    @Override
    protected List<CodeInfo> collectEntries(TypeInfo klass) {
        List<CodeInfo> entries = super.collectEntries(klass);
        Binding bd = klass.getBinding();
        if (context.needsType(bd)) {
            addEntriesForTypes(entries, klass.getInterfaces(), klass);
        }
        return entries;
    }

    private void addEntriesForTypes(List<CodeInfo> entries, Binding[] slots,
            TypeInfo context) {
        for (Binding bindingSlotEntry : slots) {
            TypeInfo entryType =
                    this.context.findTypeClinit(bindingSlotEntry);
            addEntriesForClass(entries, entryType, context);
        }
    }

    private void addEntriesForClass(List<CodeInfo> entries, TypeInfo klass,
            TypeInfo context) {
        addEntriesForTypes(entries, klass.getInterfaces(), context);
        for (CodeInfo code : klass.getDeclaredMembers()) {
            addEntry(entries, code, context);
        }
    }

    private void addEntry(List<CodeInfo> entries, CodeInfo code,
            TypeInfo context) {
        ClassInfo internal = code.getRef();
        byte[] descriptorBytes = internal.getDescriptor();
        byte[] nameBytes = internal.getName();
        // Skip entries whose descriptor and name are already listed
        for (CodeInfo other : entries) {
            MemberSignature otherInternal = other.getRef();
            if (otherInternal.getDescriptor() == descriptorBytes
                    && otherInternal.getName() == nameBytes) {
                return;
            }
        }

        Binding contextBinding = context.getBinding();
        ClassInfo newInternal = new ClassInfo(contextBinding, descriptorBytes,
                nameBytes, contextBinding.kind);

        // 1025 = ACC_PUBLIC | ACC_ABSTRACT
        CodeInfo newEntry = new CodeInfo(newInternal, 1025);
        writer.register(newEntry);
        entries.add(newEntry);
    }
}
