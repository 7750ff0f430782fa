/*
 * Interns strings and writes them as a strings section of fixed entries plus a chars section
 * holding the characters. addEntry collects strings. writeStrings lays out each entry, which
 * assigns the index that getIndex, writeStringRef and assignStringIndex later need, and then
 * writes the char pool. Every reference lookup must therefore come after writeStrings.
 */
package com.bravetor.soar.pool;

import org.eclipse.jdt.annotation.Nullable;
import com.is2t.asm.reloc.Symbol;
import com.bravetor.soar.linker.LinkerBase;
import com.bravetor.soar.linker.ReferenceWriter;
import com.bravetor.soar.linker.image.data.BufferView;
import com.bravetor.soar.linker.image.data.Utf8Ref;
import com.bravetor.soar.writer.BufferWriter;
import com.bravetor.soar.loader.encoder.BufferHandle;
import com.bravetor.soar.model.key.Origin;
import com.bravetor.util.ByteKeyMap;
import ist.microjvm.text.StringLayout;

public class StringTable {
	private final ByteKeyMap<String, StringEntry> entries;
	private final CharPool charPool;
	private final LinkerBase context;

	public StringTable(LinkerBase context) {
		this.entries = new ByteKeyMap<String, StringEntry>();
		this.context = context;
		this.charPool = new CharPool();
	}

	public void addEntry(String name, Origin type) {
		StringEntry entry = new StringEntry(name, type);
		// Chars are added only when put reports the name as new, so a repeated name adds nothing.
		if (this.entries.put(name, entry)) {
			this.charPool.add(this.context.getMemory().convert(name.toCharArray()));
		}
	}

	public int getIndex(String name) {
		StringEntry entry = this.entries.get(name);
		assert entry != null;
		// The index stays -1 until writeStrings has placed the entry, so earlier lookups trip the
		// assertion.
		int index = entry.index;
		assert index != -1;
		return index;
	}

	public void writeStrings(BufferWriter writer, ReferenceWriter refWriter) {
		this.charPool.load(this.context.getLinkTable().table);
		writeStringEntries(writer, refWriter);
		writeCharPool(writer, refWriter);
	}

	private void writeCharPool(BufferWriter writer, ReferenceWriter refWriter) {
		writer.startSection(BufferWriter.CHARS_SECTION, 4, writer.getCharsStart());
		int count = this.charPool.size();

		BufferView view = new BufferView(this.context.getPrimitiveArraySelector());
		int size = refWriter.write(view, 0, count);
		writer.allocate(size);
		this.charPool.writeTo(writer);
		writer.endBlock();
	}

	private void writeStringEntries(BufferWriter writer, ReferenceWriter refWriter) {
		writer.startSection(BufferWriter.STRINGS_SECTION, 4, writer.getStringsStart());
		int start = writer.position();
		for (StringEntry entry : this.entries.values()) {
			writeStringEntry(writer, refWriter, entry, start);
		}
		writer.writeLength(writer.getStringsEnd());
	}

	private void writeStringEntry(BufferWriter writer, ReferenceWriter refWriter, StringEntry entry, int start) {
		assert writer.canAllocate(4);
		String value = entry.value;
		// Each entry reserves a 4-byte slot and then 16 layout bytes. Its index is the allocated
		// offset minus the section start: with a start of 100 and an offset of 120, the index is
		// 20.
		int offset = writer.allocate(4);
		entry.index = offset - start;

		refWriter.writeString(new Utf8Ref(this.context, value), 0);
		char[] text = this.context.getMemory().convert(value.toCharArray());
		// The chars offset is wherever the pool interned this text.
		int s = this.charPool.intern(text);

		BufferHandle handle = writer.getHandle(16);
		StringLayout.setCharsOffset(handle, offset, s);
		StringLayout.setLength(handle, offset, text.length);
		StringLayout.setHash(handle, offset, hashChars(text));

		// The slot reserved above must still be zero before it is patched with the chars-section
		// symbol.
		assert handle.intAt(writer.position() - 4) == 0;
		writer.writeRaw(-4, writer.getCharsStart());
		writer.allocate(16);
	}

	// same hash as String.hashCode()
	private int hashChars(char[] text) {
		// For "ab" the hash is 31*97+98 = 3105. Longer texts overflow and wrap the same way
		// String.hashCode does.
		int hash = 0;
		for (int i = -1, l = text.length; ++i < l;) {
			hash = 31 * hash + text[i];
		}
		return hash;
	}

	public void writeStringRef(BufferWriter writer, int offset, String name) {
		int index = getIndex(name);
		// The slot at offset is patched with the strings-section symbol plus this string's index.
		writer.patch(offset, writer.getStringsStart(), index);
	}

	public void assignStringIndex(BufferWriter writer, Symbol section, String name) {
		// The symbol must be unbased and still zero; its value becomes the index and is then
		// linked to the strings section.
		assert section.getBase() == null;
		assert section.value == 0;
		section.value = getIndex(name);
		writer.link(writer.getStringsStart(), section);
	}

	public StringEntry[] getEntries() {
		return this.entries.toArray(new StringEntry[this.entries.size()]);
	}


	public static class StringEntry {

		private static final int NOT_SET = -1;
		private final String value;
		private final Origin type;
		private int index;

		public StringEntry(String value, Origin type) {
			this.value = value;
			this.type = type;
			this.index = NOT_SET;
		}

		@Override
		public boolean equals(@Nullable Object o) {
			// Entries compare only by value and ignore the origin, which matches hashCode.
			assert o != null;
			return this.value.equals(((StringEntry) o).value);
		}

		@Override
		public int hashCode() {
			return this.value.hashCode();
		}

		public Origin getType() {
			return this.type;
		}

		public String getValue() {
			return this.value;
		}

	}
}
