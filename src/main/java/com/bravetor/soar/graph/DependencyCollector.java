package com.bravetor.soar.graph;

import com.bravetor.soar.linker.LinkContext;
import com.bravetor.soar.writer.BufferWriter;
import com.bravetor.soar.model.MethodDef;
import com.bravetor.soar.model.TypeDef;
import com.bravetor.soar.model.key.TypeKey;
import com.bravetor.soar.model.key.MethodKey;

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
    protected void writeItem(TypeDef klass) {
        super.writeItem(klass);
        LinkContext src = getSource();
        if (klass.isInterface()) {
            TypeKey bd = klass.getKey();
            boolean needed = src.needsType(bd);
            writeBoolean(needed);
            if (needed) {
                for (MethodDef entry : getMethods(klass)) {
                    writeRef(src.toReference(entry));
                }
            }
        }
    }

    @Override
    protected List<MethodDef> getMethods(TypeDef klass) {
        List<MethodDef> entries = super.getMethods(klass);
        TypeKey bd = klass.getKey();
        if (getSource().needsType(bd)) {
            addEntriesForTypes(entries, klass.getInterfaceKeys(), klass);
        }
        return entries;
    }

    private void addEntriesForTypes(List<MethodDef> entries, TypeKey[] slots,
            TypeDef context) {
        for (TypeKey bindingSlotEntry : slots) {
            TypeDef entryType =
                    this.context.getType(bindingSlotEntry);
            addEntriesForClass(entries, entryType, context);
        }
    }

    private void addEntriesForClass(List<MethodDef> entries, TypeDef klass,
            TypeDef context) {
        addEntriesForTypes(entries, klass.getInterfaceKeys(), context);
        for (MethodDef code : klass.getMethods()) {
            addEntry(entries, code, context);
        }
    }

    private void addEntry(List<MethodDef> entries, MethodDef code,
            TypeDef context) {
        MethodKey internal = code.getKey();
        byte[] descriptorBytes = internal.getDescriptor();
        byte[] nameBytes = internal.getName();
        // Skip entries whose descriptor and name are already listed
        for (MethodDef other : entries) {
            MethodKey otherInternal = other.getKey();
            if (otherInternal.getDescriptor() == descriptorBytes
                    && otherInternal.getName() == nameBytes) {
                return;
            }
        }

        TypeKey contextBinding = context.getKey();
        MethodKey newInternal = new MethodKey(contextBinding, nameBytes,
                descriptorBytes, contextBinding.origin);

        // 1025 = ACC_PUBLIC | ACC_ABSTRACT
        MethodDef newEntry = new MethodDef(newInternal, 1025);
        writer.register(newEntry);
        entries.add(newEntry);
    }
}
