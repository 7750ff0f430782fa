// Stand-in for the IS2T ELF library: writes an ElfFile as an ELF32 shared object.
package com.is2t.elf.io;

import com.bravetor.util.ExecutionContext;
import com.is2t.asm.reloc.Relocation;
import com.is2t.asm.reloc.Symbol;
import com.is2t.elf.model.ElfFile;
import com.is2t.product.error.ErrorCollector;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;

/**
 * Writes an {@link ElfFile} as an ELF32 {@code ET_DYN} file in the file's byte order: the ELF
 * header, the sections, one {@code .rel} section per section with relocations, {@code .symtab},
 * {@code .strtab}, {@code .shstrtab}, then the section headers.
 */
public class ElfFormatter
{
  private static final int SHN_LORESERVE = 0xFF00;
  private static final int SHN_XINDEX = 0xFFFF;
  private static final int SHT_SYMTAB = 2;
  private static final int SHT_STRTAB = 3;
  private static final int SHT_REL = 9;
  private static final int SHT_SYMTAB_SHNDX = 18;
  private static final int SHF_INFO_LINK = 0x40;

  /** A section header, and the content it points at. */
  private static class Header
  {
    int name, type, flags, offset, size, link, info, align, entsize;
    byte[] data = new byte[0];
  }

  private boolean stripped;
  private boolean reserveProcessorIndexes;

  /**
   * Creates a formatter. This stand-in needs neither the runtime nor the reports.
   *
   * @param runtime the runtime
   * @param reports the reports
   */
  public ElfFormatter(ExecutionContext runtime, ErrorCollector reports)
  {
  }

  /**
   * Sets whether the local symbols are dropped, except those that relocations refer to.
   *
   * @param stripped {@code true} to drop them
   */
  public void setStripped(boolean stripped)
  {
    this.stripped = stripped;
  }

  /**
   * Sets whether the section indexes from {@code SHN_LORESERVE} (0xFF00) up are reserved, so that
   * the symbols' indexes go to a {@code .symtab_shndx} section (extended section numbering). It is
   * also done when the section count needs it.
   *
   * @param reserve {@code true} to reserve them
   */
  public void setReserveProcessorIndexes(boolean reserve)
  {
    this.reserveProcessorIndexes = reserve;
  }

  /**
   * Writes a file.
   *
   * @param file the file
   * @param out the destination
   * @throws IOException if the destination fails
   */
  public void write(ElfFile file, OutputStream out) throws IOException
  {
    ElfFile.Section[] sections = file.getSections();
    IdentityHashMap<Symbol, Integer> sectionIndexes = new IdentityHashMap<>();
    LinkedHashSet<Symbol> referred = new LinkedHashSet<>();
    int relCount = 0;
    for (int i = 0; i < sections.length; i++)
    {
      sectionIndexes.put(sections[i].symbol, i + 1);
      for (Relocation relocation : sections[i].relocations)
      {
        referred.add(relocation.symbol);
      }
      relCount += sections[i].relocations.isEmpty() ? 0 : 1;
    }

    // Locals first, then globals: an undefined symbol is an import, bound globally
    ArrayList<Symbol> symbols = new ArrayList<>();
    symbols.add(null);
    LinkedHashSet<Symbol> all = new LinkedHashSet<>(Arrays.asList(file.getSymbols()));
    all.addAll(referred);
    IdentityHashMap<Symbol, Boolean> global = new IdentityHashMap<>();
    for (Symbol symbol : all)
    {
      global.put(symbol, symbol.global || symbol.getBase() == null && !sectionIndexes.containsKey(symbol));
    }
    for (Symbol symbol : all)
    {
      if (!global.get(symbol) && (!stripped || referred.contains(symbol)))
      {
        symbols.add(symbol);
      }
    }
    int firstGlobal = symbols.size();
    for (Symbol symbol : all)
    {
      if (global.get(symbol))
      {
        symbols.add(symbol);
      }
    }
    IdentityHashMap<Symbol, Integer> symbolIndexes = new IdentityHashMap<>();
    for (int i = 1; i < symbols.size(); i++)
    {
      symbolIndexes.put(symbols.get(i), i);
    }

    // Section indexes
    int symtab = sections.length + relCount + 1;
    boolean extended = reserveProcessorIndexes || symtab + 3 >= SHN_LORESERVE;
    int strtab = symtab + (extended ? 2 : 1);
    int count = strtab + 2;
    Header[] headers = new Header[count];
    for (int i = 0; i < count; i++)
    {
      headers[i] = new Header();
    }
    ByteArrayOutputStream names = new ByteArrayOutputStream();
    names.write(0);

    // Sections and their relocations
    int rel = sections.length + 1;
    for (int i = 0; i < sections.length; i++)
    {
      ElfFile.Section section = sections[i];
      Header h = headers[i + 1];
      h.name = addString(names, section.name);
      h.type = section.type;
      h.flags = section.flags;
      h.size = section.bytes.length;
      h.data = section.type == ElfFile.SHT_NOBITS ? h.data : section.bytes;
      h.align = section.align;
      if (!section.relocations.isEmpty())
      {
        ByteBuffer b = buffer(file, 8 * section.relocations.size());
        for (Relocation relocation : section.relocations)
        {
          b.putInt(relocation.offset).putInt(symbolIndexes.get(relocation.symbol) << 8 | relocation.type & 0xFF);
        }
        set(headers[rel++], addString(names, ".rel" + section.name), SHT_REL, SHF_INFO_LINK, b.array(), symtab, i + 1, 8);
      }
    }

    // Symbols
    ByteArrayOutputStream strings = new ByteArrayOutputStream();
    strings.write(0);
    ByteBuffer symbolBytes = buffer(file, 16 * symbols.size());
    ByteBuffer indexBytes = buffer(file, 4 * symbols.size());
    symbolBytes.position(16);
    indexBytes.position(4);
    for (Symbol symbol : symbols.subList(1, symbols.size()))
    {
      int value = 0;
      Symbol root = symbol;
      for (; root.getBase() != null; root = root.getBase())
      {
        value += root.value;
      }
      Integer index = sectionIndexes.get(root);
      int shndx = index == null ? 0 : index;
      symbolBytes.putInt(symbol.name == null ? 0 : addString(strings, symbol.name)).putInt(value).putInt(symbol.size);
      symbolBytes.put((byte) ((global.get(symbol) ? 0x10 : 0) | (sectionIndexes.containsKey(symbol) ? 3 : 0))).put((byte) 0);
      symbolBytes.putShort((short) (shndx >= SHN_LORESERVE ? SHN_XINDEX : shndx));
      indexBytes.putInt(shndx);
    }
    set(headers[symtab], addString(names, ".symtab"), SHT_SYMTAB, 0, symbolBytes.array(), strtab, firstGlobal, 16);
    if (extended)
    {
      set(headers[symtab + 1], addString(names, ".symtab_shndx"), SHT_SYMTAB_SHNDX, 0, indexBytes.array(), symtab, 0, 4);
    }
    set(headers[strtab], addString(names, ".strtab"), SHT_STRTAB, 0, strings.toByteArray(), 0, 0, 0);
    set(headers[count - 1], addString(names, ".shstrtab"), SHT_STRTAB, 0, names.toByteArray(), 0, 0, 0);

    // Extended numbering in the header of section 0
    headers[0].size = count >= SHN_LORESERVE ? count : 0;
    headers[0].link = count - 1 >= SHN_LORESERVE ? count - 1 : 0;

    // Layout
    int position = 52;
    for (Header h : headers)
    {
      if (h.data.length > 0)
      {
        position = align(position, h.align);
        h.offset = position;
        position += h.data.length;
      }
    }
    int headersOffset = align(position, 4);
    ByteBuffer b = buffer(file, headersOffset + 40 * count);
    b.put(new byte[] { 0x7F, 'E', 'L', 'F', 1, (byte) (file.isBigEndian() ? 2 : 1), 1 });
    b.position(16);
    b.putShort((short) 3).putShort((short) 0).putInt(1).putInt(0).putInt(0).putInt(headersOffset).putInt(0);
    b.putShort((short) 52).putShort((short) 0).putShort((short) 0).putShort((short) 40);
    b.putShort((short) (count >= SHN_LORESERVE ? 0 : count));
    b.putShort((short) (count - 1 >= SHN_LORESERVE ? SHN_XINDEX : count - 1));
    for (Header h : headers)
    {
      b.position(h.offset);
      b.put(h.data);
    }
    b.position(headersOffset);
    for (Header h : headers)
    {
      b.putInt(h.name).putInt(h.type).putInt(h.flags).putInt(0).putInt(h.offset).putInt(h.size);
      b.putInt(h.link).putInt(h.info).putInt(h.align).putInt(h.entsize);
    }
    out.write(b.array());
  }

  private static void set(Header h, int name, int type, int flags, byte[] data, int link, int info, int entsize)
  {
    h.name = name;
    h.type = type;
    h.flags = flags;
    h.data = data;
    h.size = data.length;
    h.link = link;
    h.info = info;
    h.align = 4;
    h.entsize = entsize;
  }

  private static int addString(ByteArrayOutputStream table, String s)
  {
    int offset = table.size();
    table.writeBytes(s.getBytes(StandardCharsets.UTF_8));
    table.write(0);
    return offset;
  }

  private static ByteBuffer buffer(ElfFile file, int size)
  {
    return ByteBuffer.allocate(size).order(file.isBigEndian() ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
  }

  private static int align(int position, int align)
  {
    return align > 1 ? (position + align - 1) / align * align : position;
  }
}
