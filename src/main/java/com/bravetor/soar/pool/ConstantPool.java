/*
 * Interns the linker's constants: type entries keyed by TypeRef, name entries keyed by encoded
 * path with a parent chain along '/', and lazily created int entries for primitive codes. Each new
 * entry adds its bytes to the shared DataSink. writeTo registers every entry with the writer,
 * loads the sink, and then writes the types, names and data sections in that order. Entries are
 * only added through getOrAddTypeEntry and addNameEntry, and these must run before writeTo.
 */
package com.bravetor.soar.pool;

import org.eclipse.jdt.annotation.Nullable;
import com.is2t.asm.reloc.Symbol;
import com.bravetor.soar.linker.ClassFileException;
import com.bravetor.soar.linker.LinkerBase;
import com.bravetor.soar.writer.BufferWriter;
import com.bravetor.soar.writer.InstructionWriter;
import com.bravetor.soar.loader.encoder.BufferHandle;
import com.bravetor.soar.model.key.ArrayType;
import com.bravetor.soar.model.key.TypeKey;
import com.bravetor.soar.model.key.TypeRef;
import com.bravetor.soar.util.Writable;
import com.bravetor.util.ByteKeyMap;
import com.bravetor.util.Utf8Encoder;
import ist.microjvm.layout.NameLayout;
import ist.microjvm.layout.TypeLayout;

public class ConstantPool implements Writable {
	private final ByteKeyMap<TypeRef, MemberEntry> typeEntries;
	private final ByteKeyMap<byte[], NameEntry> nameEntries;
	private final IntEntry[] intEntries;
	public LinkerBase linker;
	public Utf8Encoder codec;
	public DataSink dataWriter;

	public ConstantPool(LinkerBase context, DataSink data) {
		this.linker = context;
		this.codec = this.linker.getEncoder();
		this.dataWriter = data;
		this.typeEntries = new ByteKeyMap<TypeRef, MemberEntry>();
		this.nameEntries = new ByteKeyMap<byte[], NameEntry>();
		// Slots are indexed by the primitive code from getPrimitiveType, so codes must lie in
		// 0..12.
		this.intEntries = new IntEntry[13];
	}

	public void writeTo(InstructionWriter writer) {

		// Every entry is registered before any section is written, because writing an entry looks
		// up the symbols of its parent or owner, which may come later in the output.
		for (int index = this.intEntries.length; --index >= 0;) {
			if (this.intEntries[index] != null)
				writer.register(this.intEntries[index]);
		}
		for (MemberEntry field : this.typeEntries.values()) {
			writer.register(field);
		}
		for (NameEntry name : this.nameEntries.values()) {
			writer.register(name);
		}

		// The sink is loaded with the link table before the entries are written, and the entries
		// then ask it for name offsets.
		this.dataWriter.load(this.linker.getLinkTable().table);
		writeEntries(writer);
		writeNameEntries(writer);
		writeDataSection(writer);
	}

	private void writeEntries(InstructionWriter writer) {
		writer.startSection(BufferWriter.TYPES_SECTION, 4, writer.getTypesStart());
		// Int entries are written from the highest index down, ahead of all type entries.
		for (int index = this.intEntries.length; --index >= 0;) {
			IntEntry entry = this.intEntries[index];
			if (entry != null)
				writeIntEntry(writer, entry);
		}
		for (MemberEntry field : this.typeEntries.values()) {
			writeTypeEntry(writer, field);
		}
		writer.writeLength(writer.getTypesEnd());
	}

	private void writeNameEntries(InstructionWriter writer) {
		writer.startSection(BufferWriter.NAMES_SECTION, 4, writer.getNamesStart());
		for (NameEntry entry : this.nameEntries.values()) {
			writeNameEntry(writer, entry);
		}
		writer.writeLength(writer.getNamesEnd());
	}

	private void writeDataSection(BufferWriter writer) {
		writer.startSection(BufferWriter.DATA_SECTION, 4, writer.getDataStart());
		this.dataWriter.writeTo(writer);
		writer.endBlock();
	}

	private void writeTypeEntry(InstructionWriter writer, MemberEntry field) {
		writer.align(4);
		BufferHandle handle = writer.getHandle(16);
		int offset = writer.position();
		TypeRef key = field.key;
		assert this.linker.isTypeRefSelected(key);
		// A 16-byte type entry holds the name length and offset, self at +0, and an owner link at
		// +8. Only for a described key does it also get a field reference at +12 and an endEntry
		// call.
		Symbol o = writer.lookup(field);
		writer.setHeaderSize(o, 16);
		writer.setStart(o);
		TypeLayout.setNameLength(handle, offset, field.bytes.length);
		if (!NameLayout.setNameOffset(handle, offset,
				this.dataWriter.offsetOf(field.bytes))) {
			throw new ClassFileException().withCode(100, "");
		}
		writer.writeSelf(0);
		if (field.owner != null) {
			writer.writeObject(0, writer.lookup(field.owner));
		}
		if (!NameLayout.setParent(handle, offset, 0)) {
			throw new ClassFileException().withCode(100, "");
		}
		TypeLayout.setTypeData(handle, offset, 0);
		if (this.linker.isDescribed(key)) {
			writer.writeFieldRef(0, field);
			writer.endEntry(o);
		}
		writer.allocate(16);
	}

	private void writeNameEntry(InstructionWriter writer, NameEntry name) {
		writer.align(4);
		BufferHandle handle = writer.getHandle(12);
		int offset = writer.position();
		Symbol o = writer.lookup(name);
		writer.setHeaderSize(o, 12);
		writer.setStart(o);
		NameLayout.setNameLength(handle, offset, name.bytes.length);
		// Only names with a '/' prefix carry a parent link; root names leave that slot unpatched.
		if (name.parent != null) {
			writer.writeObject(0, writer.lookup(name.parent));
		}
		if (!NameLayout.setParent(handle, offset, 0)) {
			throw new ClassFileException().withCode(100, "");
		}
		if (!NameLayout.setNameOffset(handle, offset,
				this.dataWriter.offsetOf(name.bytes))) {
			throw new ClassFileException().withCode(100, "");
		}
		writer.writeSelf(0);
		writer.allocate(12);
	}

	private void writeIntEntry(InstructionWriter writer, IntEntry entry) {
		writer.align(4);
		BufferHandle handle = writer.getHandle(16);
		int offset = writer.position();
		Symbol o = writer.lookup(entry);
		writer.setHeaderSize(o, 16);
		writer.setStart(o);
		TypeLayout.setNameLength(handle, offset, entry.bytes.length);
		if (!NameLayout.setNameOffset(handle, offset,
				this.dataWriter.offsetOf(entry.bytes))) {
			throw new ClassFileException().withCode(100, "");
		}
		writer.writeSelf(0);
		// Int entries never have a parent, and their value field holds the primitive index.
		TypeLayout.setParent(handle, offset, 0);
		TypeLayout.setValue(handle, offset, entry.value);
		writer.allocate(16);
	}

	public MemberEntry requireTypeEntry(TypeRef key) {
		MemberEntry field = this.typeEntries.get(key);
		if (field != null)
			return field;
		// Thrown whether or not assertions are enabled, so the entry must already exist through
		// getOrAddTypeEntry.
		throw new AssertionError();
	}

	public MemberEntry getOrAddTypeEntry(TypeRef key) {
		MemberEntry field = this.typeEntries.get(key);
		if (field == null) {
			byte[] modifiers;
			NameEntry name;
			if (key.isArray()) {
				ArrayType descriptor = (ArrayType) key;
				int dimensions = descriptor.getDimensions();
				// one '[' per array dimension
				modifiers = new byte[dimensions];
				for (int index = 0; index < dimensions; index++) {
					modifiers[index] = '[';
				}
				// The name of an array entry is the element's own type entry, created and stored
				// first by recursion, or the shared int entry for a primitive element. A
				// two-dimensional array gets the descriptor "[[".
				if (descriptor.hasComponentName()) {
					name = getOrAddTypeEntry(descriptor.getElementType());
				} else {
					name = getIntEntry(descriptor.getPrimitiveType());
				}
			} else {
				// Other keys get a name entry from their converted name and keep their converted
				// descriptor.
				TypeKey descriptor = (TypeKey) key;
				byte[] asciiName = this.codec
						.convert(descriptor.getName());
				name = addNameEntry(asciiName, 0, asciiName.length);
				modifiers = this.codec
						.convert(descriptor.getDescriptor());
			}
			// The descriptor is added to the sink before the entry is stored, so offsetOf can find
			// it when the entry is written.
			byte[] descriptor = this.codec.convert(modifiers);
			this.dataWriter.addData(descriptor);
			field = new MemberEntry(descriptor, name, key);
			this.typeEntries.put(key, field);
		}
		return field;
	}

	public @Nullable NameEntry addNameEntry(byte[] text, int start, int end) {
		// An empty range yields null; splitClassName relies on this so that names without '/' get
		// no parent.
		int count = end - start;
		if (count == 0)
			return null;
		byte[] asciiName = this.codec.encode(text, start, end);

		start = 0;
		end = asciiName.length;
		// The lookup key is the full encoded path, so a repeated path shares one entry even though
		// the entry stores only its last segment.
		NameEntry name = this.nameEntries.get(asciiName);
		if (name != null)
			return name;

		// the parent is the part before the last '/'
		NameEntry parent = null;
		count = end;
		// Recursion builds a chain: "a/b/c" gets parent "a/b", whose parent is "a". A leading
		// slash, as in "/x", gives an empty prefix and thus a null parent. Without any '/' the
		// loop leaves count at -1, so the segment starts at 0 and spans the whole name.
		while (--count >= start) {
			if (asciiName[count] == '/') {
				parent = addNameEntry(asciiName, start, count);
				break;
			}
		}
		byte[] bytes = this.codec
				.encode(asciiName, count + 1, end);
		this.dataWriter.addData(bytes);
		name = new NameEntry(bytes, parent);
		this.nameEntries.put(asciiName, name);

		return name;
	}

	private IntEntry getIntEntry(int index) {
		IntEntry entry = this.intEntries[index];
		if (entry == null) {
			// The stored bytes are the index itself as one encoded byte; an index outside 0..12
			// throws.
			byte[] value = { (byte) index };
			byte[] bytes = this.codec.encode(value, 0, 1);
			entry = new IntEntry(index, bytes);
			this.intEntries[index] = entry;
			this.dataWriter.addData(entry.bytes);
		}
		return entry;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append('[');
		for (Object key : this.typeEntries.keys()) {
			builder.append(key);
			builder.append(',');
		}
		// The trailing comma is dropped only when at least one key was appended.
		if (builder.length() > 1)
			builder.deleteCharAt(builder.length() - 1);
		builder.append(']');
		return builder.toString();
	}

	public DataSink getDataWriter() {
		return this.dataWriter;
	}
}
