package com.bravetor.soar.writer;

import org.eclipse.jdt.annotation.Nullable;
import com.bravetor.soar.linker.LinkerBase;
import com.bravetor.soar.linker.selector.tree.ArraySelector;
import com.bravetor.soar.loader.encoder.BufferHandle;
import com.bravetor.soar.model.MethodDef;
import com.bravetor.soar.model.TypeDef;
import com.bravetor.soar.model.data.DataBlock;
import com.bravetor.soar.model.key.ArrayType;
import com.bravetor.soar.model.key.FieldKey;
import com.bravetor.soar.model.key.TypeKey;
import com.bravetor.soar.model.key.TypeRef;
import com.bravetor.soar.pool.ClassData;
import com.bravetor.soar.pool.ClassName;
import com.bravetor.soar.pool.MemberEntry;
import com.is2t.asm.reloc.Relocation;
import com.is2t.asm.reloc.Symbol;
import com.is2t.elf.model.ElfFile;
import com.is2t.elf.model.ElfSymbol;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Assembles the sections of an ELF file. Each kind of section is a growing buffer with a position; the bytes past the
 * position are written first, through a {@link BufferHandle}, then reserved. References are REL relocations: the
 * addend stays in place.
 */
public abstract class BufferWriter
{
  /** The member references. */
  public static final int REFS_SECTION = 0;
  /** The type descriptors. */
  public static final int TYPES_SECTION = 1;
  /** The string objects. */
  public static final int STRINGS_SECTION = 2;
  /** The chars of the strings. */
  public static final int CHARS_SECTION = 3;
  /** The class files. */
  public static final int CLASSES_SECTION = 10;
  /** The name entries. */
  public static final int NAMES_SECTION = 11;
  /** The bytes of the names. */
  public static final int DATA_SECTION = 12;
  /** The immutable objects. */
  public static final int RODATA_SECTION = 13;
  /** The image of the types. */
  private static final int IMAGE_SECTION = 9;

  /** The ELF name of each kind of section. */
  private static final String[] SECTION_NAMES = { ".soar.refs", ".soar.types", ".soar.strings", ".soar.chars", ".soar.entries",
      ".soar.header", ".soar.code", ".soar.statics", ".soar.selectors", ".soar.image", ".soar.classes", ".soar.names", ".soar.data", ".soar.rodata" };

  /** The relocation type of an absolute 32-bit word. */
  private static final int ABS32 = 1;

  /**
   * A section being written.
   */
  private static class Section
  {
    final ElfFile.Section elf;
    /**
     * Grows through ensure, which replaces the array; bytes past the position may already hold
     * words written through a handle but not yet reserved.
     */
    byte[] data = new byte[256];
    /**
     * The number of reserved bytes; complete keeps exactly this many, so anything written past it
     * and never reserved is dropped.
     */
    int position;

    Section(ElfFile.Section elf)
    {
      this.elf = elf;
    }
  }

  /** The linker. */
  protected final LinkerBase context;
  /** The file. */
  protected final ElfFile elfFile;
  /** The position that the relocations of {@link #instructions} are relative to. */
  protected int base;
  /** The relocations of the instructions. */
  protected final Collection<Relocation> instructions = new ArrayList<>();
  /** The entry being written. */
  @Nullable protected Symbol current;

  /**
   * Kept in the order sections are first opened, so complete and relocateAt visit them in that
   * order.
   */
  private final LinkedHashMap<Integer, Section> sections = new LinkedHashMap<>();
  /**
   * Keys are matched by equals, so equal items share one symbol however often they are asked for.
   */
  private final HashMap<Object, ElfSymbol> symbols = new HashMap<>();
  private final ArrayList<Relocation> imageRelocations = new ArrayList<>();
  /**
   * Null after endBlock until the next open; every writing method needs a section open.
   */
  @Nullable private Section section;
  private int imageSize;

  /**
   * Create a writer of an empty file.
   *
   * @param context the linker
   */
  public BufferWriter(LinkerBase context)
  {
    this.context = context;
    // The byte order is fixed here, and every handle of this writer uses the same one.
    this.elfFile = new ElfFile(context.isBigEndian());
  }

  /**
   * Open a section, aligned, and define a symbol at its position.
   *
   * @param kind the kind of section
   * @param align the alignment
   * @param start the symbol
   */
  public void startSection(int kind, int align, Symbol start)
  {
    open(kind);
    Section s = current();
    // Rounds up to a multiple of align, power of two or not: position 5, align 4 gives (5 + 3) / 4
    // * 4 = 8. An align of 0 divides by zero.
    s.position = (s.position + align - 1) / align * align;
    defineSymbol(start);
  }

  /**
   * Make a section the current one, without moving its position.
   *
   * @param kind the kind of section
   */
  protected void open(int kind)
  {
    Section s = sections.get(kind);
    if (s == null)
    {
      // Only the code section is marked executable. Sections are created on first open, so a kind
      // never opened has no ELF section.
      boolean code = SECTION_NAMES[kind].equals(".soar.code");
      s = new Section(elfFile.addSection(SECTION_NAMES[kind], ElfFile.SHT_PROGBITS,
          ElfFile.SHF_ALLOC | (code ? ElfFile.SHF_EXECINSTR : 0), new byte[0], 4));
      sections.put(kind, s);
    }
    section = s;
  }

  /**
   * Close the current section.
   */
  public void endBlock()
  {
    // The positions stay, so reopening a kind appends after what it already holds.
    section = null;
  }

  /**
   * Define the end symbol of the current section, and close it.
   *
   * @param end the symbol
   */
  public void writeLength(Symbol end)
  {
    defineSymbol(end);
    endBlock();
  }

  /**
   * @return the position in the current section
   */
  public int position()
  {
    return current().position;
  }

  /**
   * Reserve bytes.
   *
   * @param size the number of bytes
   * @return the position after them
   */
  public int allocate(int size)
  {
    // Returns the position after the reserved bytes, not the start of them.
    skip(size);
    return position();
  }

  /**
   * Test whether bytes can be reserved; a section grows as needed.
   *
   * @param size the number of bytes
   * @return {@code true}
   */
  public boolean canAllocate(int size)
  {
    // Always true, because ensure grows the array on demand.
    return true;
  }

  /**
   * Reserve bytes.
   *
   * @param size the number of bytes
   */
  public void skip(int size)
  {
    ensure(size);
    current().position += size;
  }

  /**
   * Get a handle on the current section, with the given number of bytes past the position writable. Its addresses are
   * positions of the section.
   *
   * @param size the number of bytes
   * @return the handle
   */
  public BufferHandle getHandle(int size)
  {
    ensure(size);
    // The handle wraps the array as it is now. A later ensure may replace that array, so a handle
    // must not be used after more bytes are reserved.
    return new BufferHandle(current().data, context.isBigEndian());
  }

  /**
   * Write bytes and reserve them.
   *
   * @param bytes the bytes
   */
  public void writeBytes(byte[] bytes)
  {
    ensure(bytes.length);
    Section s = current();
    System.arraycopy(bytes, 0, s.data, s.position, bytes.length);
    s.position += bytes.length;
  }

  /**
   * Relocate a word to a symbol.
   *
   * @param offset the offset of the word from the position
   * @param symbol the symbol
   */
  public void writeRaw(int offset, Symbol symbol)
  {
    Section s = current();
    // The offset is a position in the whole section, not relative to any symbol.
    s.elf.relocations.add(new Relocation(s.position + offset, symbol, ABS32));
  }

  /**
   * Relocate a word to a symbol plus an addend.
   *
   * @param offset the offset of the word from the position
   * @param base the symbol
   * @param addend the addend
   */
  public void patch(int offset, Symbol base, int addend)
  {
    // The addend goes in the word itself, as REL relocations expect. Asking for offset + 4 bytes
    // makes sure the whole word fits before it is written.
    getHandle(offset + 4).putInt(position() + offset, addend);
    writeRaw(offset, base);
  }

  /**
   * Define a symbol at its value from another one.
   *
   * @param base the other symbol
   * @param symbol the symbol
   */
  public void link(Symbol base, Symbol symbol)
  {
    // Keeps the symbol's current value and makes it relative to base instead.
    symbol.define(base, symbol.value);
  }

  /**
   * Define a symbol at the position, plus its offset.
   *
   * @param symbol the symbol
   */
  public void defineSymbol(Symbol symbol)
  {
    Section s = current();
    // The symbol's own offset is added, so a symbol can point a fixed distance past the position.
    symbol.define(s.elf.symbol, s.position + symbol.offset);
  }

  /**
   * @return the start of the chars
   */
  public ElfSymbol getCharsStart()
  {
    return symbol("_soar_chars");
  }

  /**
   * @return the start of the strings
   */
  public ElfSymbol getStringsStart()
  {
    return symbol("_soar_strings");
  }

  /**
   * @return the end of the strings
   */
  public ElfSymbol getStringsEnd()
  {
    return symbol("_soar_strings_end");
  }

  /**
   * @return the start of the type descriptors
   */
  public ElfSymbol getTypesStart()
  {
    return symbol("_soar_types");
  }

  /**
   * @return the end of the type descriptors
   */
  public ElfSymbol getTypesEnd()
  {
    return symbol("_soar_types_end");
  }

  /**
   * @return the start of the name entries
   */
  public ElfSymbol getNamesStart()
  {
    return symbol("_soar_names");
  }

  /**
   * @return the end of the name entries
   */
  public ElfSymbol getNamesEnd()
  {
    return symbol("_soar_names_end");
  }

  /**
   * @return the start of the bytes of the names
   */
  public ElfSymbol getDataStart()
  {
    return symbol("_soar_data");
  }

  /**
   * @return the start of the class entries
   */
  public ElfSymbol getClassesStart()
  {
    return symbol("_soar_classes");
  }

  /**
   * @return the end of the class entries
   */
  public ElfSymbol getClassesEnd()
  {
    return symbol("_soar_classes_end");
  }

  /**
   * @return the table of the names of the member references
   */
  public ElfSymbol getRefNamesSymbol()
  {
    return symbol("_soar_ref_names");
  }

  /**
   * @return the table of the keys of the member references
   */
  public ElfSymbol getRefKeysSymbol()
  {
    return symbol("_soar_ref_keys");
  }

  /**
   * @return the table of the names of the immutables
   */
  public ElfSymbol getNamesSymbol()
  {
    return symbol("_soar_immutable_names");
  }

  /**
   * @return the table of the immutables
   */
  public ElfSymbol getBlocksSymbol()
  {
    return symbol("_soar_immutables");
  }

  /**
   * @return the start of the immutables
   */
  public ElfSymbol getRodataSymbol()
  {
    return symbol("_soar_rodata");
  }

  /**
   * @return the end of the immutables
   */
  public ElfSymbol getRodataEndSymbol()
  {
    return symbol("_soar_rodata_end");
  }

  /**
   * Align the position, with zeroes.
   *
   * @param align the alignment
   */
  public void align(int align)
  {
    // Needs a power-of-two align: position 5, align 4 gives -5 & 3 = 3 bytes, reaching 8.
    skip(-position() & (align - 1));
  }

  /**
   * Define the end symbol of the current section, and close it.
   *
   * @param end the symbol
   */
  public void endSection(Symbol end)
  {
    writeLength(end);
  }

  /**
   * Get a handle on the current section, with the given number of bytes past the position writable.
   *
   * @param size the number of bytes
   * @return the handle
   */
  public BufferHandle bufferFor(int size)
  {
    return getHandle(size);
  }

  /**
   * Relocate a word to a symbol.
   *
   * @param offset the offset of the word from the position
   * @param symbol the symbol
   */
  public void writeReference(int offset, Symbol symbol)
  {
    writeRaw(offset, symbol);
  }

  /**
   * @param symbol a symbol
   * @param size its size in bytes
   */
  public void setSize(Symbol symbol, int size)
  {
    symbol.size = size;
  }

  /**
   * @param block an immutable object
   * @return its symbol
   */
  public ElfSymbol getSymbol(DataBlock block)
  {
    return symbol(block);
  }

  /**
   * @param target a type or array type that lives outside the immutables
   * @return the symbol of its descriptor
   */
  public Symbol getExternalSymbol(Object target)
  {
    return getReference(target);
  }

  /**
   * @param entry a registered item
   * @return its symbol
   */
  public Symbol lookup(Object entry)
  {
    return symbol(entry);
  }

  /**
   * @param name the name of a class entry
   * @return the symbol of the entry
   */
  public Symbol beginEntry(ClassName name)
  {
    return symbol(name);
  }

  /**
   * @param entry the symbol of an entry
   * @param size the size of the entry
   */
  public void setHeaderSize(Symbol entry, int size)
  {
    entry.size = size;
  }

  /**
   * Define the symbol of an entry at the position. Its name is then written as an offset relocated against the
   * bytes of the names.
   *
   * @param entry the symbol of the entry
   */
  public void setStart(Symbol entry)
  {
    defineSymbol(entry);
    // Later name offsets are relocated against the start of the name bytes.
    current = getDataStart();
  }

  /**
   * Export a complete entry, so that the runtime finds it.
   *
   * @param entry the symbol of the entry
   */
  public void endEntry(Symbol entry)
  {
    // Only symbols passed here are added to the file as globals.
    entry.global = true;
    elfFile.addSymbol((ElfSymbol) entry);
  }

  /**
   * @param c a class file
   * @return the offset of its bytes in the classes section, after the class entries
   */
  public int classOffset(ClassData c)
  {
    open(CLASSES_SECTION);
    // Rounds up to a word: position 13 gives 16.
    int offset = (position() + 3) & ~3;
    // This closes whatever section was current before the call, not only the classes section.
    endBlock();
    return offset;
  }

  /**
   * Open the classes section at the bytes of a class file, and define its symbol there.
   *
   * @param offset the offset of the bytes
   * @param name the name of the class
   * @param symbol the symbol of the bytes
   */
  public void writeClassEntry(int offset, String name, Symbol symbol)
  {
    open(CLASSES_SECTION);
    // Expects an offset at or past the position, as classOffset returns; the gap is reserved. The
    // classes section is left open.
    skip(offset - position());
    defineSymbol(symbol);
  }

  /**
   * Forget the relocations of the image, before it is written again.
   */
  public void reset()
  {
    imageRelocations.clear();
  }

  /**
   * Set the size of the image.
   *
   * @param size the size
   */
  public void setImageSize(int size)
  {
    imageSize = size;
  }

  /**
   * @param block an immutable object
   * @return its symbol
   */
  public ElfSymbol getDataReference(DataBlock block)
  {
    return symbol(block);
  }

  /**
   * Get the symbol of a type (its selector), a member, a symbol name, or another item.
   *
   * @param item the item, or a symbol
   * @return the symbol
   */
  public Symbol getReference(Object item)
  {
    if (item instanceof Symbol)
    {
      return (Symbol) item;
    }
    if (item instanceof TypeKey)
    {
      return context.getSelector(context.getType((TypeKey) item)).getSymbol();
    }
    if (item instanceof ArrayType)
    {
      return new ArraySelector(context.getRootSelector(), (ArrayType) item).getSymbol();
    }
    return symbol(item);
  }

  /**
   * Relocate a word of the image to a symbol.
   *
   * @param position the position in the image
   * @param target the symbol
   * @return the value to write: 0, the addend
   */
  public int relocate(int position, Symbol target)
  {
    // The offset is relative to the start of the items, and is only turned into a section position
    // in writeImage.
    imageRelocations.add(new Relocation(position, target, ABS32));
    // The word written in the image is the addend; the relocation supplies the whole address.
    return 0;
  }

  /**
   * Give a symbol to an item, or to the key of a method.
   *
   * @param entry the item
   */
  public void register(Object entry)
  {
    // A method is keyed by its key, so resolveCode finds the same symbol.
    symbol(entry instanceof MethodDef ? ((MethodDef) entry).getKey() : entry);
  }

  /**
   * Put the image in its section, with its relocations.
   *
   * @param image the image
   * @return the section
   */
  protected ElfFile.Section writeImage(byte[] image)
  {
    open(IMAGE_SECTION);
    Section s = current();
    // The references are written in the items, which follow the constants: their size is the word after the magic,
    // the format marker and the version.
    int items = new BufferHandle(image, context.isBigEndian()).intAt(9);
    // Only relocations recorded since the last reset are emitted, so relocate must come before
    // this call.
    for (Relocation relocation : imageRelocations)
    {
      // Shifts item-relative offsets to section positions: image at position 0, items at 40,
      // relocation at 8 gives 48.
      s.elf.relocations.add(new Relocation(s.position + items + relocation.offset, relocation.symbol, relocation.type));
    }
    ElfSymbol start = symbol("_soar_image");
    start.size = imageSize;
    // Defined before the bytes are written, so the symbol marks their first byte.
    defineSymbol(start);
    writeBytes(image);
    endBlock();
    return s.elf;
  }

  /**
   * @param type a type
   * @return the symbol of its selector
   */
  protected Symbol resolveType(TypeDef type)
  {
    return context.getSelector(type).getSymbol();
  }

  /**
   * @param key a type or array type
   * @return its symbol
   */
  protected Symbol resolveKey(TypeRef key)
  {
    return getReference(key);
  }

  /**
   * @param c a class file
   * @return its symbol
   */
  public Symbol classSymbol(ClassData c)
  {
    return symbol(c);
  }

  /**
   * @param method a method
   * @return its symbol
   */
  protected Symbol resolveCode(MethodDef method)
  {
    return symbol(method.getKey());
  }

  /**
   * @param array an array type
   * @return its member entry
   */
  protected MemberEntry resolveArray(ArrayType array)
  {
    return new MemberEntry(array.toString().getBytes(StandardCharsets.UTF_8), null, array);
  }

  /**
   * Get the symbol of an item, created on first use.
   *
   * @param key the item
   * @return the symbol
   */
  protected ElfSymbol symbol(Object key)
  {
    ElfSymbol symbol = symbols.get(key);
    if (symbol == null)
    {
      // Distinct keys that print the same give distinct symbols with the same name.
      String name = key instanceof FieldKey ? ((FieldKey) key).getOwner() + "." + new String(((FieldKey) key).getName(), StandardCharsets.UTF_8)
          : key instanceof DataBlock ? ((DataBlock) key).getName() : key.toString();
      symbol = new ElfSymbol(name);
      symbols.put(key, symbol);
    }
    return symbol;
  }

  /**
   * Copy the bytes of the sections into the file.
   *
   * @return the file
   */
  protected ElfFile complete()
  {
    for (Section s : sections.values())
    {
      // Trims each section to its reserved bytes; sections written after this call are not copied.
      s.elf.bytes = Arrays.copyOf(s.data, s.position);
    }
    return elfFile;
  }

  /**
   * Write a word in a section that is already written, and relocate it.
   *
   * @param at the symbol the offset is relative to
   * @param offset the offset
   * @param target the symbol
   * @param addend the addend
   */
  protected void relocateAt(Symbol at, int offset, Symbol target, int addend)
  {
    for (Section s : sections.values())
    {
      // The section is found by identity of its symbol; at.value is a position in that section.
      // The word only reaches the file if this runs before complete copies the bytes.
      if (s.elf.symbol == at.getBase())
      {
        new BufferHandle(s.data, context.isBigEndian()).putInt(at.value + offset, addend);
        s.elf.relocations.add(new Relocation(at.value + offset, target, ABS32));
      }
    }
  }

  private Section current()
  {
    // The assert is checked only when assertions are on; otherwise a null is returned and fails at
    // first use.
    assert section != null;
    return section;
  }

  private void ensure(int size)
  {
    Section s = current();
    if (s.position + size > s.data.length)
    {
      // At least doubles, so repeated small writes copy rarely: length 256, position 250, size 20
      // gives max(512, 270) = 512.
      s.data = Arrays.copyOf(s.data, Math.max(2 * s.data.length, s.position + size));
    }
  }
}
