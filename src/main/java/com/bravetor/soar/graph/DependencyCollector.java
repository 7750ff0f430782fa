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
        // For interfaces, a needed flag follows the standard item data. Method references are
        // written only when the flag is true, so readers must check it first.
        super.writeItem(klass);
        LinkContext src = getSource();
        if (klass.isInterface()) {
            TypeKey key = klass.getKey();
            boolean needed = src.needsType(key);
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
        // Entries from super interfaces are appended only for needed types. They come after the
        // type's own declared and inherited methods.
        List<MethodDef> entries = super.getMethods(klass);
        TypeKey key = klass.getKey();
        if (getSource().needsType(key)) {
            addEntriesForTypes(entries, klass.getInterfaceKeys(), klass);
        }
        return entries;
    }

    private void addEntriesForTypes(List<MethodDef> entries, TypeKey[] interfaceKeys,
            TypeDef context) {
        for (TypeKey interfaceKey : interfaceKeys) {
            // this.context is the linker, while the parameter named context is the type whose
            // entries are being built.
            TypeDef interfaceType =
                    this.context.getType(interfaceKey);
            addEntriesForClass(entries, interfaceType, context);
        }
    }

    private void addEntriesForClass(List<MethodDef> entries, TypeDef klass,
            TypeDef context) {
        // Super interfaces are visited before the interface's own methods, so the deepest
        // declaration of a name and descriptor is the one kept.
        addEntriesForTypes(entries, klass.getInterfaceKeys(), context);
        for (MethodDef method : klass.getMethods()) {
            addEntry(entries, method, context);
        }
    }

    private void addEntry(List<MethodDef> entries, MethodDef method,
            TypeDef context) {
        MethodKey internal = method.getKey();
        byte[] descriptorBytes = internal.getDescriptor();
        byte[] nameBytes = internal.getName();
        // Skip entries whose descriptor and name are already listed
        for (MethodDef other : entries) {
            MethodKey otherInternal = other.getKey();
            // The arrays are compared by identity, not content. Only entries sharing the same name
            // and descriptor array instances count as duplicates.
            if (otherInternal.getDescriptor() == descriptorBytes
                    && otherInternal.getName() == nameBytes) {
                return;
            }
        }

        TypeKey contextKey = context.getKey();
        // The new entry is owned by the type being written, not by the declaring interface. It is
        // registered with the writer so later references to it resolve.
        MethodKey newInternal = new MethodKey(contextKey, nameBytes,
                descriptorBytes, contextKey.origin);

        // 1025 = ACC_PUBLIC | ACC_ABSTRACT
        MethodDef newEntry = new MethodDef(newInternal, 1025);
        writer.register(newEntry);
        entries.add(newEntry);
    }
}
