package com.bravetor.soar.linker.writer;

import com.bravetor.soar.linker.LinkerBase;
import com.bravetor.soar.model.MethodDef;
import com.bravetor.util.ExecutionContext;
import com.is2t.asm.reloc.Symbol;
import com.is2t.elf.model.ElfFile;
import com.is2t.elf.model.ElfSymbol;

import java.util.ArrayList;

/**
 * The writer of a shared object: it also writes the method indexes, and relocates the code of the methods once it is
 * written.
 */
public abstract class SharedObjectWriter extends ElfWriter
{
  /** A relocation of the code of a method. */
  private record CodeRelocation(MethodDef method, int position, Symbol target, int addend)
  {
  }

  /** The relocations of the method code. */
  private final ArrayList<CodeRelocation> codeRelocations = new ArrayList<>();

  /**
   * Create a writer of an empty file.
   *
   * @param context the linker
   */
  public SharedObjectWriter(LinkerBase context)
  {
    super(context);
  }

  /**
   * @return the file, once the sections and the relocations of the method code are written
   */
  public ElfFile getElfFile()
  {
    for (CodeRelocation r : codeRelocations)
    {
      relocateAt(getMethodCodeSymbol(r.method()), r.position(), r.target(), r.addend());
    }
    return complete();
  }

  /**
   * @return the runtime of the linker
   */
  public ExecutionContext getRuntime()
  {
    return context.getRuntime();
  }

  /**
   * @param method a method
   * @return the symbol of its code
   */
  public ElfSymbol getMethodCodeSymbol(MethodDef method)
  {
    return getMethodSymbol(method.getKey());
  }

  /**
   * Write the index entry of a method: a word relocated to its code if it is selected and has code, else 0.
   *
   * @param method the method
   */
  public void writeMethodIndex(MethodDef method)
  {
    open(METHOD_CODE);
    if (context.isMethodSelected(method) && method.hasCode())
    {
      writeRaw(0, getMethodCodeSymbol(method));
    }
    skip(4);
    endBlock();
  }

  /**
   * Relocate a word of the code of a method, once the code is written.
   *
   * @param method the method
   * @param position the position in the code
   * @param target the symbol
   * @param addend the addend
   */
  public void relocateCode(MethodDef method, int position, Symbol target, int addend)
  {
    codeRelocations.add(new CodeRelocation(method, position, target, addend));
  }
}
