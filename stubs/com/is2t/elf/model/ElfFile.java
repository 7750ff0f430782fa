// Stand-in for the IS2T ELF library: the model of an ELF file.
package com.is2t.elf.model;

import com.is2t.asm.reloc.Relocation;
import java.util.ArrayList;

/**
 * An ELF file under construction: its sections, their relocations, and its symbols.
 */
public class ElfFile
{
  /** Section type: bytes in the file. */ public static final int SHT_PROGBITS = 1;
  /** Section type: zeroes, not in the file. */ public static final int SHT_NOBITS = 8;
  /** Section flag: loaded. */ public static final int SHF_ALLOC = 2;
  /** Section flag: code. */ public static final int SHF_EXECINSTR = 4;

  /**
   * A section.
   */
  public static class Section
  {
    /** The name. */ public final String name;
    /** The type ({@code SHT_*}). */ public final int type;
    /** The flags ({@code SHF_*}). */ public final int flags;
    /** The content; its length is the size of the section. */ public byte[] bytes;
    /** The alignment. */ public final int align;
    /** The symbol of the section, the base of the symbols defined in it. */ public final ElfSymbol symbol = new ElfSymbol(null);
    /** The relocations, written to the {@code .rel} section of this one. */ public final ArrayList<Relocation> relocations = new ArrayList<>();

    Section(String name, int type, int flags, byte[] bytes, int align)
    {
      this.name = name;
      this.type = type;
      this.flags = flags;
      this.bytes = bytes;
      this.align = align;
    }
  }

  private final boolean bigEndian;
  private final ArrayList<Section> sections = new ArrayList<>();
  private final ArrayList<ElfSymbol> symbols = new ArrayList<>();

  /**
   * Creates an empty file.
   *
   * @param bigEndian the byte order of the file
   */
  public ElfFile(boolean bigEndian)
  {
    this.bigEndian = bigEndian;
  }

  /**
   * Tests the byte order.
   *
   * @return {@code true} if big-endian
   */
  public boolean isBigEndian()
  {
    return bigEndian;
  }

  /**
   * Adds a section.
   *
   * @param name the name
   * @param type the type ({@code SHT_*})
   * @param flags the flags ({@code SHF_*})
   * @param bytes the content
   * @param align the alignment
   * @return the section
   */
  public Section addSection(String name, int type, int flags, byte[] bytes, int align)
  {
    Section section = new Section(name, type, flags, bytes, align);
    sections.add(section);
    return section;
  }

  /**
   * Gets the sections.
   *
   * @return the sections, in the order added
   */
  public Section[] getSections()
  {
    return sections.toArray(new Section[sections.size()]);
  }

  /**
   * Adds a symbol to the symbol table.
   *
   * @param symbol the symbol
   */
  public void addSymbol(ElfSymbol symbol)
  {
    symbols.add(symbol);
  }

  /**
   * Gets the symbols.
   *
   * @return the symbols, in the order added
   */
  public ElfSymbol[] getSymbols()
  {
    return symbols.toArray(new ElfSymbol[symbols.size()]);
  }
}
