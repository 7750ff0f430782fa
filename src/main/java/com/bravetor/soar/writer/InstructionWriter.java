/*
 * Defines an abstract writer that collects relocations for instruction operands. Subclasses
 * implement the abstract write methods for each kind of reference. Each emit method adds the
 * inherited base field to its offset, resolves the type through resolveType, and appends a
 * Relocation tagged with its own integer kind to the inherited instructions list.
 */
package com.bravetor.soar.writer;

import com.is2t.asm.reloc.Relocation;
import com.is2t.asm.reloc.Symbol;
import com.bravetor.soar.linker.LinkerBase;
import com.bravetor.soar.pool.ClassData;
import com.bravetor.soar.pool.MemberEntry;
import com.bravetor.soar.model.MethodDef;
import com.bravetor.soar.model.TypeDef;
import com.bravetor.soar.model.key.ArrayType;

public abstract class InstructionWriter extends com.bravetor.soar.linker.writer.SharedObjectWriter {

	public InstructionWriter(LinkerBase context) {
		super(context);
	}

	public abstract void writeSelf(int offset);

	public abstract void writeObject(int offset, Symbol object);

	public abstract void writeFieldRef(int offset, MemberEntry member);

	public abstract void writeClassRef(int offset, ClassData c);

	public abstract void writeValue(int offset, Symbol type);

	public abstract void writeArrayRef(int offset, ArrayType array);

	public abstract void writeMethodRef(int offset, MethodDef method);

	/**
	 * The parameter named base shadows the inherited field, so this.base is the writer's start and
	 * base is the offset within it; for example, this.base 100 and base 4 place the relocation at
	 * 104.
	 */
	public void emitLoad(int base, TypeDef type) {
		Relocation o = new Relocation(this.base + base, resolveType(type),
				110);
		this.instructions.add(o);
	}

	public void emitStore(int base, TypeDef type) {
		Relocation o = new Relocation(this.base + base, resolveType(type),
				107);
		this.instructions.add(o);
	}

	public void emitPush(int base, TypeDef type) {
		Relocation o = new Relocation(this.base + base, resolveType(type),
				106);
		this.instructions.add(o);
	}

	public void emitInvoke(int base, TypeDef type) {
		Relocation o = new Relocation(this.base + base, resolveType(type),
				112);
		this.instructions.add(o);
	}

	public void emitGet(int base, TypeDef type) {
		Relocation o = new Relocation(this.base + base, resolveType(type),
				108);
		this.instructions.add(o);
	}

	public void emitPut(int base, TypeDef type) {
		Relocation o = new Relocation(this.base + base, resolveType(type),
				109);
		this.instructions.add(o);
	}

	public void emitCall(int base, TypeDef type) {
		Relocation o = new Relocation(this.base + base, resolveType(type),
				105);
		this.instructions.add(o);
	}

	/**
	 * Follows the same pattern as the other emit methods, with only the kind number changing.
	 * Entries accumulate in call order.
	 */
	public void emitNew(int base, TypeDef type) {
		Relocation o = new Relocation(this.base + base, resolveType(type), 111);
		this.instructions.add(o);
	}
}
