/*
 * Writes two parallel tables of member references: one of names and one of keys. registerRefs
 * keeps the refs and adds both strings of each ref to the shared StringTable. writeRefs then emits
 * each table as a header sized by the ReferenceWriter, followed by one 4-byte string reference per
 * ref. The StringTable must have written its strings first, because each reference needs an
 * assigned index.
 */
package com.bravetor.soar.pool;

import org.eclipse.jdt.annotation.Nullable;
import com.is2t.asm.reloc.Symbol;
import com.bravetor.soar.linker.LinkerBase;
import com.bravetor.soar.linker.ReferenceWriter;
import com.bravetor.soar.linker.image.data.BufferView;
import com.bravetor.soar.writer.BufferWriter;
import com.bravetor.soar.model.MemberRef;
import com.bravetor.soar.model.element.DefaultStringValue;
import com.bravetor.soar.model.element.NamedStringValue;
import com.bravetor.soar.util.Writable;

public class MemberRefWriter implements Writable {
	private final LinkerBase context;
	private final StringTable symbols;
	private @Nullable MemberRef[] refs;

	public MemberRefWriter(LinkerBase context, StringTable symbols) {
		this.context = context;
		this.symbols = symbols;
	}

	public void registerRefs(MemberRef[] refs) {
		this.refs = refs;
		for (MemberRef ref : refs) {
			String name = ref.getName();
			// The key's value records the name, and both strings must be present so each table can
			// find an index.
			this.symbols.addEntry(name, new DefaultStringValue());
			this.symbols.addEntry(ref.getKey(), new NamedStringValue(name));
		}
	}

	public void writeRefs(BufferWriter writer, ReferenceWriter refWriter) {
		// The names table comes first, then the keys table, both in refs order, so position i
		// matches in each.
		writeRefTable(writer, refWriter, true);
		writeRefTable(writer, refWriter, false);
	}

	private void writeRefTable(BufferWriter writer, ReferenceWriter refWriter,
			boolean nameTable) {
		Symbol o = nameTable ? writer.getRefNamesSymbol() : writer.getRefKeysSymbol();
		writer.startSection(BufferWriter.REFS_SECTION, 4, o);
		MemberRef[] refs = this.refs;
		assert refs != null;
		int count = refs.length;

		BufferView view = new BufferView(this.context.getPersistentArraySelector());
		// The header size comes from the ReferenceWriter over a view on the persistent-array
		// selector; the 4-byte slots follow it.
		int size = refWriter.write(view, 0, count);
		writer.allocate(size);
		for (MemberRef ref : refs) {
			String name = nameTable ? ref.getName() : ref.getKey();
			this.symbols.writeStringRef(writer, 0, name);
			writer.allocate(4);
		}
		writer.endBlock();
	}
}
