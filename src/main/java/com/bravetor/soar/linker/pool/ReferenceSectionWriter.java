package com.bravetor.soar.linker.pool;

import com.bravetor.soar.linker.LinkerBase;
import com.bravetor.soar.linker.writer.ElfWriter;
import com.bravetor.soar.model.MemberRef;
import com.bravetor.soar.model.element.DefaultStringValue;
import com.bravetor.soar.model.element.NamedStringValue;
import com.bravetor.soar.pool.StringTable;

/**
 * Writes the member references: the string of each name, then of each key.
 */
public class ReferenceSectionWriter
{
  private final LinkerBase linker;
  private MemberRef[] refs = new MemberRef[0];

  /**
   * Create a writer.
   *
   * @param linker the linker
   * @param worklist the items to write
   */
  public ReferenceSectionWriter(LinkerBase linker, Worklist worklist)
  {
    this.linker = linker;
  }

  /**
   * Add the names and keys of the member references to the string table.
   *
   * @param refs the member references
   */
  public void prepare(MemberRef[] refs)
  {
    this.refs = refs;
    StringTable strings = linker.getSymbolTable();
    for (MemberRef ref : refs)
    {
      strings.addEntry(ref.getName(), new DefaultStringValue());
      strings.addEntry(ref.getKey(), new NamedStringValue(ref.getName()));
    }
  }

  /**
   * Write the references section.
   *
   * @param writer the writer
   */
  public void write(ElfWriter writer)
  {
    StringTable strings = linker.getSymbolTable();
    writer.startSection(ElfWriter.REFS_SECTION, 4, writer.getReference("_soar_refs"));
    for (MemberRef ref : refs)
    {
      strings.writeStringRef(writer, 0, ref.getName());
      writer.skip(4);
    }
    for (MemberRef ref : refs)
    {
      strings.writeStringRef(writer, 0, ref.getKey());
      writer.skip(4);
    }
    writer.endBlock();
  }
}
