package com.bravetor.soar.linker;

import org.eclipse.jdt.annotation.Nullable;
import com.bravetor.soar.Soar;
import com.bravetor.soar.graph.ClassInfoWriter;
import com.bravetor.soar.graph.ClassTraversal;
import com.bravetor.soar.linker.backend.Backend;
import com.bravetor.soar.linker.resolve.Resolver;
import com.bravetor.soar.linker.writer.ElfWriter;
import com.bravetor.soar.model.ApplicationInfo;
import com.bravetor.soar.model.ClassHeader;
import com.bravetor.soar.model.Program;
import com.bravetor.soar.model.TypeDef;
import com.bravetor.soar.model.key.TypeKey;
import com.bravetor.soar.support.LinkerConfig;
import com.is2t.elf.model.ElfSymbol;

/**
 * The linker of an application: its image holds the header references, the depth of the hierarchy and the native
 * libraries to load.
 */
public class ClassBuildContext extends LinkerBase
{
  /** The writer of the image being written. */
  @Nullable
  protected ElfWriter writer;

  /**
   * Create a linker.
   *
   * @param soar the SOAR instance
   * @param config the configuration
   * @param program the program to link
   */
  public ClassBuildContext(Soar soar, LinkerConfig config, Program program)
  {
    super(soar, config, program);
  }

  /**
   * Link, and report a type, method or field that is missing instead of throwing it.
   *
   * @return {@code false} if errors were reported
   */
  @Override
  public boolean link()
  {
    // A missing type, method or field thrown as LinkErrors is reported, and the link ends with
    // false instead of propagating the error.
    try
    {
      return super.link();
    }
    catch (LinkErrors e)
    {
      getReports().report(e);
      return false;
    }
  }

  @Override
  protected Backend createBackend(Resolver r)
  {
    return new Backend();
  }

  @Override
  protected void selectPlatformMethods()
  {
    selectType(getRootType());
    selectType(getObjectType());
    selectType(getPersistentType());
    selectTypeKey(getStubTypeKey());
    selectMethodKey(getUncaughtHandlerKey());
  }

  @Override
  protected void writeTable(ElfWriter e, byte[] data, int count, ElfSymbol section, ElfSymbol table)
  {
    // The table is placed in the statics section aligned on 8 bytes, and its symbol is defined at
    // the first byte of the data.
    e.startSection(ElfWriter.STATICS, 8, section);
    e.defineSymbol(table);
    e.writeBytes(data);
    e.endBlock();
  }

  @Override
  protected ClassTraversal createSerializer(ElfWriter e, int version)
  {
    // The writer is kept for getApplicationInfo, which must therefore only be called after the
    // serializer has been created.
    this.writer = e;
    return new ClassInfoWriter(this, e, version);
  }

  @Override
  public boolean acceptsType(TypeKey type)
  {
    return findTypeByKey(type) != null;
  }

  /**
   * @return the header references (the header, the entry table) and the native symbols to load
   */
  public ApplicationInfo getApplicationInfo()
  {
    ElfWriter e = writer;
    assert e != null;
    return new ApplicationInfo(new ClassHeader(e.getHeaderSymbol(), e.getEntryTableSymbol()), getProgram().getNativeSymbols());
  }

  /**
   * @return the length of the deepest superclass chain among the selected types
   */
  public int getMaxDepth()
  {
    // With no types, the depth is 0.
    int max = 0;
    for (TypeDef type : getTypes())
    {
      int depth = 0;
      // Each superclass link counts one: a type with no superclass has depth 0, and a direct
      // subclass of such a type has depth 1. The chain must end in a type with no superclass.
      for (TypeKey key = type.getSuperKey(); key != null; key = getType(key).getSuperKey())
      {
        depth++;
      }
      max = Math.max(max, depth);
    }
    return max;
  }
}
