package com.bravetor.soar.linker.code;

import com.bravetor.soar.linker.LinkerBase;
import com.bravetor.soar.linker.writer.SharedObjectWriter;
import com.bravetor.soar.loader.encoder.BufferHandle;
import com.bravetor.soar.model.MethodDef;

/**
 * Writes the code of a method at the position of the open method code block; the caller reserves it.
 */
public class MethodCodeWriter
{
  private final SharedObjectWriter writer;

  /**
   * Create a writer.
   *
   * @param linker the linker
   * @param writer the writer
   */
  public MethodCodeWriter(LinkerBase linker, SharedObjectWriter writer)
  {
    this.writer = writer;
  }

  /**
   * Write the code of a method.
   *
   * @param method the method
   * @param code its encoded code
   */
  public void write(MethodDef method, byte[] code)
  {
    BufferHandle handle = writer.getHandle(code.length);
    int position = writer.position();
    for (int i = 0; i < code.length; i++)
    {
      handle.putByte(position + i, code[i]);
    }
  }
}
