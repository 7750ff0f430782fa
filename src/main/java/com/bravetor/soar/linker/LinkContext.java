package com.bravetor.soar.linker;

import com.bravetor.soar.Soar;
import com.bravetor.soar.graph.ClassTraversal;
import com.bravetor.soar.graph.DependencyCollector;
import com.bravetor.soar.linker.writer.ElfWriter;
import com.bravetor.soar.model.MethodDef;
import com.bravetor.soar.model.Program;
import com.bravetor.soar.model.key.TypeKey;
import com.bravetor.soar.model.key.TypeRef;
import com.bravetor.soar.support.LinkerConfig;
import com.is2t.elf.model.ElfSymbol;

/**
 * The linker of a feature (extended selection): its image also lists, for each described interface, the methods it
 * inherits.
 */
public class LinkContext extends ClassBuildContext
{
  /**
   * Create a linker.
   *
   * @param soar the SOAR instance
   * @param config the configuration
   * @param program the program to link
   */
  public LinkContext(Soar soar, LinkerConfig config, Program program)
  {
    super(soar, config, program);
  }

  @Override
  protected ClassTraversal createSerializer(ElfWriter e, int version)
  {
    this.writer = e;
    return new DependencyCollector(this, e, version);
  }

  @Override
  public boolean isExtendedSelection()
  {
    return true;
  }

  /**
   * @param type a type
   * @return whether the type is described
   */
  public boolean needsType(TypeKey type)
  {
    return isDescribed((TypeRef) type);
  }

  /**
   * @param method a method
   * @return the symbol of its code
   */
  public ElfSymbol toReference(MethodDef method)
  {
    ElfWriter e = writer;
    assert e != null;
    return e.getMethodSymbol(method.getKey());
  }
}
