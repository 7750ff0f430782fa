package com.bravetor.soar.linker.pool;

import org.eclipse.jdt.annotation.Nullable;
import com.bravetor.soar.codegen.RodataBuilder;
import com.bravetor.soar.linker.LinkerBase;
import com.bravetor.soar.linker.ToSharedAdapter;
import com.bravetor.soar.linker.writer.ElfWriter;
import com.bravetor.soar.model.MemberRef;
import com.bravetor.soar.pool.MemberRefWriter;

/**
 * Writes the reference sections: the member references, then the immutables (rodata).
 */
public class ReferenceSectionWriter
{
  private final LinkerBase linker;
  @Nullable private MemberRefWriter refWriter;
  @Nullable private RodataBuilder rodata;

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
   * Add the strings of the member references, select the immutables and check them.
   *
   * @param refs the member references
   */
  public void prepare(MemberRef[] refs)
  {
    // prepare must run before write and getRodata, which assert on the fields that it sets.
    MemberRefWriter writer = new MemberRefWriter(linker, linker.getSymbolTable());
    writer.registerRefs(refs);
    refWriter = writer;
    RodataBuilder builder = new RodataBuilder(linker, linker.getSymbolTable());
    // The names are written before the immutables are scanned and checked.
    builder.writeNames();
    builder.scanImmutables();
    rodata = builder;
  }

  /**
   * Write the references section, then the rodata section.
   *
   * @param writer the writer
   */
  public void write(ElfWriter writer)
  {
    // A single adapter writes the object headers of both sections.
    ToSharedAdapter adapter = new ToSharedAdapter(linker, writer);
    MemberRefWriter refs = refWriter;
    assert refs != null;
    // The references section is always written before the rodata section.
    refs.writeRefs(writer, adapter);
    getRodata().writeRodata(writer, adapter);
  }

  /**
   * @return the builder of the immutables, once prepared
   */
  public RodataBuilder getRodata()
  {
    RodataBuilder builder = rodata;
    assert builder != null;
    return builder;
  }
}
