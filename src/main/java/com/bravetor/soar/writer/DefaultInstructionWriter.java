/*
 * Fixes where each reference slot sits within an entry: self at +0, parent or owner at +8, field
 * reference at +12, and class reference at +16. Method references and values go at the given
 * offset unchanged. These positions match the layouts that ConstantPool and ClassSection write.
 */
package com.bravetor.soar.writer;

import com.is2t.asm.reloc.Symbol;
import com.bravetor.soar.linker.LinkerBase;
import com.bravetor.soar.pool.ClassData;
import com.bravetor.soar.pool.MemberEntry;
import com.bravetor.soar.model.MethodDef;
import com.bravetor.soar.model.key.ArrayType;

public class DefaultInstructionWriter extends InstructionWriter {

	public DefaultInstructionWriter(LinkerBase context) {
		super(context);
	}

	@Override
	public void writeSelf(int offset) {
		Symbol o = this.current;
		assert o != null;
		writeRaw(offset, o);
	}

	@Override
	public void writeObject(int offset, Symbol object) {
		writeRaw(offset + 8, object);
	}

	@Override
	public void writeFieldRef(int offset, MemberEntry member) {
		writeRaw(offset + 12, resolveKey(member.key));
	}

	@Override
	public void writeClassRef(int offset, ClassData c) {
		writeRaw(offset + 16, classSymbol(c));
	}

	@Override
	public void writeMethodRef(int offset, MethodDef method) {
		writeRaw(offset, resolveCode(method));
	}

	@Override
	public void writeValue(int offset, Symbol type) {
		writeRaw(offset, type);
	}

	@Override
	public void writeArrayRef(int offset, ArrayType array) {
		// An array is resolved to its member entry and shares the +12 field slot.
		writeFieldRef(offset, resolveArray(array));
	}
}
