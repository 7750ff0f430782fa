package com.bravetor.soar.linker;

import com.bravetor.soar.codegen.BlockHeader;
import com.bravetor.soar.linker.image.data.BufferView;
import com.bravetor.soar.linker.image.data.Utf8Ref;
import com.bravetor.soar.model.key.Origins;
import com.bravetor.soar.writer.BufferWriter;

/**
 * Writes the object headers into a shared object: a word relocated to the selector of the type, then the length of an
 * array. An object header is the word; an array header, the word and the length.
 */
public class ToSharedAdapter implements ReferenceWriter
{
  private final LinkerBase linker;
  private final BufferWriter writer;

  /**
   * Create an adapter.
   *
   * @param linker the linker
   * @param writer the writer
   */
  public ToSharedAdapter(LinkerBase linker, BufferWriter writer)
  {
    this.linker = linker;
    this.writer = writer;
  }

  @Override
  public int write(BufferView view, int offset, int count)
  {
    writer.writeRaw(offset, view.getSelector().getSymbol());
    writer.getHandle(offset + 8).putInt(writer.position() + offset + 4, count);
    return 8;
  }

  @Override
  public int writeHeader(BlockHeader header, int offset, int length)
  {
    return offset + write(new BufferView(header.selector), offset, length);
  }

  @Override
  public int writeHeader(BlockHeader header, int offset)
  {
    writer.writeRaw(offset, header.selector.getSymbol());
    return offset + 4;
  }

  @Override
  public void writeString(Utf8Ref string, int offset)
  {
    writer.writeRaw(offset, linker.getPersistentSelector().getSymbol());
  }

  /**
   * Add the string literals of the code to the string table.
   */
  public void finish()
  {
    for (Object literal : linker.getWorklist().literals)
    {
      linker.getSymbolTable().addEntry((String) literal, Origins.INTERNAL);
    }
  }
}
