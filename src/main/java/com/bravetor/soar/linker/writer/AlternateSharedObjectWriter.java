package com.bravetor.soar.linker.writer;

import com.bravetor.soar.linker.LinkerBase;
import com.bravetor.soar.writer.DefaultInstructionWriter;

/**
 * The writer of architecture 1, which keeps the default layout.
 */
public class AlternateSharedObjectWriter extends DefaultInstructionWriter
{
  /**
   * Create a writer of an empty file.
   *
   * @param context the linker
   */
  public AlternateSharedObjectWriter(LinkerBase context)
  {
    super(context);
  }
}
