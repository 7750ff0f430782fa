/*
 * Builds the classes section and the raw class blocks from class definitions. addClasses splits
 * each class path into a parent name entry in the shared ConstantPool and an encoded last segment
 * placed in the pool's data writer, and keeps the class bytes keyed by definition.
 * writeClassSection emits one 20-byte header per class, and writeClasses emits each class's bytes
 * as its own block. Classes must therefore be added before either write.
 */
package com.bravetor.soar.pool;

import com.is2t.asm.reloc.Symbol;
import com.bravetor.soar.linker.ClassFileException;
import com.bravetor.soar.linker.LinkerBase;
import com.bravetor.soar.writer.BufferWriter;
import com.bravetor.soar.writer.InstructionWriter;
import com.bravetor.soar.loader.encoder.BufferHandle;
import com.bravetor.soar.model.ClassDefinition;
import com.bravetor.util.ByteKeyMap;
import ist.microjvm.layout.ClassLayout;
import ist.microjvm.layout.NameLayout;

public class ClassSection {
	public final LinkerBase context;
	private final ConstantPool pool;
	private final ByteKeyMap<ClassDefinition, ClassData> classes;

	public ClassSection(LinkerBase context, ConstantPool pool) {
		this.context = context;
		this.pool = pool;
		this.classes = new ByteKeyMap<ClassDefinition, ClassData>();
	}

	public void addClasses(ClassDefinition[] classes) {
		for (ClassDefinition cl : classes)
			addClass(cl);
	}

	private void addClass(ClassDefinition cl) {
		// The name is split, and its bytes are added to the data writer, before the content check,
		// so a class skipped for null content still leaves its name entries in the pool.
		ClassName name = splitClassName(cl.getPath());
		byte[] bytes = cl.getCode().content;
		if (bytes == null) {
			this.context.getReports().report(new ClassFileException().withMessage(cl.getCode().name.getName()));
			return;
		}
		ClassData c = new ClassData(bytes, name);
		this.classes.put(cl, c);
	}

	public void writeClasses(BufferWriter writer) {
		for (ClassDefinition cl : this.classes.keys()) {
			ClassData c = this.classes.get(cl);
			assert c != null;
			writer.writeClassEntry(writer.classOffset(c), cl.getName(),
					writer.classSymbol(c));
			writer.writeBytes(c.getBytes());
			writer.endBlock();
		}
	}

	public void writeClassSection(InstructionWriter generator) {
		generator.startSection(BufferWriter.CLASSES_SECTION, 4,
				generator.getClassesStart());
		for (ClassDefinition cl : this.classes.keys()) {
			ClassData c = this.classes.get(cl);
			assert c != null;
			writeClass(generator, c.getName(), c);
		}
		generator.writeLength(generator.getClassesEnd());
	}

	private ClassName splitClassName(byte[] className) {
		assert className.length <= 0 || className[0] != '/';
		// Scans backward for the last '/'. For "a/b/C" the loop stops at 3, the parent becomes
		// "a/b" and the segment is "C". For "C" the offset ends at 0, the empty range gives a null
		// parent, and the whole name is kept.
		int offset = className.length;
		while (offset > 0) {
			offset--;
			if (className[offset] == '/')
				break;
		}
		NameEntry parent = this.pool.addNameEntry(className, 0, offset);
		// The offset moves past the slash only when one was found, so a name without '/' keeps its
		// first byte.
		if (className[offset] == '/') {
			offset++;
		}
		byte[] bytes = this.context.getEncoder().encode(className, offset,
				className.length);
		this.pool.getDataWriter().addData(bytes);
		return new ClassName(bytes, parent, className);
	}

	private void writeClass(InstructionWriter writer, ClassName name,
			ClassData c) {
		int size = 20;
		BufferHandle handle = writer.getHandle(size);
		int offset = writer.position();
		Symbol o = writer.beginEntry(name);
		writer.setHeaderSize(o, size);
		writer.setStart(o);
		writer.endEntry(o);
		ClassLayout.setNameLength(handle, offset, name.bytes.length);
		// The name offset is where the encoded segment sits in the pool's data writer; a false
		// return from the layout aborts with code 100.
		if (!NameLayout.setNameOffset(handle, offset,
				this.pool.getDataWriter().offsetOf(name.bytes))) {
			throw new ClassFileException().withCode(100, "");
		}
		// The self reference goes at +0, a link to the parent name's symbol at +8 only for nested
		// names, and the class bytes symbol at +16.
		writer.writeSelf(0);
		if (name.parent != null) {
			writer.writeObject(0, writer.lookup(name.parent));
		}
		if (!NameLayout.setParent(handle, offset, 0)) {
			throw new ClassFileException().withCode(100, "");
		}
		ClassLayout.setCodeLength(handle, offset, c.getLength());

		ClassLayout.setFlags(handle, offset, 0);
		writer.writeClassRef(0, c);
		writer.allocate(size);
	}
}
