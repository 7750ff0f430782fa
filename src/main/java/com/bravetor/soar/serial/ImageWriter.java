package com.bravetor.soar.serial;

import org.eclipse.jdt.annotation.Nullable;
import com.is2t.util.ByteArrays;
import com.bravetor.soar.model.MethodDef;
import com.bravetor.soar.model.key.MethodKey;
import com.bravetor.soar.util.ByteFormatter;
import com.bravetor.soar.util.ByteWriter;
import com.bravetor.soar.loader.format.TypeCodes;
import com.bravetor.soar.loader.encoder.CountWriter;
import com.bravetor.util.ByteKeyMap;
import com.bravetor.util.ItemList;
import com.bravetor.util.Utf8Encoder;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Writes a binary image made of a header (magic, format marker, version and size),
 * a class table and a package table.
 *
 * Format version 4 differs from version 2 only in that offsets are written as
 * 32-bit integers rather than 16-bit.
 */
public abstract class ImageWriter<Type,Symbol,Method extends Object,Field>
{
    /**
     * The header and tables are written into the code buffer, the items into the header
     * buffer. {@link #toBytes()} appends the header buffer to the code buffer.
     */
	protected final ByteWriter codeBuffer;
	protected final ByteWriter headerBuffer;

	/**
     * The buffer where content should be written.
     */
	protected ByteWriter buffer;

    /**
     * All the packages known from the analyzed code.
     */
	private final ByteKeyMap<byte[], NameNode> packages;

    /**
     * All the items to be written.
     */
	private final ItemList<Type> items;

    /**
     * The slots of the names that identify items, by name.
     */
	private final HashMap<byte[], Slot> slotsByName;
	/**
     * The references to symbols, by symbol.
     */
	private final HashMap<Symbol, ForwardRef> forwardRefs;

    /**
     * The offsets that were not resolved when written. The keys are the buffers and
     * positions where they were written; {@link #toBytes()} writes them again once resolved.
     */
	private final HashMap<PatchKey, Offset> patches;

    /** Format version: 2 for 16-bit offsets, 4 for 32-bit offsets. */
	private final int formatVersion;

	/**
	 * The number of method table entries for each depth.
	 */
	private static int slotsPerDepth = 8;

	protected static int defaultWidth = 4;

	/**
	 * The byte width of one method table entry, which matches the ints written as -1.
	 */
	protected static int slotWidth = defaultWidth;

    /**
     * Position where the package table starts. Package offsets are relative to that
     * position. This position is recorded in {@link #writePackages()}.
     */
	private int hierarchyStart;

    /**
     * Position where the class table starts. Offsets of names and symbols are relative
     * to that position. This position is recorded in {@link #writeClasses()}.
     */
	private int nameTableStart;

	/** Position of the reserved int that receives the size of the image. */
	private int constantsEnd;

	/** The flag indicating public visibility. */
	private static final byte FLAG_PUBLIC = 1;

	/** The flag indicating static-ness. */
	private static final byte FLAG_STATIC = 2;

	/** The flag indicating finality or leafy-ness. */
	private static final byte FLAG_FINAL = 4;
	public interface WriterFactory
	{
		ImageWriter<?,?,?,?> createWriter(int formatVersion);
	}

	/**
	 * The entry of a name in the class table, with the position and length of the data
	 * of its item in the header buffer.
	 */
	public static class Slot extends Offset
	{
		public int nameOffset;
		public int length;

		/**
		 * nameOffset stays -1 and length stays 0 until writeItems writes the item of this name.
		 */
		public Slot()
		{
			nameOffset = -1;
			length = 0;
		}
	}

    /** The offset of the entry of a symbol. */
	private static class ForwardRef extends Offset
	{
		// Nothing else
	}

	/**
	 * Buffers compare by identity, so equal indexes in the code buffer and the header buffer are
	 * separate keys.
	 */
	private static class PatchKey
	{
		public final ByteWriter buffer;
		public final int index;

		public PatchKey(ByteWriter buffer, int index)
		{
			this.buffer = buffer;
			this.index = index;
		}

		@Override
		public boolean equals(final @Nullable Object obj)
		{
			assert obj != null;
			final PatchKey other;
			try
			{
				other = (PatchKey) obj; // Yes, this is intended...
			}
			catch (ClassCastException ignored)
			{
				return false;
			}
			return (buffer == other.buffer) && (index == other.index);
		}

		@Override
		public int hashCode()
		{
			return buffer.hashCode() + index;
		}
	}

	private static class NameNode extends Offset
	{
		public byte[] segment;
		public @Nullable NameNode parent;

		public NameNode(byte[] segment, @Nullable NameNode parent)
		{
			this.segment = segment;
			this.parent = parent;
		}
	}

	/**
	 * Its position is 0, so an absent superclass or parent is written as offset 0.
	 */
	private static class NullRef extends Offset
	{
		public static NullRef INSTANCE = new NullRef();

		private NullRef()
		{
			setPosition(0);
		}
	}

	/** Thrown when an offset does not fit in 16 bits. */
	private static class OverflowException extends RuntimeException
	{
		// Nothing else
	}

	private static class SortedItem<Item>
	{
		private final Item item;
		private final String sortKey;

		public SortedItem(Item item, String sortKey)
		{
			this.item = item;
			this.sortKey = sortKey;
		}
	}

	private static class SortedName
	{
		private final byte[] nameBytes;
		private final String sortKey;

		public SortedName(byte[] nameBytes, String sortKey)
		{
			this.nameBytes = nameBytes;
			this.sortKey = sortKey;
		}
	}

	/** A position that is set once; -1 while unresolved. */
	private abstract static class Offset
	{
		private static final int UNRESOLVED = -1;
		private int position = UNRESOLVED;

		public Offset()
		{
		}

		public boolean isResolved()
		{
			return position != UNRESOLVED;
		}

		public int getPosition()
		{
			assert isResolved();
			return position;
		}

		public void setPosition(int position)
		{
			assert !isResolved();
			assert position >= 0;
			this.position = position;
		}
	}

	public ImageWriter(final boolean bigEndian, final int formatVersion)
	{
		this.codeBuffer = new ByteWriter(1000, bigEndian);
		this.headerBuffer = new ByteWriter(1000, bigEndian);
		this.buffer = codeBuffer;
		this.packages = new ByteKeyMap<>();
		this.items = new ItemList<>();
		this.slotsByName = new HashMap<>();
		this.forwardRefs = new HashMap<>();
		this.patches = new HashMap<>();
		this.formatVersion = formatVersion;
	}

	//
	// Utility
	//

	protected byte[] toBytes()
	{
		// The order matters. Items go into the header buffer first, so each slot gets its data
		// position and length before the name table writes them. The header comes next and
		// resolves the name, symbol and package offsets. Patches run last, once every offset is
		// resolved.
		initialize();
		this.buffer = headerBuffer;
		writeItemTable();
		this.buffer = codeBuffer;
		writeHeader();

		// Write each patch
		for (final PatchKey key : patches.keySet())
		{
			final Offset offset = patches.get(key);
			assert offset.isResolved();
			final ByteWriter offsetBuffer = key.buffer;
			final int oldPosition = offsetBuffer.position();
			offsetBuffer.seek(key.index);
			writePatch(offsetBuffer, offset);
			offsetBuffer.seek(oldPosition);
		}
		codeBuffer.writeBytes(headerBuffer.toBytes());
		return codeBuffer.toBytes();
	}

	protected void writeItemTable()
	{
		writeItems();
	}

	/**
	 * Array descriptors map to one ForwardRef per symbol. A non-leaf symbol also gets a slot for
	 * its item's name, because writeClass expects that slot to exist and be resolved.
	 */
	protected Offset resolve(final byte[] name)
	{
		// Names of symbols get a forward reference
		if (TypeCodes.isArrayDescriptor(name)) {
			// Find the existing or new ForwardRef and return it
			final Symbol symbol = resolveItem(name);
			ForwardRef ref = forwardRefs.get(symbol);
			if (ref == null) {
				ref = new ForwardRef();
				forwardRefs.put(symbol, ref);
			}
			// Non-leaf symbols also need a slot for the name of their item
			if (!isLeaf(symbol)) {
				final Type item = getItem(symbol);
				lookupSlot(getNameBytes(item));
			}
			return ref;
		}

		// Otherwise, find the slot
		assert ByteArrays.indexOf(name, (byte) ';') == -1;
		return lookupSlot(name);
	}

	/**
	 * Byte arrays hash and compare by identity, so a lookup finds a slot only when it is given the
	 * same array instance that registered it.
	 */
	private Slot lookupSlot(final byte[] name)
	{
		// Create the slot if it does not exist yet
		Slot slot = slotsByName.get(name);
		if (slot == null)
			return createSlot(name);
		else
			return slot;
	}

	protected Slot createSlot(final byte[] name)
	{
		// Register a new unresolved slot for that name
		assert slotsByName.get(name) == null;
		Slot slot = new Slot();
		slotsByName.put(name, slot);
		return slot;
	}

	/**
	 * Adds the given item to the items to write and resolves its name. Items referenced
	 * by the given item are not added.
	 * <p>
	 * Returns false if the item was already added.
	 */
	protected boolean addItem(final Type item)
	{
		if (items.add(item)) {
			final byte[] itemKey = getNameBytes(item);
			resolve(itemKey);
			return true;
		}
		else
			return false;
	}

	private void writeHeader()
	{
		writeMagicAndVersion();
		writeClasses();
		writePackages();
		// Write the size at the reserved position
		buffer.writeIntAt(this.size(), this.constantsEnd);
	}

	/** Returns the current size of the binary output. */
	protected int size()
	{
		return codeBuffer.position();
	}

	//
	// Header
	//

	protected void writeMagicAndVersion()
	{
		// Write the magic number
		buffer.writeInt(0x0DD08CBB);
		// Write the format marker of the buffer
		this.writeInt(buffer.format.getMarker());
		// Write the version
		buffer.writeByte((byte) this.formatVersion);
		// Reserve the int that receives the size
		this.constantsEnd = buffer.reserveInt();
	}

    //
    // Package Table
    //

    private void writePackages()
    {
        // Save the start of the hierarchy to write correctly package offsets later
    	this.hierarchyStart = buffer.position();
        // All the packages must have been added at this point
        for (final NameNode pkg : packages.values())
            writePackage(pkg);
    }

	private void writePackage(final NameNode pkg)
	{
		// Write the sub-package structure as a linked list
		// Start by storing the current offset into the node
		pkg.setPosition(buffer.position() - this.hierarchyStart);
		// Write the name of the sub-package
		writeBytes(pkg.segment);
		// Write the offset of the parent package
		final Offset parentRef = pkg.parent != null ? pkg.parent : NullRef.INSTANCE;
		writeOffsetRef(parentRef);
	}

	/** Returns the package node of the name of the given item. */
	private NameNode getPackageNode(final Type item)
	{
		return findPackage(getNameBytes(item));
	}

	/**
	 * Returns the package node of the given name, which contains no '.', ';' or '['.
	 */
	private NameNode findPackage(final byte[] name)
	{
		assert ByteArrays.indexOf(name, (byte) '.') == -1;
		assert ByteArrays.indexOf(name, (byte) ';') == -1;
		assert ByteArrays.indexOf(name, (byte) '[') == -1;

		return internPackage(name, 0, name.length);
	}

    /**
     * Returns the node of the given range of the name, creating it and its parent nodes
     * if needed. Segments are separated by '/', as in {@code "java/foo/bar/Foo"}; the
     * returned node holds the last segment.
     */
    private NameNode internPackage(final byte[] name, final int start, final int end)
    {
		final Utf8Encoder encoder = getEncoder();
		assert end - start > 0;
		assert ByteArrays.indexOf(name, (byte) '.') == -1;
		assert ByteArrays.indexOf(name, (byte) '[') == -1;
		assert ByteArrays.indexOf(name, (byte) ';') == -1;

        final byte[] key = encoder.encode(name, start, end);
        final int keyStart = 0;
        final int keyEnd = key.length;

        // Check if the package has already been created
        NameNode pkg = packages.get(key);
        if (pkg != null)
            return pkg;

        // Find the last package separator
        NameNode parent = null;
        int index = keyEnd;
        while (--index >= keyStart)
        {
            // Parent package found
            if (key[index] == '/')
            {
                parent = internPackage(key, keyStart, index);
                break;
            }
        }

        // Create the current NameNode
        final byte[] segment = encoder.encode(key, index + 1, keyEnd);
        pkg = new NameNode(segment, parent);
        packages.put(key, pkg);
        return pkg;
    }

	//
	// Class Table
	//

	private void writeClasses()
	{
		// Save the start of the class table
		this.nameTableStart = buffer.position();
		// Build the tables
		writeNames();
		writeClassSection();
	}

	private void writeClassSection()
	{
		writeMethodTable();
		writeSortedClasses();
	}

	/**
	 * Writes the non-leaf symbols, sorted by the name segment of their item.
	 */
	private void writeSortedClasses()
	{

		final ArrayList<SortedItem<Symbol>> sortedItems = new ArrayList<>();
		for (final Symbol symbol : forwardRefs.keySet())
		{
			if ( ! isLeaf(symbol))
			{
				final Type item = getItem(symbol);
				final NameNode pack = getPackageNode(item);
				final String packStr = ByteFormatter.format(pack.segment);
				sortedItems.add(new SortedItem<>(symbol, packStr));
			}
		}

		Collections.sort(sortedItems, new Comparator<SortedItem<Symbol>>()
		{
			@Override
			public int compare(final @Nullable SortedItem<Symbol> s1, final @Nullable SortedItem<Symbol> s2)
			{
				assert s1 != null && s2 != null;
				return s1.sortKey.compareTo(s2.sortKey);
			}
		});

		// Write classes sorted according to name
		buffer.writeChar((char) sortedItems.size());
		for (SortedItem<Symbol> item : sortedItems)
		{
			writeClass(item.item);
		}
	}

	/**
	 * An entry is the symbol's own position, then a depth byte, then a reference to its item's
	 * name slot.
	 */
	private void writeClass(final Symbol symbol)
	{
		// Resolve the offset of the symbol
		writeOffset(this.forwardRefs.get(symbol));
		// Write the depth of the symbol
		final int depth = this.getDepth(symbol);
		buffer.writeByte((byte) depth);
		final Type item = this.getItem(symbol);
		// Name Offset
		final byte[] itemName = getNameBytes(item);
		final Slot slot = this.slotsByName.get(itemName);
		assert slot != null && slot.isResolved();
		writeOffsetRef(slot);
		endClass(symbol);
	}

	/**
	 * The table holds maxDepth * slotsPerDepth ints, each set to -1. A leaf's forward reference
	 * points at its entry. For example, depth 2 and kind 5 give index 8 * (2 - 1) + (5 - 4) = 9,
	 * so the entry is at byte mtabStart + 9 * 4 = mtabStart + 36. The index stays inside the table
	 * only for depth of at least 1 and kind from 4 to 11.
	 */
	private void writeMethodTable()
	{
		// Calculate the maximum depth, which gives the size of the table
		int maxDepth = 0;
		for (final Symbol symbol : forwardRefs.keySet())
			if (isLeaf(symbol))
				maxDepth = Math.max(getDepth(symbol), maxDepth);
		buffer.writeByte((byte) maxDepth);

		// Fill the table with -1
		int mtabStart = buffer.position();
		int mtabLen = maxDepth * slotsPerDepth;
		for (int i = 0; i < mtabLen; i++)
			writeInt(-1);

		// Write leaves of the hierarchy
		final int lastLength = buffer.position();
		for (final Symbol symbol : forwardRefs.keySet())
		{
			if (isLeaf(symbol))
			{
				final int depth = getDepth(symbol);
				final byte kind = getKind(symbol);
				final int methodIndex = slotsPerDepth * (depth - 1) + (kind - 4);
				final int slaveIndexOffset = mtabStart + (methodIndex * slotWidth);
				// writeOffset only records this position; it writes no bytes, so the -1 already
				// stored there remains.
				buffer.seek(slaveIndexOffset);
				writeOffset(this.forwardRefs.get(symbol));
				endClass(symbol);
			}
		}
		// Skips past the whole table, since the seeks above can leave the position anywhere inside
		// it.
		buffer.seek(lastLength);
	}

	/**
	 * Each entry is the item's data position and length in the header buffer, as two ints,
	 * followed by a reference to its package node. Package offsets are resolved only in
	 * writePackages, so these references are filled in by patches.
	 */
	private void writeNames()
	{
		final List<SortedName> sortedNames = new ArrayList<>();
		for (final byte[] nameBytes : slotsByName.keySet())
		{
			final NameNode pack = findPackage(nameBytes);
			final String packStr = ByteFormatter.format(pack.segment);
			sortedNames.add(new SortedName(nameBytes, packStr));
		}

		Collections.sort(sortedNames, new Comparator<SortedName>()
		{
			@Override
			public int compare(final @Nullable SortedName s1, final @Nullable SortedName s2)
			{
				assert s1 != null && s2 != null;
				return s1.sortKey.compareTo(s2.sortKey);
			}
		});

		buffer.writeChar((char) sortedNames.size());
		for (final SortedName sortedName : sortedNames)
		{
			final byte[] nameBytes = sortedName.nameBytes;
			writeOffset(slotsByName.get(nameBytes));
			writeNameRef(nameBytes);
		}
	}

	/**
	 * Records the current position, relative to the class table start, as the target of the given
	 * offset. Nothing is written. The offset must still be unresolved.
	 */
	private void writeOffset(final Offset offset)
	{
		int pos = buffer.position() - this.nameTableStart;
		if (this.formatVersion == 2 && pos > 0xFFFF) throw new OverflowException();
		offset.setPosition(pos);
	}

	private void writeNameRef(final byte[] nameBytes)
	{
		// Write the position and length of the item data, then the reference to the name
		final Slot slot = slotsByName.get(nameBytes);
		buffer.writeInt(slot.nameOffset);
		buffer.writeInt(slot.length);
		writeName(nameBytes);
	}

	public void writeName(final byte[] name)
	{
		final NameNode pkg = findPackage(name);
		final Offset pkgRef = pkg;
		writeOffsetRef(pkgRef);
	}

	//
	// Items
	//

	private void writeItems()
	{
		final ItemList<?> itemList = this.items;
		for (int index = 0; index < itemList.size(); index++)
		{
			final Type item = (Type) itemList.get(index);
			assert item != null;
			final Slot slot = this.slotOf(item);
			slot.nameOffset = buffer.position();
			this.writeItem(item);
			slot.length = buffer.position() - slot.nameOffset;
		}
	}

	protected abstract void writeItemPrologue(final Type item);

	/**
	 * The layout is: prologue; flags byte; 16-bit modifiers; superclass reference, or the null
	 * reference when there is none; interfaces; instance fields without prologue; static fields
	 * with prologue; constructors with parameters and defaults; methods with their header only;
	 * annotation bytes.
	 */
	protected void writeItem(final Type item)
	{
		assert buffer == headerBuffer;
		this.writeItemPrologue(item);

		// Write item flags
		byte flag = 0;
		if (isPublic(item))
			flag |= FLAG_PUBLIC;
		if (isStatic(item))
			flag |= FLAG_STATIC;
		if (isFinal(item))
			flag |= FLAG_FINAL;
		buffer.writeByte(flag);

		// Write the modifiers
		writeChar(getModifiers(item));

		// Write the superclass reference
		final Type superItem = getSuperclass(item);
		if (superItem != null)
			writeType(superItem);
		else
			writeOffsetRef(NullRef.INSTANCE);

		// Write the interfaces
		final int interfaceCount = getInterfaceCount(item);
		CountWriter.write(buffer, interfaceCount);
		for (int index = 0; index < interfaceCount; index++)
			this.writeType(getInterface(item, index));

		// Write instance field
		final List<Field> instanceFields = getFields(item);
		final int instanceFieldCount = instanceFields.size();
		CountWriter.write(buffer, instanceFieldCount);
		for (final Field field : instanceFields)
			writeFieldEntry(field);

		// Write static field
		final List<Field> staticFields = getStaticFields(item);
		final int staticFieldCount = staticFields.size();
		CountWriter.write(buffer, staticFieldCount);
		for (final Field field : staticFields)
			this.writeField(field);

		// Write constructor and method section
		final List<Method> constructors = getConstructors(item);
		this.writeMethods(constructors);
		final List<Method> methods = getMethods(item);
		this.writeMethodEntries(methods);

		// Write annotations
		writeOptionalBytes(getAnnotation(item));
	}

	protected void writeMethodEntries(final List<Method> methods)
	{
		final int methodCount = methods.size();
		CountWriter.write(buffer, methodCount);
		for (final Method method : methods)
			this.writeMethodEntry(method);
	}

	protected void writeMethods(final List<Method> methods)
	{
		final int methodCount = methods.size();
		CountWriter.write(buffer, methodCount);
		for (final Method method : methods)
			this.writeMethod(method);
	}

	/**
	 * Tests bit 8 (0x0008) of the method flags.
	 */
	protected boolean isStaticMethod(final Method method)
	{
		return (getMethodFlags(method) & 8) != 0;
	}

	private Slot slotOf(final Type item)
	{
		final byte[] key = getNameBytes(item);
		return this.slotsByName.get(key);
	}

	protected abstract void writeFieldPrologue(final Field field);

	/** Writes a field with its prologue. */
	private void writeField(final Field field)
	{
		this.writeFieldPrologue(field);
		this.writeFieldData(field);
	}

	/** Writes a field without prologue. */
	private void writeFieldEntry(final Field field)
	{
		this.writeFieldData(field);
	}

	/** Write the content of the field. This is the common part of write field and write field entry. */
	private void writeFieldData(final Field field)
	{
		final byte[] name = getFieldName(field);
		final byte[] descriptor = getFieldDescriptor(field);
		this.writeNameAndType(name, descriptor);

		final int nameIndex = getFieldIndex(field);
		this.writeChar(nameIndex);
	}

	protected void writeNameAndType(final byte[] name, final byte[] descriptor)
	{
		this.writeName(name);
		this.writeDescriptor(descriptor);
	}

	/**
	 * The argument count is not known until the parameters have been walked, so a byte is reserved
	 * and patched afterwards. For example, "(I[JLjava/lang/String;)V" gives 3 arguments, followed
	 * by the return type V.
	 */
	private void writeDescriptor(final byte[] descriptor)
	{
		if (descriptor[0] == '(')
		{
			int argumentCountOffset = buffer.reserveByte();
			int argumentCount = 0;
			int begin = 0;
			int end = ByteArrays.indexOf(descriptor, (byte) ')');
			for (int i = begin + 1; i != end; argumentCount++)
				i = writeTypeAt(descriptor, i);

            // Fill in the argument count, then write the return type
			buffer.patchByte((byte) argumentCount, argumentCountOffset);
			writeTypeAt(descriptor, end + 1);
		}
		else
		{
			// Single type
			writeTypeAt(descriptor, 0);
		}
	}

	/**
	 * Returns the index just after the type. "Ljava/lang/String;" references "java/lang/String"
	 * and returns 18. "[[I" references "[[I" and returns 3. For an array of references, the
	 * encoded range includes the closing ';'.
	 */
	private int writeTypeAt(final byte[] descriptor, final int index)
	{
		byte chr = TypeCodes.of(descriptor, index);
		buffer.writeByte(chr);
		int end;
		if (chr == TypeCodes.REFERENCE) // Reference type
		{
			int begin;
			if (descriptor[index] == 'L')
			{
				// Regular class type
				begin = index + 1;
				end = ByteArrays.indexOfFrom(descriptor, begin, (byte) ';');
			}
			else
			{
				// Array type: the reference covers the brackets and the element type
				begin = index;
				assert descriptor[begin] == '[';
				int bound;
				for (bound = begin; descriptor[bound] == '['; bound++)
					continue;
				if (TypeCodes.of(descriptor, bound) == TypeCodes.REFERENCE)
					end = 1 + ByteArrays.indexOfFrom(descriptor, begin, (byte) ';');
				else
					end = bound + 1;
			}
			assert end > begin;
			final byte[] type = this.getEncoder().encode(descriptor, begin, end);
			writeRef(type);
			if ((end < descriptor.length) && (descriptor[end] == ';'))
				end++;
		}
		else
		{
			// Single character type
			end = index + 1;
		}
		return end;
	}

	/** Writes the method header only. */
	protected void writeMethodEntry(final Method method)
	{
		this.writeMethodHeader(method);
	}

	/** Writes the method header, parameters and default value. */
	protected void writeMethod(final Method method)
	{
		this.writeMethodHeader(method);
		this.writeParameters(method);
		this.writeDefaultValue(method);
	}

	/**
	 * A presence byte, then a kind byte. Only kind 1 is followed by a reference.
	 */
	private void writeDefaultValue(final Method method)
	{
		final boolean has = hasDefault(method);
		buffer.writeByte(has ? (byte) 1 : (byte) 0);
		if (has)
		{
			byte defaultKind = (byte) getDefaultKind(method);
			buffer.writeByte(defaultKind);
			if (defaultKind == 1)
			{
				writeRef(getDefaultBytes(method));
			}
		}
	}

	private void writeParameters(final Method method)
	{
		final Method[] paras = getOverridingMethods(method);
		CountWriter.write(buffer, paras.length);
		for (final Method para : paras)
		{
			writeType(getOwner(para));
		}
	}

	/** Writes the prologue, name, type, flags and code of the method. */
	protected void writeMethodHeader(final Method method)
	{
		this.writeMethodPrologue(method);

		// Write name and type
		final byte[] name = getMethodName(method);
		final byte[] descriptor = getMethodDescriptor(method);
		this.writeNameAndType(name, descriptor);

		// Writes modifiers.
		this.writeChar(getMethodFlags(method));

		writeCode(method);
	}

	private void writeCode(final Method method) throws AssertionError
	{
		final MethodDef.SuperLookup codeInfo = getCodeKind(method);
		final MethodDef.SuperLookup.Kind codeKind = codeInfo.getKind();
		// Write the code type
		buffer.writeByte((byte) codeKind.ordinal());
		// Write the code content
		switch (codeKind)
		{
		// No code
		case NONE:
		case EMPTY:
			break;
			// Call
		case DIRECT_SUBCALL_NO_ARGS:
		{
			final MethodDef.DirectSubcall call = (MethodDef.DirectSubcall) codeInfo;
			buffer.writeByte((byte) call.getCallType());
			// Write the call target
			final MethodKey signature = call.getTarget();
			this.writeSignature(signature);
			break;
		}
		default:
			throw new AssertionError();
		}
	}

	private void writeSignature(final MethodKey signature)
	{
		final byte[] key = signature.getOwner().getName();
		this.writeRef(key);
		// Write method name and Type
		final byte[] name = signature.getName();
		final byte[] descriptor = signature.getDescriptor();
		this.writeNameAndType(name, descriptor);
	}

	/**
     * Writes a 16-bit char.
     */
	private void writeChar(final int nameIndex)
	{
		assert (nameIndex & 0xFFFF) == nameIndex;
		buffer.writeChar((char) nameIndex);
	}

	/** Writes a reference to the given item. */
	public void writeType(final Type item)
	{
		final byte[] nameBytes = getNameBytes(item);
		writeRef(nameBytes);
	}

	/** Writes a reference to the string of the given symbol. */
	public void writeString(final Symbol symbol)
	{
		final String str = symbol.toString();
		final byte[] strBytes = str.getBytes();
		writeRef(strBytes);
	}

	/** Resolve the argument des and write its offset. If the offset is not resolved yet,
     * a patch is recorded.
     */
	private void writeRef(final byte[] des)
	{
		assert buffer == headerBuffer;
		final Offset res = resolve(des);
		assert res != null;
		writeOffsetRef(res);
	}

	/**
	 * Writes the given offset to the current buffer.
	 */
	private void writeOffsetRef(final Offset offset)
	{
		writePatch(buffer, offset);
	}

	/**
	 * An unresolved offset is written as a 0 placeholder and its buffer and position are recorded.
	 * The assert requires each location to be recorded only once. In version 2, a value above
	 * 0xFFFF throws OverflowException, which build turns into a retry with version 4.
	 */
	private void writePatch(final ByteWriter offsetBuffer, final Offset offset)
	{
		final int index = offsetBuffer.position();
		// If the offset is not resolved yet, record a patch for this location
		final int pos;
		if (offset.isResolved())
			pos = offset.getPosition();
		else
		{
			pos = 0;
			final PatchKey key = new PatchKey(offsetBuffer, index);
			final Offset old = patches.put(key, offset);
			assert old == null;
		}
		// Version 2 writes 16-bit offsets, version 4 writes 32-bit offsets
		if (this.formatVersion == 2)
		{
			if (pos > 0xFFFF)
				throw new OverflowException();
			offsetBuffer.writeChar((char) pos);
		}
		else
		{
			assert this.formatVersion == 4;
			offsetBuffer.writeInt(pos);
		}
	}

	/** Writes a 32-bit integer value. */
	protected void writeInt(final int value)
	{
		buffer.writeInt(value);
	}

	/** Write a byte sequence containing 0 or 1 depending on the value value. */
	protected void writeBoolean(final boolean value)
	{
		buffer.writeByte(value ? (byte) 1 : (byte) 0);
	}

	/** Writes the bytes, or a zero count if there are none. */
	protected void writeOptionalBytes(final @Nullable byte[] bufferIn)
	{
		if (bufferIn == null)
			CountWriter.write(buffer, 0);
		else
			writeBytes(bufferIn);
	}

	/** Writes a string encoded in UTF-8. */
	protected void writeUtf8(final String str)
	{
		byte[] bufferIn;
		try
		{
			bufferIn = str.getBytes("UTF-8");
		}
		catch (final UnsupportedEncodingException e)
		{
			throw new AssertionError(e);
		}
		writeBytes(bufferIn);
	}

	/** Writes a byte array prefixed by its length.
     */
	public void writeBytes(final byte[] bytes)
	{
		CountWriter.write(buffer, bytes.length);
		buffer.writeBytes(bytes);
	}

	/** Writes an int at the given position, which must be aligned.
     */
	protected void writeIntAt(final int value, final int pos)
	{
		assert buffer.format.misalignment(pos) == 0;
		buffer.writeIntAt(value, pos);
	}

	protected byte[] encodeName(final String name)
	{
		return getEncoder().encodeChars(name.toCharArray());
	}

	protected byte[] encodeBytes(final byte[] bytes)
	{
		return this.getEncoder().encode(bytes, 0, bytes.length);
	}

	protected abstract void writeMethodPrologue(final Method method);

	protected abstract boolean isPublic(final Type item);

	protected abstract int getModifiers(final Type item);

	protected abstract int getFieldIndex(final Field field);

	protected abstract byte[] getFieldName(final Field field);

	protected abstract byte[] getFieldDescriptor(final Field field);

	protected abstract int getMethodFlags(final Method method);

	protected abstract byte[] getMethodName(final Method method);

	protected abstract byte[] getMethodDescriptor(final Method method);

	protected abstract MethodDef.SuperLookup getCodeKind(final Method method);

	protected abstract void initialize();

	protected abstract Method[] getOverridingMethods(final Method method);

	protected abstract boolean isStatic(final Type item);

	protected abstract boolean isFinal(final Type item);

	@Nullable
	protected abstract byte[] getAnnotation(final Type item);

	protected abstract Type getFieldOwner(final Field field);

	protected abstract Type getOwner(final Method method);

	protected abstract byte[] getDefaultBytes(final Method method);

	protected abstract int getDefaultKind(final Method method);

	protected abstract boolean hasDefault(final Method method);

	@Nullable
	protected abstract Type getSuperclass(final Type item);

	protected abstract int getInterfaceCount(final Type item);

	protected abstract Type getInterface(final Type item, final int index);

	protected abstract List<Field> getFields(final Type item);

	protected abstract List<Field> getStaticFields(final Type item);

	protected abstract List<Method> getConstructors(final Type item);

	protected abstract List<Method> getMethods(final Type item);

	protected abstract void endClass(final Symbol symbol);

	protected abstract byte[] getNameBytes(final Type item);

	/**
	 * Returns the symbol of the given name.
	 */
	protected abstract Symbol resolveItem(final byte[] des);

	protected abstract int getDepth(final Symbol symbol);

	protected abstract boolean isLeaf(final Symbol symbol);

	protected abstract byte getKind(final Symbol symbol);

	/** Returns the item itself from the symbol symbol. */
	protected abstract Type getItem(final Symbol symbol);

	/** Retrieves the encoder for item names. */
	protected abstract Utf8Encoder getEncoder();

	/**
	 * A new writer is created for each attempt because every Offset can be set only once and the
	 * buffers already hold partial output. Version 4 never throws OverflowException, so an
	 * overflow on the second attempt ends in an AssertionError.
	 */
	public static byte[] build(final WriterFactory writerFactory)
	{
		// Attempt to write with 16-bit offsets. If an offset overflows,
        // restart with 32-bit offsets.
		final ImageWriter<?,?,?,?> writer = writerFactory.createWriter(2);
		try
		{
			return writer.toBytes();
		}
		catch (OverflowException e)
		{
			// Retry below with 32-bit offsets
		}

		try
		{
			final ImageWriter<?,?,?,?> realWriter = writerFactory.createWriter(4);
			return realWriter.toBytes();
		}
		catch (OverflowException e)
		{
			throw new AssertionError(e);
		}
	}
}
