package com.bravetor.soar.graph;

import com.bravetor.soar.linker.ClassBuildContext;
import com.bravetor.soar.writer.BufferWriter;
import com.bravetor.soar.loader.encoder.CountWriter;
import com.bravetor.soar.model.ApplicationInfo;
import com.bravetor.soar.model.ClassHeader;

/**
 * Image writer for a class build context. Its header also holds the two header references, the
 * maximum depth and the load dependencies.
 */
public class ClassInfoWriter extends ClassTraversal {

    public ClassInfoWriter(ClassBuildContext context, BufferWriter writer, int mark) {
        super(context, writer, mark);
    }

    /**
     * Returns the source as a {@link ClassBuildContext}.
     */
    @Override
    protected ClassBuildContext getSource() {
        return (ClassBuildContext) context;
    }

    /**
     * Writes the header references, the maximum depth and the load dependencies in the image.
     */
    @Override
    protected void writeMagicAndVersion() {
        super.writeMagicAndVersion();

        ClassBuildContext src = getSource();
        ApplicationInfo ci = src.getApplicationInfo();
        ClassHeader ch = ci.getHeader();
        writeTarget(ch.getPrimaryReference());
        writeTarget(ch.getSecondaryReference());

        int maxDepth = src.getMaxDepth();
        CountWriter.write(buffer, maxDepth);

        String[] ld = ci.getLoadDependencies();
        int numLD = ld.length;
        buffer.writeByte((byte) numLD);
        for (String loadDepend : ld) {
            writeTarget(writer.getReference(loadDepend));
        }
    }
}
