package com.bravetor.soar.serial;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.bravetor.soar.model.MethodDef;
import com.bravetor.util.ExecutionContext;
import com.bravetor.util.Utf8Encoder;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.jupiter.api.Test;

class ImageWriterTest
{
  /** Writes classes without members, named by their internal names. */
  static class NameWriter extends ImageWriter<String, String, String, String>
  {
    private final Utf8Encoder encoder = new ExecutionContext().getEncoder();
    private final List<String> names;

    NameWriter(int formatVersion, List<String> names)
    {
      super(true, formatVersion);
      this.names = names;
    }

    /**
     * Every name becomes a class item, in list order.
     */
    @Override protected void initialize() { names.forEach(this::addItem); }
    /**
     * Names are encoded with the same encoder the writer gets from getEncoder().
     */
    @Override protected byte[] getNameBytes(String item) { return encoder.encodeChars(item.toCharArray()); }
    @Override protected Utf8Encoder getEncoder() { return encoder; }
    @Override protected void writeItemPrologue(String item) { }
    @Override protected boolean isPublic(String item) { return true; }
    @Override protected boolean isStatic(String item) { return false; }
    @Override protected boolean isFinal(String item) { return true; }
    @Override protected int getModifiers(String item) { return 1; }
    @Override protected String getSuperclass(String item) { return null; }
    @Override protected int getInterfaceCount(String item) { return 0; }
    @Override protected String getInterface(String item, int index) { return null; }
    /**
     * Every member list is empty, so the image holds only the class entries and their names.
     */
    @Override protected List<String> getFields(String item) { return Collections.emptyList(); }
    @Override protected List<String> getStaticFields(String item) { return Collections.emptyList(); }
    @Override protected List<String> getConstructors(String item) { return Collections.emptyList(); }
    @Override protected List<String> getMethods(String item) { return Collections.emptyList(); }
    @Override protected byte[] getAnnotation(String item) { return null; }
    @Override protected void writeFieldPrologue(String field) { }
    @Override protected String getFieldOwner(String field) { return null; }
    @Override protected int getFieldIndex(String field) { return 0; }
    @Override protected byte[] getFieldName(String field) { return null; }
    @Override protected byte[] getFieldDescriptor(String field) { return null; }
    @Override protected void writeMethodPrologue(String method) { }
    @Override protected int getMethodFlags(String method) { return 0; }
    @Override protected byte[] getMethodName(String method) { return null; }
    @Override protected byte[] getMethodDescriptor(String method) { return null; }
    @Override protected MethodDef.SuperLookup getCodeKind(String method) { return MethodDef.SuperLookup.NONE; }
    @Override protected String[] getOverridingMethods(String method) { return new String[0]; }
    @Override protected String getOwner(String method) { return null; }
    @Override protected boolean hasDefault(String method) { return false; }
    @Override protected int getDefaultKind(String method) { return 0; }
    @Override protected byte[] getDefaultBytes(String method) { return null; }
    @Override protected String resolveItem(byte[] name) { return null; }
    @Override protected void endClass(String symbol) { }
    @Override protected int getDepth(String symbol) { return 0; }
    @Override protected boolean isLeaf(String symbol) { return true; }
    @Override protected byte getKind(String symbol) { return 0; }
    @Override protected String getItem(String symbol) { return null; }
  }

  /**
   * ImageWriter.build calls the factory once for each format it tries. Each version is recorded,
   * so a test can see whether a format was dropped.
   */
  private static ByteBuffer build(List<String> names, List<Integer> versions)
  {
    return ByteBuffer.wrap(ImageWriter.build(v ->
    {
      versions.add(v);
      return new NameWriter(v, names);
    }));
  }

  @Test
  void smallImageIsFormatTwo()
  {
    List<Integer> versions = new ArrayList<>();
    ByteBuffer image = build(List.of("a/b/C", "a/D"), versions);
    // ByteBuffer.wrap reads big-endian by default, so 0x01020304 at offset 4 means those four
    // bytes are stored in that order.
    assertEquals(0x0DD08CBB, image.getInt(0));
    assertEquals(0x01020304, image.getInt(4));
    // Byte 8 holds the format version of the image.
    assertEquals(2, image.get(8));
    // A small image needs only the first attempt.
    assertEquals(List.of(2), versions);
  }

  @Test
  void largeImageFallsBackToFormatFour()
  {
    List<String> names = new ArrayList<>();
    // 7000 classes spread over the ten packages p0 to p9 are enough to make format 2 fail and
    // force a second attempt.
    for (int i = 0; i < 7000; i++)
      names.add("p" + (i % 10) + "/C" + i);
    List<Integer> versions = new ArrayList<>();
    ByteBuffer image = build(names, versions);
    assertEquals(0x0DD08CBB, image.getInt(0));
    assertEquals(4, image.get(8));
    // Format 2 is tried first and format 4 next; no attempt is made with 3.
    assertEquals(List.of(2, 4), versions);
  }
}
