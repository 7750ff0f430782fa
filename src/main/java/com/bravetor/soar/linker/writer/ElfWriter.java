package com.bravetor.soar.linker.writer;

import com.bravetor.soar.linker.LinkerBase;
import com.bravetor.soar.model.key.FieldKey;
import com.bravetor.soar.model.key.MethodKey;
import com.bravetor.soar.writer.BufferWriter;
import com.is2t.elf.model.ElfFile;
import com.is2t.elf.model.ElfSymbol;

/**
 * The section writer that the linker uses: the entry table, the header, the method code, the static field tables
 * and the image.
 */
public abstract class ElfWriter extends BufferWriter
{
  /** The entry table. */
  public static final int ENTRY_TABLE = 4;
  /** The header. */
  public static final int HEADER = 5;
  /** The code of the methods. */
  public static final int METHOD_CODE = 6;
  /** The static field tables. */
  public static final int STATICS = 7;
  /** The selector tables. */
  public static final int SELECTORS = 8;

  /** The sizes of the static fields of each table: byte, short, int, long, reference. */
  private static final int[] FIELD_SIZES = { 1, 2, 4, 8, 4 };

  private static final String[] FIELD_TABLES = { "byte", "short", "int", "long", "reference" };

  private final int[] fieldCounts = new int[5];

  /**
   * Create a writer of an empty file.
   *
   * @param context the linker
   */
  public ElfWriter(LinkerBase context)
  {
    super(context);
  }

  /**
   * @return the symbol of the entry table
   */
  public ElfSymbol getEntryTableSymbol()
  {
    return symbol("_soar_entries");
  }

  /**
   * @return the end of the entry table
   */
  public ElfSymbol getEntryTableEnd()
  {
    return symbol("_soar_entries_end");
  }

  /**
   * @return the symbol of the header
   */
  public ElfSymbol getHeaderSymbol()
  {
    return symbol("_soar_header");
  }

  /**
   * @param key a method
   * @return the symbol of its code
   */
  public ElfSymbol getMethodSymbol(MethodKey key)
  {
    return symbol(key);
  }

  /**
   * @param key a field
   * @return its symbol
   */
  public ElfSymbol getFieldSymbol(FieldKey key)
  {
    return symbol(key);
  }

  /**
   * Define the symbol of an instance field at a word of the method code section.
   *
   * @param key the field
   */
  public void emit(FieldKey key)
  {
    open(METHOD_CODE);
    defineSymbol(getFieldSymbol(key));
    skip(4);
    endBlock();
  }

  /**
   * Make a symbol global and put it in the symbol table.
   *
   * @param symbol the symbol
   */
  public void export(ElfSymbol symbol)
  {
    symbol.global = true;
    elfFile.addSymbol(symbol);
  }

  /**
   * Place a static field in the next slot of a field table.
   *
   * @param symbol the symbol of the field
   * @param section the section symbol of the table
   */
  public void setTarget(ElfSymbol symbol, ElfSymbol section)
  {
    int table = 0;
    while (fieldSection(table) != section)
    {
      table++;
    }
    symbol.target = section;
    symbol.define(section, fieldCounts[table]++ * FIELD_SIZES[table]);
  }

  /**
   * Put the image in its section.
   *
   * @param image the image
   * @return the section
   */
  public ElfFile.Section serialize(byte[] image)
  {
    return writeImage(image);
  }

  /**
   * Export the start of the image section.
   *
   * @param section the section
   */
  public void addSection(ElfFile.Section section)
  {
    export(symbol("_soar_image"));
  }

  /**
   * @return the zeroes of the byte fields
   */
  public byte[] byteFieldData()
  {
    return fieldData(0);
  }

  /**
   * @return the number of byte fields
   */
  public int byteFieldCount()
  {
    return fieldCounts[0];
  }

  /**
   * @return the section of the byte fields
   */
  public ElfSymbol byteFieldSection()
  {
    return fieldSection(0);
  }

  /**
   * @return the symbol of the byte field table
   */
  public ElfSymbol byteFieldSymbol()
  {
    return fieldSymbol(0);
  }

  /**
   * @return the zeroes of the short fields
   */
  public byte[] shortFieldData()
  {
    return fieldData(1);
  }

  /**
   * @return the number of short fields
   */
  public int shortFieldCount()
  {
    return fieldCounts[1];
  }

  /**
   * @return the section of the short fields
   */
  public ElfSymbol shortFieldSection()
  {
    return fieldSection(1);
  }

  /**
   * @return the symbol of the short field table
   */
  public ElfSymbol shortFieldSymbol()
  {
    return fieldSymbol(1);
  }

  /**
   * @return the zeroes of the int fields
   */
  public byte[] intFieldData()
  {
    return fieldData(2);
  }

  /**
   * @return the number of int fields
   */
  public int intFieldCount()
  {
    return fieldCounts[2];
  }

  /**
   * @return the section of the int fields
   */
  public ElfSymbol intFieldSection()
  {
    return fieldSection(2);
  }

  /**
   * @return the symbol of the int field table
   */
  public ElfSymbol intFieldSymbol()
  {
    return fieldSymbol(2);
  }

  /**
   * @return the zeroes of the long fields
   */
  public byte[] longFieldData()
  {
    return fieldData(3);
  }

  /**
   * @return the number of long fields
   */
  public int longFieldCount()
  {
    return fieldCounts[3];
  }

  /**
   * @return the section of the long fields
   */
  public ElfSymbol longFieldSection()
  {
    return fieldSection(3);
  }

  /**
   * @return the symbol of the long field table
   */
  public ElfSymbol longFieldSymbol()
  {
    return fieldSymbol(3);
  }

  /**
   * @return the zeroes of the reference fields
   */
  public byte[] referenceFieldData()
  {
    return fieldData(4);
  }

  /**
   * @return the number of reference fields
   */
  public int referenceFieldCount()
  {
    return fieldCounts[4];
  }

  /**
   * @return the section of the reference fields
   */
  public ElfSymbol referenceFieldSection()
  {
    return fieldSection(4);
  }

  /**
   * @return the symbol of the reference field table
   */
  public ElfSymbol referenceFieldSymbol()
  {
    return fieldSymbol(4);
  }

  private byte[] fieldData(int table)
  {
    return new byte[fieldCounts[table] * FIELD_SIZES[table]];
  }

  private ElfSymbol fieldSection(int table)
  {
    return symbol("_soar_" + FIELD_TABLES[table] + "_fields_section");
  }

  private ElfSymbol fieldSymbol(int table)
  {
    return symbol("_soar_" + FIELD_TABLES[table] + "_fields");
  }
}
