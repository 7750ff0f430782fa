package com.bravetor.soar.linker;

import com.bravetor.util.MemoryAreas;
import com.bravetor.util.ExecutionContext;
import com.bravetor.util.IndexedMap;
import com.bravetor.soar.linker.selector.tree.Selector;
import com.bravetor.soar.graph.SoarMapWriter;
import com.bravetor.soar.linker.pool.Worklist;
import com.bravetor.soar.linker.pool.WorkOrder;
import com.bravetor.soar.model.key.FieldKey;
import com.bravetor.soar.model.key.TypeRef;
import com.bravetor.soar.model.key.TypeKey;
import com.bravetor.soar.model.MethodDef;
import com.bravetor.soar.model.Program;
import com.bravetor.soar.model.StaticInvokeInstruction;
import com.bravetor.soar.model.Instruction;
import com.bravetor.soar.model.ClassFileReference;
import com.bravetor.soar.model.StaticFieldDef;
import com.bravetor.soar.model.ClassIdReference;
import com.bravetor.soar.model.ArrayInstruction;
import com.bravetor.soar.model.FieldDef;
import com.bravetor.soar.support.LinkerConfig;
import com.bravetor.soar.support.Namer;
import com.bravetor.soar.loader.format.TypeCodes;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public abstract class LinkerBase implements com.bravetor.soar.model.InstructionVisitor
{
    /**
     * The SOAR instance running this linker.
     */
    protected final com.bravetor.soar.Soar soar;

    /**
     * The linker configuration.
     */
    protected final LinkerConfig config;

    /**
     * The execution context taken from the configuration.
     */
    protected final ExecutionContext runtime;

    /**
     * Provider of memory areas.
     */
    protected final MemoryAreas memory;

    /**
     * The writer of the map file.
     */
    protected final SoarMapWriter mapWriter;

    /**
     * The namer used to display the elements of the program.
     */
    protected final Namer namer;

    /**
     * The visitor selecting the types named in descriptors.
     */
    protected final DescriptorSelector visitor;

    /**
     * The list of items to be written.
     */
    protected final Worklist worklist;

    /**
     * The reference section writer.
     */
    protected final com.bravetor.soar.linker.pool.ReferenceSectionWriter sectionWriter;

    /**
     * The symbol table.
     */
    protected final com.bravetor.soar.pool.StringTable symbolTable;

    /**
     * The relocator.
     */
    protected final com.bravetor.soar.linker.pool.Relocator relocator;

    protected final com.bravetor.soar.linker.resolve.Resolver resolver;

    /**
     * The machine specification.
     */
    private final ist.microjvm.MachineSpec vm;

    /**
     * The program currently being linked.
     */
    private final Program program;

// /////////////////////////////////////////////////////////////////////////////
// ### Entity look-up management.
// /////////////////////////////////////////////////////////////////////////////

    /**
     * All program types by name.
     */
    private final HashMap<TypeKey, com.bravetor.soar.model.TypeDef> typesByName = new HashMap<>();

    /**
     * All program methods by key.
     */
    private final HashMap<com.bravetor.soar.model.key.MethodKey, MethodDef> methodsByKey = new HashMap<>();

    /**
     * All program fields by key.
     */
    private final HashMap<FieldKey, FieldDef> fieldsByKey = new HashMap<>();

    /**
     * The subtypes of each type.
     */
    private final HashMap<TypeKey, SubtypeLink> typeLinks = new HashMap<>();

    /**
     * The overridden and overriding methods of each method.
     */
    private final HashMap<MethodDef, OverrideLink> methodLinks = new HashMap<>();

// /////////////////////////////////////////////////////////////////////////////
// // ### Dead Code Elimination
// /////////////////////////////////////////////////////////////////////////////

    /**
     * Selected types by name.
     */
    private final IndexedMap<TypeKey, com.bravetor.soar.model.TypeDef> typeMap = new IndexedMap<>();

    /**
     * Selected methods by key.
     */
    private final IndexedMap<com.bravetor.soar.model.key.MethodKey, MethodDef> methodMap = new IndexedMap<>();

    /**
     * Selected fields by key.
     */
    private final IndexedMap<FieldKey, FieldDef> fieldMap = new IndexedMap<>();

    /**
     * Selected array types.
     */
    private final IndexedMap<com.bravetor.soar.model.key.ArrayType, BlockInfo> blockMap = new IndexedMap<>();

    /**
     * Selected types, in selection order.
     */
    @org.eclipse.jdt.annotation.Nullable
    private com.bravetor.soar.model.TypeDef[] typeArray;

    /**
     * Selected array types, in selection order.
     */
    @org.eclipse.jdt.annotation.Nullable
    private BlockInfo[] blockArray;

    /**
     * Selected methods, in selection order.
     */
    @org.eclipse.jdt.annotation.Nullable
    private MethodDef[] methodArray;

    /**
     * Selected fields, in selection order.
     */
    @org.eclipse.jdt.annotation.Nullable
    private FieldDef[] fieldArray;

    /**
     * The entry methods.
     */
    @org.eclipse.jdt.annotation.Nullable
    private MethodDef[] entryMethods;

    /**
     * The selector of the root type.
     */
    @org.eclipse.jdt.annotation.Nullable
    private Selector rootSelector;

    /**
     * The selector of the primitive array type, created lazily.
     */
    @org.eclipse.jdt.annotation.Nullable
    private com.bravetor.soar.linker.selector.tree.ArraySelector primitiveArraySelector;

    /**
     * The selector of the persistent array type, created lazily.
     */
    @org.eclipse.jdt.annotation.Nullable
    private com.bravetor.soar.linker.selector.tree.ArraySelector persistentArraySelector;

    /**
     * The selector of the object array type, created lazily.
     */
    @org.eclipse.jdt.annotation.Nullable
    private com.bravetor.soar.linker.selector.tree.ArraySelector objectArraySelector;

    /**
     * Relation between a type and its {@link Selector selector}.
     */
    private final HashMap<com.bravetor.soar.model.TypeDef, Selector> selectorByType;

    /**
     * The table of the pooled items.
     */
    private final LinkTable linkTable = new LinkTable();

    /**
     * The method whose instructions are being visited.
     */
    @org.eclipse.jdt.annotation.Nullable
    private MethodDef currentMethod;

// /////////////////////////////////////////////////////////////////////////////
// ### Initialization
// /////////////////////////////////////////////////////////////////////////////

    public LinkerBase(com.bravetor.soar.Soar soar, LinkerConfig config, Program program)
    {
        this.soar = soar;

        this.config = config;
        this.program = program;
        runtime = this.config.getRuntime();
        memory = this.config.getMemory();

        // The collaborators created here receive this before selectorByType and vm are assigned at
        // the end of the constructor. Their constructors must not reach code that reads either
        // field. The lookup maps declared with initializers are already filled in by then.
        this.mapWriter = new SoarMapWriter(this);
        this.namer = new Namer(runtime);
        this.visitor = new DescriptorSelector();
        WorkOrder g = new WorkOrder();
        this.worklist = new Worklist(this, g);
        this.sectionWriter = new com.bravetor.soar.linker.pool.ReferenceSectionWriter(this, this.worklist);
        this.symbolTable = new com.bravetor.soar.pool.StringTable(this);
        this.relocator = new com.bravetor.soar.linker.pool.Relocator(this, this.symbolTable);
        this.resolver = new com.bravetor.soar.linker.resolve.Resolver(this, this.symbolTable);

        selectorByType = new HashMap<>();
        vm = new ist.microjvm.MachineSpec();
    }

// /////////////////////////////////////////////////////////////////////////////
// ### Names
// /////////////////////////////////////////////////////////////////////////////

    public com.bravetor.soar.util.NameEncoder getNamer()
    {
        return namer;
    }

    /**
     * Gets the entity naming policy of this instance.
     *
     * @return Naming policy.
     */
    public com.bravetor.soar.support.NamingPolicy getNamingPolicy()
    {
        return namer;
    }

// /////////////////////////////////////////////////////////////////////////////
// ### Linking
// /////////////////////////////////////////////////////////////////////////////

    public boolean link()
    {
        com.is2t.product.error.ErrorCollector reports = getReports();

        // A debug configuration is reported as an error here, so linking stops before any type is
        // registered.
        checkDebug();
        if (reports.hasErrors())
        {
            return false;
        }

        // Types are cached before registerProgram runs, because registering the hierarchy and
        // inheriting abstract methods resolve super types through getType, which fails on an empty
        // typesByName.
        initTypes();

        // Register the program entities and the type hierarchy
        registerProgram(this.program);

        // Select the root entities
        selectRoots();

        // Selection reports problems through the collector instead of throwing, so the check has
        // to follow it.
        if (reports.hasErrors())
        {
            return false;
        }

        // Create the selectors
        com.bravetor.soar.linker.resolve.SelectorBuilder linker = new com.bravetor.soar.linker.resolve.SelectorBuilder(reports);
        linker.build(this.program.getSelectorTypes(), this.program.getSelectorMethods());

        // Create the selector results
        this.resolver.numberSelectors();
        if (reports.hasErrors())
        {
            return false;
        }

        // Collect the entry methods
        com.bravetor.soar.linker.inlining.InlinerVisitor inlinerVisitor = new com.bravetor.soar.linker.inlining.InlinerVisitor(this);
        MethodDef[] constants = inlinerVisitor.collect(this.program.getEntryPoints());
        if (reports.hasErrors())
        {
            return false;
        }
        // Entry methods are stored only once collection reported no error. writeMap,
        // writeEntryTable and isEntry read them.
        this.entryMethods = constants;

        // Add all required internal symbols
        com.bravetor.soar.model.key.SymbolScope section = com.bravetor.soar.model.key.SymbolScope.LOCAL;
        this.symbolTable.addEntry(main(), section);
        this.symbolTable.addEntry(getNativeErrorMessage(), section);
        this.symbolTable.addEntry(getKernelName(), section);
        this.symbolTable.addEntry(getStreamClosedMessage(), section);

        // Resolve all remaining relocations.
        this.relocator.collect(this.program.getRelocations());
        this.resolver.resolve();

        // Prepare reference sections
        this.sectionWriter.prepare(this.program.getReferences());

        if (reports.hasErrors())
        {
            return false;
        }

        // Reserve space in arrays
        allocateArrays();

        // allocateArrays must run before writeMap, because the map and every writer read the
        // selected arrays, whose getters assert they exist.
        writeMap();
        writeSharedObject();

        return true;
    }

    protected abstract com.bravetor.soar.linker.backend.Backend createBackend(com.bravetor.soar.linker.resolve.Resolver r);

    protected void allocateArrays()
    {
        // Copying freezes the selection in selection order. Anything selected after this point is
        // missing from the arrays.
        this.typeArray = new com.bravetor.soar.model.TypeDef[this.typeMap.size()];
        this.typeMap.copyTo(this.typeArray);

        this.blockArray = new BlockInfo[this.blockMap.size()];
        this.blockMap.copyTo(this.blockArray);

        this.methodArray = new MethodDef[this.methodMap.size()];
        this.methodMap.copyTo(this.methodArray);

        this.fieldArray = new FieldDef[this.fieldMap.size()];
        this.fieldMap.copyTo(this.fieldArray);
    }

    protected void selectRoots()
    {
        selectPlatformMethods();
        selectKeptTypes(this.program.getTypes());
    }

    private void writeMap()
    {
        SoarMapWriter c = getMapWriter();
        c.addTypes(getTypes(), getBlocks());
        c.addMethods(getMethods());
        c.addFields(getFields());
        ArrayList<MethodDef> clinits = new ArrayList<>();
        for (MethodDef entryMethod : this.entryMethods)
        {
            // Static initializers are recognised by comparing names by reference, which needs the
            // interned configured name.
            if (entryMethod.getKey().getName() == this.config.staticInitializerName)
            {
                clinits.add(entryMethod);
            }
        }
        c.addClinits(clinits.toArray(new MethodDef[clinits.size()]));
        c.addStrings(this.symbolTable.getEntries());
        c.writeMapFile();
    }

    private void writeSharedObject()
    {
        // Create shared object
        createRootSelector();
        // The root selector is created before any writer runs, because every other selector is
        // built below it and getRootSelector asserts it exists.
        com.bravetor.soar.linker.writer.SharedObjectWriter writer = createWriter();
        ToSharedAdapter toSharedAdapter = createAdapter(writer);
        // The write order is prologue, methods, selectors, static fields, bytecode, exported
        // section, then epilogue. Subclasses hook in only at the two ends.
        writePrologue(writer);
        writeMethods(writer, toSharedAdapter);
        resolveSelectors(writer, toSharedAdapter);
        writeStaticFields(writer);
        writeBytecode(writer);
        writeExported(writer);
        writeEpilogue(writer);
        com.is2t.elf.model.ElfFile elfFile = writer.getElfFile();
        // The file is written only when no step above reported an error. Otherwise the built image
        // is dropped.
        if (!getReports().hasErrors())
        {
            writeSharedObjectFile(writer.getRuntime(), elfFile, this.getSharedObjectFileName());
        }
    }

    public com.bravetor.util.GrowableList<com.bravetor.soar.model.selection.SelectorResult> getResolvedSelectors()
    {
        return this.resolver.getSelectors();
    }

    @org.eclipse.jdt.annotation.Nullable
    public TypeRef getFieldType(FieldKey field)
    {
        return new FieldTypeResolver(this).resolve(field);
    }

    /**
     * Hook called before the methods are written. Does nothing by default.
     */
    protected void writePrologue(com.bravetor.soar.linker.writer.ElfWriter e)
    {
        // Do nothing
    }

    protected void resolveSelectors(com.bravetor.soar.linker.writer.ElfWriter e, ToSharedAdapter toSharedAdapter)
    {
        this.resolver.write(e, toSharedAdapter);
    }

    protected void writeReferenceSections(com.bravetor.soar.linker.writer.ElfWriter e)
    {
        this.sectionWriter.write(e);
    }

    /**
     * Writes the methods, the entry table, the reference sections and the header.
     *
     * @param e
     *            The elf writer.
     * @param toSharedAdapter
     *            The representation subsystem.
     */
    protected void writeMethods(com.bravetor.soar.linker.writer.SharedObjectWriter e, ToSharedAdapter toSharedAdapter)
    {
        // Finish building the representation subsystem
        toSharedAdapter.finish();

        // Finish building the symbol table
        this.symbolTable.writeStrings(e, toSharedAdapter);

        // Write all scheduled items
        this.worklist.writeAll(e);

        // Write the entry method table
        writeEntryTable(e);

        // Link and write the section
        this.sectionWriter.write(e);
        // Relocations are applied only after the symbol strings, scheduled items, entry table and
        // reference sections have been written. The header comes last.
        this.relocator.apply(e, toSharedAdapter);
        writeHeader(e);
    }

    /**
     * Hook called after all sections are written. Does nothing by default.
     */
    protected void writeEpilogue(com.bravetor.soar.linker.writer.ElfWriter writer)
    {
        // Do nothing
    }

    /**
     * Defines the symbol of a section and exports it. Subclasses may override this method.
     */
    protected void exportSection(com.bravetor.soar.linker.writer.ElfWriter shared, String name, com.is2t.elf.model.ElfSymbol flags)
    {
        // The symbol's name index is assigned before it is exported.
        this.symbolTable.assignStringIndex(shared, flags, name);
        shared.export(flags);
    }

    /**
     * Gets the shared object representation subsystem.
     *
     * @param e
     *            The shared writer.
     * @return The representation subsystem.
     */
    protected ToSharedAdapter createAdapter(com.bravetor.soar.linker.writer.SharedObjectWriter e)
    {
        return new ToSharedAdapter(this, e);
    }

    /**
     * Writes the table of the entry methods and its end.
     */
    private void writeEntryTable(com.bravetor.soar.linker.writer.ElfWriter e)
    {
        // The section is aligned to 4 bytes.
        e.startSection(com.bravetor.soar.linker.writer.ElfWriter.ENTRY_TABLE, 4, e.getEntryTableSymbol());

        // One word per entry method.
        MethodDef[] entryMethods_ = this.entryMethods;
        assert entryMethods_ != null;
        for (MethodDef entryMethod : entryMethods_)
        {
            // Each entry takes one 4-byte word. For example, 3 entry methods give 12 bytes, and
            // the end symbol is defined 12 bytes after the table symbol.
            e.writeRaw(0, e.getMethodSymbol(entryMethod.getKey()));
            e.skip(4);
        }

        e.defineSymbol(e.getEntryTableEnd());
    }

    /**
     * Writes the selected static fields that are not constants, then the field tables.
     *
     * @param e
     *            The elf writer.
     */
    protected void writeStaticFields(com.bravetor.soar.linker.writer.ElfWriter e)
    {
        com.bravetor.soar.model.TypeDef[] types = getTypes();
        for (int i = 0, len = types.length; i < len; ++i)
        {
            com.bravetor.soar.model.TypeDef type = types[i];
            StaticFieldDef[] interfaces = type.getStaticFields();
            for (StaticFieldDef intf : interfaces)
            {
                // Constants are skipped, and only selected static fields get a section.
                if (isFieldSelected(intf) && !intf.isConstant())
                {
                    writeStaticField(e, intf);
                }
            }
        }

        // Write remaining tables
        writeTables(e);
    }

    /**
     * Writes the 8, 16, 32 and 64-bit field tables, then the last table.
     */
    protected void writeTables(com.bravetor.soar.linker.writer.ElfWriter e)
    {
        // Tables are written in fixed order: 8, 16, 32 and 64 bits, then the reference table
        // through writeLastTable.
        writeTable(e, e.byteFieldData(), e.byteFieldCount(), e.byteFieldSection(), e.byteFieldSymbol());
        writeTable(e, e.shortFieldData(), e.shortFieldCount(), e.shortFieldSection(), e.shortFieldSymbol());
        writeTable(e, e.intFieldData(), e.intFieldCount(), e.intFieldSection(), e.intFieldSymbol());
        writeTable(e, e.longFieldData(), e.longFieldCount(), e.longFieldSection(), e.longFieldSymbol());
        writeLastTable(e);
    }

    /**
     * Writes the table of the reference fields.
     *
     * @param e
     *            The elf writer.
     */
    protected void writeLastTable(com.bravetor.soar.linker.writer.ElfWriter e)
    {
        writeTable(e, e.referenceFieldData(), e.referenceFieldCount(), e.referenceFieldSection(), e.referenceFieldSymbol());
    }

    /**
     * Writes a table.
     *
     * @param e
     *            The elf writer.
     * @param array
     *            The table data.
     * @param count
     *            The number of entries.
     * @param sectionIndex
     *            The target section.
     * @param flags
     *            The table symbol.
     */
    protected abstract void writeTable(com.bravetor.soar.linker.writer.ElfWriter e, byte[] array, int count, com.is2t.elf.model.ElfSymbol sectionIndex, com.is2t.elf.model.ElfSymbol flags);

    /**
     * Writes the header of the soar file.
     *
     * @param e
     *            The elf writer.
     */
    protected void writeHeader(com.bravetor.soar.linker.writer.ElfWriter e)
    {
        com.is2t.elf.model.ElfSymbol header = e.getHeaderSymbol();

        e.startSection(com.bravetor.soar.linker.writer.ElfWriter.HEADER, 4, header);
        // A 20-byte handle is taken at the current position, the identifier and version are
        // encoded into it, and skip then advances past the same 20 bytes. The two sizes must stay
        // equal.
        com.bravetor.soar.loader.encoder.BufferHandle outImage = e.getHandle(20);
        int startOffset = e.position();

        ist.microjvm.disassembly.HeaderCodec.putIdentifier(outImage, startOffset, this.vm.getIdentifier());
        ist.microjvm.disassembly.HeaderCodec.putVersion(outImage, startOffset, this.vm.getVersion());
        e.skip(20);
        e.endBlock();
    }

    /**
     * Writes the exported section.
     *
     * @param e
     *            The elf writer.
     */
    private void writeExported(final com.bravetor.soar.linker.writer.ElfWriter e)
    {
        // The factory asks this linker for one serializer per serialized type.
        e.addSection(e.serialize(com.bravetor.soar.serial.ImageWriter.build(new com.bravetor.soar.serial.ImageWriter.WriterFactory()
        {
            @Override
            public com.bravetor.soar.serial.ImageWriter<?, ?, ?, ?> createWriter(int type)
            {
                return LinkerBase.this.createSerializer(e, type);
            }
        })));
    }

    /**
     * Gets the serializer of a type.
     *
     * @param writer
     *            The elf writer.
     * @param type
     *            The serialized type.
     * @return The serializer.
     */
    protected abstract com.bravetor.soar.graph.ClassTraversal createSerializer(final com.bravetor.soar.linker.writer.ElfWriter writer, int type);

    /**
     * Writes the elf file to the given destination.
     *
     * @param runtime
     *            The runtime.
     * @param f
     *            The elf file.
     * @param destination
     *            The output file.
     */
    public void writeSharedObjectFile(ExecutionContext runtime, com.is2t.elf.model.ElfFile f, String destination)
    {
        com.is2t.elf.io.ElfFormatter elfFormatter = new com.is2t.elf.io.ElfFormatter(runtime, this.getReports());
        elfFormatter.setStripped(true);

        // Large section counts need the reserved section indexes.
        if (f.getSections().length >= 0xFF00)
        {
            elfFormatter.setReserveProcessorIndexes(true);
        }

        // Write file
        try (BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(destination)))
        {
            elfFormatter.write(f, out);
            out.flush();
            log("Generated shared object file to " + destination);
        }
        catch (IOException ioe)
        {
            // A write failure is reported to the collector rather than thrown.
            this.getReports().report(new com.bravetor.soar.loader.LoadErrorFormatter().cannotWrite(destination));
        }
    }

    /**
     * Writes the code of the methods of each selected type.
     *
     * @param e
     *            The elf writer.
     */
    protected void writeBytecode(com.bravetor.soar.linker.writer.SharedObjectWriter e)
    {
        com.bravetor.soar.linker.code.MethodCodeWriter methodCodeWriter = new com.bravetor.soar.linker.code.MethodCodeWriter(this, e);
        com.bravetor.soar.model.TypeDef[] types = getTypes();

        for (com.bravetor.soar.model.TypeDef type : types)
        {
            new TypeMethodVisitor(this)
            {
                private final ArrayList<MethodDef> methodsProcessed = new ArrayList<>();

                @org.eclipse.jdt.annotation.Nullable
                private ByteArrayOutputStream patchesPerPc;

                @Override
                protected void beginMethods(com.bravetor.soar.model.TypeDef type, MethodDef method)
                {
                    // Per-pc patch data is only collected in debug mode.
                    if (LinkerBase.this.isDebug())
                    {
                        this.patchesPerPc = new ByteArrayOutputStream();
                    }
                    else
                    {
                        assert this.patchesPerPc == null;
                    }
                    // beginMethods and endMethods must be paired per type, because endMethods
                    // clears the list this assertion expects to be empty.
                    assert this.methodsProcessed.size() == 0;
                }

                @Override
                protected void endMethods(MethodDef method)
                {
                    this.methodsProcessed.clear();
                }

                @Override
                public void visitMethod(MethodDef method)
                {
                    this.methodsProcessed.add(method);

                    // Get the code symbol
                    com.is2t.elf.model.ElfSymbol codeSymbol = e.getMethodCodeSymbol(method);
                    e.startSection(com.bravetor.soar.linker.writer.ElfWriter.METHOD_CODE, 4, codeSymbol);

                    // Write the code
                    byte[] encoded = method.getCode();
                    methodCodeWriter.write(method, encoded);
                    int methodSize = encoded.length;
                    // The position is advanced by exactly the encoded code length written above.
                    e.skip(methodSize);
                    e.endBlock();

                    // Only methods that shouldExport accepts get their code symbol exported. By
                    // default these are kept methods.
                    if (LinkerBase.this.shouldExport(method))
                    {
                        e.export(codeSymbol);
                    }

                }

                @Override
                protected void visitMethodEntry(MethodDef getter)
                {
                    e.writeMethodIndex(getter);
                }

                @Override
                protected void visitType(com.bravetor.soar.model.TypeDef type)
                {
                    super.visitType(type);
                    MethodDef[] methods = type.getMethods();
                    for (MethodDef method : methods)
                    {
                        visitMethodEntry(method);
                    }
                }
            }.visitType(type);

            // Field indexes are emitted after the method entries of the same type.
            writeFieldIndexes(e, type);

        }
    }

    /**
     * Writes the fields of a type.
     *
     * @param e
     *            The writer.
     * @param type
     *            The current type.
     */
    private void writeFieldIndexes(com.bravetor.soar.linker.writer.ElfWriter e, com.bravetor.soar.model.TypeDef type)
    {
        FieldDef[] fields = type.getFields();

        for (FieldDef field : fields)
        {
            e.emit(field.getKey());
        }
    }

    public boolean isBigEndian()
    {
        com.bravetor.soar.config.Endianness byteOrder = this.getEndianness();
        return byteOrder == com.bravetor.soar.config.Endianness.BIG_ENDIAN;
    }

    public com.bravetor.soar.config.Endianness getEndianness()
    {
        return this.getPreferences().endianness;
    }

// //////////////////////////////////////////////////////////////////////////////////////
// ### Reachability algorithm
// //////////////////////////////////////////////////////////////////////////////////////

    private void selectKeptTypes(com.bravetor.soar.model.TypeDef[] types)
    {
        for (com.bravetor.soar.model.TypeDef type : types)
        {
            if (type.isKept())
            {
                selectType(type);
                selectKeptMethods(type.getStaticMethods());
                selectKeptMethods(type.getImplementedMethods());
            }
        }
    }

    private void selectKeptMethods(MethodDef[] methods)
    {
        for (MethodDef method : methods)
        {
            if (method.isKept())
            {
                selectMethod(method);
            }
        }
    }

    /**
     * Registers the entities of the program and the direct subtypes of each type.
     */
    private void registerProgram(Program program)
    {
        com.bravetor.soar.model.TypeDef[] types = program.getTypes();

        ArrayList<TypeKey> inheritedHierarchy = new ArrayList<>();
        for (com.bravetor.soar.model.TypeDef type : types)
        {
            // Abstract methods are added to a class before its methods are registered below, so
            // the synthetic methods also land in methodsByKey and can be found by key.
            if (type.isClass())
            {
                // The list holds only the chain from this class upwards and is cleared after each
                // class, so cycle detection never sees another class's chain.
                inheritedHierarchy.add(type.getKey());
                inheritAbstractMethods(inheritedHierarchy, type);
                inheritedHierarchy.clear();
            }

            registerMethods(type.getMethods());

            registerMethods(type.getImplementedMethods());

            registerMethods(type.getStaticMethods());

            registerFields(type.getFields());

            registerFields(type.getStaticFields());

            // Register the direct hierarchy
            TypeKey key = type.getKey();
            TypeKey superTypeKey = type.getSuperKey();
            if (superTypeKey != null)
            {
                SubtypeLink link = this.getSubtypeLink(superTypeKey);
                link.add(key);
            }

            TypeKey[] interfaceKeys = type.getInterfaceKeys();
            for (TypeKey interfaceKey : interfaceKeys)
            {
                SubtypeLink link = this.getSubtypeLink(interfaceKey);
                link.add(key);
            }
        }
    }

    private SubtypeLink getSubtypeLink(TypeKey key)
    {
        SubtypeLink link = this.typeLinks.get(key);
        if (link == null)
        {
            link = new SubtypeLink(key);
            this.typeLinks.put(key, link);
        }
        return link;
    }

    /**
     * Selects the methods required by the platform.
     */
    protected abstract void selectPlatformMethods();

    /**
     * Selects a field or a method.
     */
    public void select(com.bravetor.soar.model.MemberDef item)
    {
        if (item instanceof FieldDef)
        {
            selectField((FieldDef) item);
        }
        else if (item instanceof MethodDef)
        {
            selectMethod((MethodDef) item);
        }
        else
        {
            // Only fields and methods can be selected. Any other member kind is a programming
            // error.
            throw new AssertionError();
        }
    }

    /**
     * Selects the method only once, then what its code and its overriding methods need.
     */
    public void selectMethod(MethodDef method)
    {
        com.bravetor.soar.model.key.MethodKey key = method.getKey();
        if (this.methodMap.get(key) != null)
        {
            // Already selected
            return;
        }

        log("Selected method " + this.getNamer().encode(key));
        // Registered before its owner, descriptor and code are processed, so a method reached
        // again through recursion or a call cycle stops at the check above instead of looping.
        this.methodMap.put(key, method);

        // Select the owner type
        this.selectTypeKey(key.getOwner());

        // Select the types named in the descriptor
        this.visitor.parseMethodDescriptor(key.getDescriptor());

        // Visit the instructions
        if (method.hasCode())
        {
            Instruction[] bytecodes = method.getInstructions();
            for (Instruction bytecode : bytecodes)
            {
                // Reset before every instruction, not once per method. An instruction can select
                // another method, and that method's own visit overwrites currentMethod.
                // visitSymbol reads this field to tag each symbol with the method that uses it, so
                // without the reset later symbols would be charged to the wrong method.
                this.currentMethod = method;
                bytecode.accept(this);
            }
        }

        // Select the overriding methods whose owner is reachable
        MethodDef[] virtualMethods = this.getOverridingMethods(method);
        for (MethodDef implementation : virtualMethods)
        {
            // Only subtypes that are already selected contribute their overrides here. A subtype
            // selected later picks this method up through the overridden-method loop in
            // selectType, so the result does not depend on which of the two is selected first.
            if (this.isTypeReachable(implementation.getKey().getOwner()))
            {
                selectOverride(method, implementation);
            }
        }
    }

    /**
     * Selects the lower method.
     *
     * @param upper
     *            The upper method.
     * @param lower
     *            The lower method.
     */
    protected void selectOverride(MethodDef upper, MethodDef lower)
    {
        this.selectMethod(lower);
    }

    /**
     * Tests whether a type is selected.
     */
    public boolean isTypeSelected(TypeKey key)
    {
        return this.typeMap.get(key) != null;
    }

    /**
     * Tests whether a method is selected.
     */
    public boolean isMethodKeySelected(com.bravetor.soar.model.key.MethodKey key)
    {
        return this.methodMap.get(key) != null;
    }

    /**
     * Selects the type only once, then its super types, the implementations it needs, its fields and its static
     * initializer.
     *
     * @param type
     *            The type to select.
     */
    public void selectType(com.bravetor.soar.model.TypeDef type)
    {
        TypeKey key = type.getKey();
        if (this.isTypeSelected(key))
        {
            return; // Already selected
        }
        log("Selected type " + this.getNamer().encode(key));
        // Registered before super types, interfaces, fields and initializer are selected, so
        // cyclic references between types end at the isTypeSelected check.
        this.typeMap.put(key, type);

        boolean isInterface = type.isInterface();

        TypeKey superTypeKey = type.getSuperKey();
        if (superTypeKey != null)
        {
            this.selectTypeKey(superTypeKey);
        }

        TypeKey[] interfaceKeys = type.getInterfaceKeys();
        for (TypeKey interfaceKey : interfaceKeys)
        {
            this.selectTypeKey(interfaceKey);

            // Only classes pull implementations. For each interface method that is already
            // reachable, the implementation found from this class, inherited ones included, is
            // selected. Interface methods that become reachable later reach this class through the
            // overriding-method loop in selectMethod.
            if (!isInterface)
            {
                MethodDef[] virtualMethods = this.getType(interfaceKey).getMethods();
                for (MethodDef interfaceMethod : virtualMethods)
                {
                    if (this.isMethodReachable(interfaceMethod))
                    {
                        com.bravetor.soar.model.key.MethodKey virtualKey = interfaceMethod.getKey();

                        // Select the implementation of the interface method
                        MethodDef implementation = this.lookupMethodNamed(type, virtualKey.getName(), virtualKey.getDescriptor());
                        if (implementation != null)
                        {
                            this.selectMethod(implementation);
                        }
                    }
                }
            }
        }

        // Select the constructor without arguments
        MethodDef defaultConstructor = type.findMethod(this.config.constructorName, this.config.voidDescriptor);
        // A declared no-argument constructor is always selected for a concrete type. An abstract
        // type gets it only when it is marked instantiated.
        if (defaultConstructor != null && (!type.isAbstract() || type.isInstantiated()))
        {
            this.selectMethod(defaultConstructor);
        }

        // Select the implementations of the reachable overridden methods
        for (MethodDef method : type.getImplementedMethods())
        {
            // For each method this type implements, any overridden method that is already
            // reachable makes this implementation reachable too. This is the counterpart of the
            // overriding-method loop in selectMethod.
            MethodDef[] implementations = this.getOverriddenMethods(method);
            for (MethodDef implementation : implementations)
            {
                if (this.isMethodReachable(implementation))
                {
                    this.selectOverride(implementation, method);
                }
            }
        }

        FieldDef[] fields = type.getFields();
        for (FieldDef field : fields)
        {
            this.selectField(field);
        }

        // Select the static initializer
        MethodDef staticInitializer = this.getStaticInitializer(type);
        // getStaticInitializer returns null for a static initializer whose forwarding chain
        // reaches no code, so such an initializer is never selected.
        if (staticInitializer != null)
        {
            this.selectMethod(staticInitializer);
        }

        // Scheduled only after everything the type needs has been selected, and only when the type
        // must be described.
        if (this.isDescribed(key))
        {
            this.worklist.scheduleType(key);
        }
    }

    /**
     * Gets the static initializer of a type, or {@code null} if there is none or if it is empty.
     */
    @org.eclipse.jdt.annotation.Nullable
    public MethodDef getStaticInitializer(com.bravetor.soar.model.TypeDef type)
    {
        MethodDef candidate = type.findMethod(this.getConfig().staticInitializerName, this.getConfig().voidDescriptor);
        if (candidate == null || this.isEmptyMethod(candidate))
        {
            return null;
        }
        return candidate;
    }

    /**
     * Tests whether the method is empty.
     *
     * @return <code>true</code> if no implementation is called, <code>false</code> otherwise.
     */
    public boolean isEmptyMethod(MethodDef candidate)
    {
        return (this.resolveSuperCall(candidate)) == null;
    }

    /**
     * Gets the method implementation that is actually run, following the methods that only call another method
     * without arguments.
     *
     * @param selected
     *            The method.
     * @return The method to be called, or {@code null} if it is empty.
     */
    @org.eclipse.jdt.annotation.Nullable
    public MethodDef resolveSuperCall(MethodDef selected)
    {
        com.bravetor.util.GrowableList<MethodDef> infiniteCycleDetection = null;
        MethodDef superImplementation = selected;
        while (true)
        {
            MethodDef.SuperLookup superLookup = superImplementation.getSuperLookup();
            switch (superLookup.getKind())
            {
                case NONE:
                    return superImplementation;
                case EMPTY:
                    return null;
                case DIRECT_SUBCALL_NO_ARGS:
                {
                    // Follows a chain of methods that only forward to another method without
                    // arguments. For example, if A forwards to B and B does real work, the call on
                    // A returns B. If B is empty, it returns null. The list is created on the
                    // first hop only, so most calls allocate nothing.
                    if (infiniteCycleDetection == null)
                    {
                        // Created lazily, most methods do not need it.
                        infiniteCycleDetection = new com.bravetor.util.GrowableList<>();
                    }
                    else
                    {
                        // Meeting a method a second time means the chain loops without reaching
                        // real code. For A → B → A, the third step finds A again. The original
                        // method is then returned, so isEmptyMethod reports it as non-empty.
                        if (infiniteCycleDetection.contains(superImplementation))
                        {
                            return selected;
                        }
                    }

                    infiniteCycleDetection.add(superImplementation);

                    // Next implementation
                    MethodDef.DirectSubcall argLessDirectMethod = (MethodDef.DirectSubcall) superLookup;
                    // getMethod throws when the forwarding target is not registered, so a broken
                    // chain fails the link instead of returning null.
                    superImplementation = getMethod(argLessDirectMethod.getTarget());
                    continue;
                }
                default:
                    throw new AssertionError();
            }
        }
    }

    /**
     * Tests whether the method is selected.
     *
     * @param candidate
     *            is the method to test.
     * @return <code>true</code> if it is selected, <code>false</code> otherwise.
     */
    public boolean isMethodSelected(MethodDef candidate)
    {
        return this.isMethodKeySelected(candidate.getKey());
    }

    /**
     * Tests whether a static field is selected.
     *
     * @param field
     *            field to test.
     * @return <code>true</code> if it is selected, <code>false</code> otherwise.
     */
    public boolean isFieldSelected(FieldDef field)
    {
        // Only static fields are recorded, so asking about an instance field breaks this
        // precondition.
        assert field.isStatic();

        return this.fieldMap.get(field.getKey()) != null;
    }

    /**
     * Gets the type of the given name, or {@code null}.
     *
     * @param bytes
     *            The type name, without dot.
     * @return The type.
     */
    @org.eclipse.jdt.annotation.Nullable
    private com.bravetor.soar.model.TypeDef findTypeByName(byte[] bytes)
    {
        // The name must be given without dots, as the javadoc states.
        assert com.is2t.util.ByteArrays.indexOf(bytes, (byte) 46) < 0;
        TypeKey key = new TypeKey(bytes, LinkerBase.SelectOrigin.INSTANCE);
        return findTypeByKey(key);
    }

    /**
     * Gets the field of the given key or {@code null}.
     */
    @org.eclipse.jdt.annotation.Nullable
    public FieldDef findFieldByKey(FieldKey fieldKey)
    {
        return this.fieldsByKey.get(fieldKey);
    }

    /**
     * Gets the method of the given key.
     *
     * @param methodKey
     *            The method key.
     * @return The method or <tt>null</tt>.
     */
    @org.eclipse.jdt.annotation.Nullable
    public MethodDef findMethodByKey(com.bravetor.soar.model.key.MethodKey methodKey)
    {
        return this.methodsByKey.get(methodKey);
    }

    /**
     * Gets the type of the given key.
     *
     * @param typeKey
     *            The type key.
     * @return The type or {@code null}.
     */
    @org.eclipse.jdt.annotation.Nullable
    public com.bravetor.soar.model.TypeDef findTypeByKey(TypeKey typeKey)
    {
        return this.typesByName.get(typeKey);
    }

    /**
     * Gets the method declared in a type.
     *
     * @param type
     *            The method owner.
     * @param methodName
     *            The method name.
     * @param methodDescriptor
     *            The method descriptor.
     * @return The method or null.
     */
    @org.eclipse.jdt.annotation.Nullable
    protected MethodDef findDeclaredMethod(com.bravetor.soar.model.TypeDef type, byte[] methodName, byte[] methodDescriptor)
    {
        return this.methodsByKey.get(new com.bravetor.soar.model.key.MethodKey(type.getKey(), methodName, methodDescriptor, LinkerBase.SelectOrigin.INSTANCE));
    }

    /**
     * Caches the program types to allow later search.
     */
    protected void initTypes()
    {
        com.bravetor.soar.model.TypeDef[] types = this.program.getTypes();
        this.registerTypes(types);
    }

    /**
     * Caches the types by name to allow later search.
     *
     * @param types
     *            The types.
     */
    protected void registerTypes(com.bravetor.soar.model.TypeDef[] types)
    {
        for (com.bravetor.soar.model.TypeDef type : types)
        {
            this.typesByName.put(type.getKey(), type);
        }
    }

    /**
     * Caches the fields by key to allow later search.
     *
     * @param fields
     *            The fields.
     */
    private void registerFields(FieldDef[] fields)
    {
        for (FieldDef field : fields)
        {
            this.fieldsByKey.put(field.getKey(), field);
        }
    }

    /**
     * Caches the methods by key to allow later search.
     *
     * @param methods
     *            The methods.
     */
    private void registerMethods(MethodDef[] methods)
    {
        for (MethodDef method : methods)
        {
            this.methodsByKey.put(method.getKey(), method);
        }
    }

// //////////////////////////////////////////////////////////////////////////////////////
// ### Configuration
// //////////////////////////////////////////////////////////////////////////////////////

    public com.is2t.product.error.ErrorCollector getReports()
    {
        return this.soar.getReports();
    }

    /**
     * Gets the preferences.
     */
    public com.bravetor.soar.Preferences getPreferences()
    {
        return this.soar.getPreferences();
    }

    public ExecutionContext getRuntime()
    {
        return this.runtime;
    }

    /**
     * Gets the linker configuration.
     */
    public LinkerConfig getConfig()
    {
        return this.config;
    }

    // //////////////////////////////////////////////////////////////////////////////
    // ### Preferences
    // //////////////////////////////////////////////////////////////////////////////

    public boolean isSelectionEnabled()
    {
        return true;
    }

    /**
     * Registers the symbol with an invocation of the method being visited.
     */
    @Override
    public void visitSymbol(com.bravetor.soar.model.SymbolInstruction withTarget)
    {
        MethodDef method = this.currentMethod;
        assert method != null;
        com.bravetor.soar.model.key.Invocation invocation = new com.bravetor.soar.model.key.Invocation(method.getKey());

        this.symbolTable.addEntry(withTarget.symbol, invocation);
    }

    @Override
    public void visitLiteral(com.bravetor.soar.model.LiteralInstruction withTarget)
    {
        // Literals are collected for the worklist, whatever method they come from.
        this.worklist.literals.add(withTarget.value);
    }

    @Override
    public void visitArray(ArrayInstruction withEntity)
    {
        com.bravetor.soar.model.key.ArrayType key = withEntity.getArrayType();
        this.selectArray(key);
        if (key.hasClassElement())
        {
            TypeKey iType = key.getElementType();
            assert iType != null;
            this.selectTypeKey(iType);
        }
    }

    @Override
    public void visitFieldAccess(com.bravetor.soar.model.FieldInstruction withKey)
    {
        this.selectFieldKey(withKey.getFieldKey());
    }

    public void selectField(FieldDef field)
    {
        FieldKey key = field.getKey();
        if (field.isStatic())
        {
            // Only static fields are recorded and stop early here. Instance fields go on to select
            // their owner and descriptor types every time, which stays cheap because both steps
            // return at their own first-repeat check.
            if (this.fieldMap.get(key) != null)
            {
                return;
            }
            log("Selected field " + this.getNamer().encode(key));
            this.fieldMap.put(key, field);
        }

        // Select the owner type
        selectTypeKey(key.getOwner());

        // Select the type named in the descriptor
        this.visitor.parseFieldDescriptor(key.getDescriptor());
    }

    @Override
    public void visitInvoke(com.bravetor.soar.model.InvokeInstruction withKey)
    {
        this.selectMethodKey(withKey.getMethodKey());
    }

    @Override
    public void visitType(com.bravetor.soar.model.TypeInstruction withEntity)
    {
        TypeRef key = withEntity.getType();
        if (key.isArray())
        {
            this.selectArray((com.bravetor.soar.model.key.ArrayType) key);
        }
        else
        {
            this.selectTypeKey((TypeKey) key);
        }
    }

    @Override
    public void visitStaticInvoke(StaticInvokeInstruction withKey)
    {
        this.selectMethodKey(withKey.getMethodKey());
    }

    @Override
    public void visitClassFile(ClassFileReference withClassFile)
    {
        // No need to process anything for class file.
    }

    @Override
    public void visitClassId(ClassIdReference withClassId)
    {
        // No need to process anything for class id.
    }

// //////////////////////////////////////////////////////////////////////////////////////
// ### System methods
// //////////////////////////////////////////////////////////////////////////////////////

    /**
     * Selects the field of the given key, looked up in the owner hierarchy if not declared by the owner.
     */
    public void selectFieldKey(FieldKey key)
    {
        // Owner type
        this.selectTypeKey(key.getOwner());

        // First try the declared field
        FieldDef field = this.findFieldByKey(key);
        // A key not declared by its owner is resolved through the owner's hierarchy. If it is
        // still not found, it is silently skipped, while a missing owner type has already thrown
        // in selectTypeKey.
        if (field == null)
        {
            byte[] owner = key.getName();
            byte[] descriptor = key.getDescriptor();
            com.bravetor.soar.model.TypeDef type = getType(key.getOwner());
            field = lookupFieldNamed(type, owner, descriptor);
            if (field == null)
            {
                return;
            }
        }

        selectField(field);
    }

    /**
     * Selects the method of the given key, looked up in the owner hierarchy if not declared by the owner.
     *
     * @param key
     *            The method key.
     */
    public void selectMethodKey(com.bravetor.soar.model.key.MethodKey key)
    {
        // Owner type
        this.selectTypeKey(key.getOwner());

        // First try the declared method
        MethodDef method = this.findMethodByKey(key);
        // Same rule as for fields: an unresolved method is skipped without error, but its owner
        // type has already been selected.
        if (method == null)
        {
            byte[] methodName = key.getName();
            byte[] methodDescriptor = key.getDescriptor();
            com.bravetor.soar.model.TypeDef owner = getType(key.getOwner());
            method = lookupMethodNamed(owner, methodName, methodDescriptor);
            if (method == null)
            {
                return;
            }
        }

        this.selectMethod(method);
    }

    /**
     * Selects the type of the given key.
     */
    public void selectTypeKey(TypeKey key)
    {
        this.selectType(this.getType(key));
    }

    /**
     * Selects the type or array type.
     */
    public void selectTypeRef(TypeRef receiver)
    {
        if (receiver.isArray())
        {
            this.selectArray((com.bravetor.soar.model.key.ArrayType) receiver);
        }
        else
        {
            this.selectTypeKey((TypeKey) receiver);
        }
    }

    public void selectArray(com.bravetor.soar.model.key.ArrayType key)
    {
        // Select only once
        if (this.isTypeRefSelected(key))
        {
            return;
        }

        int dimensions = key.getDimensions();
        // Registered before the component or element type is selected, so the isTypeRefSelected
        // check stops repeats. For example, String[][] selects String[][], then String[] through
        // the component type, then String through the element type.
        this.blockMap.put(key, new BlockInfo(key));

        if (dimensions > 1)
        {
            // Add the type of inner arrays
            this.selectArray(key.getComponentType());
        }
        else if (key.hasClassElement())
        {
            this.selectTypeKey(key.getElementType());
        }

        if (this.isDescribed(key))
        {
            this.worklist.scheduleArray(key);
        }
    }

    /**
     * Gets the block info or {@code null}.
     */
    @org.eclipse.jdt.annotation.Nullable
    public BlockInfo getBlockInfo(com.bravetor.soar.model.key.ArrayType array)
    {
        return this.blockMap.get(array);
    }

    public com.bravetor.soar.model.TypeDef getType(TypeKey key)
    {
        com.bravetor.soar.model.TypeDef type = findTypeByKey(key);
        if (type == null)
        {
            com.bravetor.soar.support.NameProvider namer = this.getNamer();
            String typeName = namer.encode(key);
            // The error names where the missing key came from, through its origin.
            throw new LinkErrors().typeNotFound(typeName, key.origin.describe(namer));
        }
        return type;
    }

    /**
     * Gets the type of given name or fail if it does not exist.
     */
    public com.bravetor.soar.model.TypeDef getTypeByName(byte[] name)
    {
        return this.getType(new TypeKey(name, SelectOrigin.INSTANCE));
    }

    /**
     * Gets the method of the given key or fail if it does not exist.
     */
    public MethodDef getMethod(com.bravetor.soar.model.key.MethodKey key)
    {
        MethodDef method = this.findMethodByKey(key);
        if (method == null)
        {
            throw this.methodNotFound(key);
        }
        return method;
    }

    /**
     * Creates the error for a missing method.
     */
    public LinkErrors methodNotFound(com.bravetor.soar.model.key.MethodKey key)
    {
        com.bravetor.soar.support.NameProvider namer = this.getNamer();
        String methodName = namer.encode(key);
        return new LinkErrors().methodNotFound(methodName, key.getOrigin().describe(namer));
    }

    /**
     * Creates the error for a missing field.
     */
    public LinkErrors fieldNotFound(FieldKey key)
    {
        com.bravetor.soar.support.NameProvider namer = this.getNamer();
        String fieldName = namer.encode(key);
        return new LinkErrors().fieldNotFound(fieldName, key.getOrigin().describe(namer));
    }

    /**
     * Gets all the direct and indirect subtypes of a type.
     */
    public TypeKey[] getAllSubtypes(TypeKey key)
    {
        // The result is cached in the link forever. Calling this before registerProgram has
        // recorded every direct subtype would freeze an incomplete list. The returned array is
        // shared, so callers must not modify it.
        SubtypeLink link = this.getSubtypeLink(key);
        TypeKey[] interfaces = link.allSubtypes;
        if (interfaces == null)
        {
            // Starts from the direct subtypes and appends the full subtype list of each one. For
            // example, if A has direct subtypes B and C, and B has D, the result is [B, C] + [D] +
            // [] = [B, C, D]. A type with no subtypes gets an empty array, because getSubtypeLink
            // creates an empty link on demand.
            interfaces = link.directSubtypes;
            TypeKey[] superInterfaces = link.directSubtypes;
            for (TypeKey superInterface : superInterfaces)
            {
                TypeKey[] superInterfaces2 = getAllSubtypes(superInterface);

                int depth = interfaces.length;
                int depth2 = superInterfaces2.length;
                TypeKey[] carrier = new TypeKey[depth + depth2];
                System.arraycopy(interfaces, 0, carrier, 0, depth);
                System.arraycopy(superInterfaces2, 0, carrier, depth, depth2);
                interfaces = carrier;
            }
            link.allSubtypes = interfaces;
        }
        return interfaces;
    }

    /**
     * Gets the methods overridden by the given method in the super classes and in the interfaces of the type
     * hierarchy.
     *
     * @param concreteMethod
     *            The method.
     * @return The cached overridden methods.
     */
    public MethodDef[] getOverriddenMethods(MethodDef concreteMethod)
    {
        OverrideLink cache = this.getOverrideLink(concreteMethod);
        MethodDef[] indirectMethods = cache.overridden;
        if (indirectMethods == null)
        {
            com.bravetor.soar.model.key.MethodKey key = concreteMethod.getKey();
            com.bravetor.soar.model.TypeDef type = this.getType(key.getOwner());

            // Static, private and constructor methods override nothing. The owner name is compared
            // by reference, so it must be the same interned array as objectTypeName.
            if (!this.isOverridable(concreteMethod)
                    // Methods of Object override nothing
                    || key.getOwner().getName() == this.config.objectTypeName)
            {
                indirectMethods = new MethodDef[0];
            }
            else
            {
                com.bravetor.util.GrowableList<MethodDef> overrides = new com.bravetor.util.GrowableList<>();
                // First the super class chain. Each super class may declare a method with the same
                // name and descriptor that this method can override.
                TypeKey typeKey = type.getSuperKey();
                while (typeKey != null)
                {
                    com.bravetor.soar.model.TypeDef superType = this.getType(typeKey);
                    MethodDef overridden = this.findOverride(concreteMethod, superType);
                    if (overridden != null && overridden != concreteMethod)
                    {
                        overrides.add(overridden);
                    }
                    typeKey = superType.getSuperKey();
                }

                // Then the interfaces declared by the type itself and by every super class,
                // including their super interfaces.
                typeKey = type.getKey();
                while (typeKey != null)
                {
                    com.bravetor.soar.model.TypeDef hierarchyType = this.getType(typeKey);
                    collectInterfaceOverrides(concreteMethod, overrides, hierarchyType.getInterfaceKeys());
                    typeKey = hierarchyType.getSuperKey();
                }

                // A class method inherited by a subclass can implement an interface that only the
                // subclass declares, so the interfaces of all subtypes are searched as well.
                if (type.isClass())
                {
                    // Interfaces of the subtypes
                    TypeKey[] interfaces = this.getAllSubtypes(type.getKey());
                    for (TypeKey intf : interfaces)
                    {
                        collectInterfaceOverrides(concreteMethod, overrides, this.getType(intf).getInterfaceKeys());
                    }
                }
                indirectMethods = overrides.toArray(new MethodDef[overrides.size()]);
            }
            // Cached even when empty. The cache is kept per MethodDef, not per key.
            cache.overridden = indirectMethods;
        }
        return indirectMethods;
    }

    private void collectInterfaceOverrides(MethodDef concreteMethod, com.bravetor.util.GrowableList<MethodDef> overrides, TypeKey[] interfaces)
    {
        com.bravetor.soar.model.key.MethodKey key = concreteMethod.getKey();
        byte[] methodName = key.getName();
        byte[] methodDescriptor = key.getDescriptor();

        for (TypeKey intf : interfaces)
        {
            com.bravetor.soar.model.TypeDef type = this.getType(intf);
            MethodDef overridden = type.findMethod(methodName, methodDescriptor);
            if (overridden != null)
            {
                // A matching interface method adds its own overridden methods first, then itself.
                // The walk continues into its super interfaces whether or not it matched.
                if (this.canOverride(overridden, concreteMethod))
                {
                    MethodDef[] indirectMethods = this.getOverriddenMethods(overridden);
                    for (MethodDef indirectMethod : indirectMethods)
                    {
                        overrides.add(indirectMethod);
                    }
                    overrides.add(overridden);
                }
            }
            collectInterfaceOverrides(concreteMethod, overrides, type.getInterfaceKeys());
        }
    }

    /**
     * Gets the methods of the subtypes that override the given method. The result is cached only for overridable
     * methods.
     *
     * @param concreteMethod
     *            The method.
     * @return The overriding methods.
     */
    public MethodDef[] getOverridingMethods(MethodDef concreteMethod)
    {
        OverrideLink cache = this.getOverrideLink(concreteMethod);
        MethodDef[] indirectMethods = cache.overriding;
        if (indirectMethods == null)
        {
            // Non-overridable methods get a new empty array on every call and are never cached.
            if (!this.isOverridable(concreteMethod))
            {
                indirectMethods = new MethodDef[0];
            }
            else
            {
                com.bravetor.soar.model.key.MethodKey key = concreteMethod.getKey();
                byte[] methodName = key.getName();
                byte[] methodDescriptor = key.getDescriptor();

                TypeKey methodOwner = key.getOwner();
                com.bravetor.soar.model.TypeDef type = this.getType(methodOwner);

                TypeKey[] superInterfaces = this.getAllSubtypes(methodOwner);

                com.bravetor.util.GrowableList<MethodDef> interfaceMethods = new com.bravetor.util.GrowableList<>();

                for (TypeKey superInterface : superInterfaces)
                {
                    com.bravetor.soar.model.TypeDef subtype = this.getType(superInterface);
                    MethodDef interfaceMethod = null;
                    // For an interface method, a subtype may inherit the implementation from one
                    // of its super classes, so the subtype's whole hierarchy is searched. For a
                    // class method, only methods the subtype declares count.
                    if (type.isInterface())
                    {
                        interfaceMethod = this.lookupMethodNamed(subtype, methodName, methodDescriptor);
                    }
                    else
                    {
                        interfaceMethod = subtype.findMethod(methodName, methodDescriptor);
                    }

                    if (interfaceMethod != null && this.canOverride(interfaceMethod, concreteMethod))
                    {
                        interfaceMethods.add(interfaceMethod);
                    }
                }

                indirectMethods = interfaceMethods.toArray(new MethodDef[interfaceMethods.size()]);
                cache.overriding = indirectMethods;
            }
        }
        return indirectMethods;
    }

    /**
     * Gets the cached override links of a method.
     */
    private OverrideLink getOverrideLink(MethodDef concreteMethod)
    {
        // One link per MethodDef holds both caches, filled independently on first use.
        OverrideLink cache = this.methodLinks.get(concreteMethod);
        if (cache == null)
        {
            cache = new OverrideLink(concreteMethod);
            this.methodLinks.put(concreteMethod, cache);
        }
        return cache;
    }

    /**
     * Tests if the method is neither static, private nor a constructor.
     */
    public boolean isOverridable(MethodDef methodToTest)
    {
        return !(methodToTest.isStatic() || methodToTest.isPrivate() || this.isConstructor(methodToTest));
    }

    /**
     * Tests if the method is a constructor.
     *
     * @param methodToTest
     *            The method to test.
     * @return <code>true</code> if it is a constructor, <code>false</code> otherwise.
     */
    public boolean isConstructor(MethodDef methodToTest)
    {
        return !(methodToTest.isStatic()) && methodToTest.getKey().getName() == this.config.constructorName;
    }

    /**
     * Gets the implementation of the given method in the type hierarchy.
     *
     * @param type
     *            The receiver type.
     * @param methodKey
     *            The method key.
     * @return null if no implementation was found.
     */
    @org.eclipse.jdt.annotation.Nullable
    public MethodDef lookupMethod(com.bravetor.soar.model.TypeDef type, com.bravetor.soar.model.key.MethodKey methodKey)
    {
        byte[] methodName = methodKey.getName();
        byte[] methodDescriptor = methodKey.getDescriptor();
        return this.lookupMethodNamed(type, methodName, methodDescriptor);
    }

    /**
     * Gets the implementation of the given method in the type hierarchy. For a class, the super class chain is
     * searched first, then the interfaces.
     */
    @org.eclipse.jdt.annotation.Nullable
    public MethodDef lookupMethodNamed(com.bravetor.soar.model.TypeDef receiver, byte[] mName, byte[] mDescriptor)
    {
        // For a class, the whole super class chain is searched before any interface, so a method
        // inherited from a class wins over one from an interface. After that, only the receiver's
        // own interfaces are searched, each one recursively.
        if (receiver.isClass())
        {
            com.bravetor.soar.model.TypeDef cb = receiver;
            MethodDef result;
            do
            {
                result = cb.findMethod(mName, mDescriptor);
                if (result != null)
                {
                    return result;
                }

                TypeKey c = cb.getSuperKey();
                if (c == null)
                {
                    break;
                }
                cb = this.getType(c);
            } while (true);

            // Search in the interfaces
            TypeKey[] interfaces = receiver.getInterfaceKeys();
            for (TypeKey intfs : interfaces)
            {
                com.bravetor.soar.model.TypeDef interfaceType = this.getType(intfs);
                result = this.lookupMethodNamed(interfaceType, mName, mDescriptor);
                if (result != null)
                {
                    return result;
                }
            }

            return null;
        }
        // For an interface: itself first, then its parent interfaces depth-first, then its super
        // type if it has one.
        assert receiver.isInterface();
        {
            MethodDef result = receiver.findMethod(mName, mDescriptor);
            if (result != null)
            {
                return result;
            }

            // Search in the parent interfaces
            TypeKey[] interfaces = receiver.getInterfaceKeys();
            for (TypeKey intfs : interfaces)
            {
                com.bravetor.soar.model.TypeDef interfaceType = this.getType(intfs);
                result = this.lookupMethodNamed(interfaceType, mName, mDescriptor);
                if (result != null)
                {
                    return result;
                }
            }

            TypeKey c = receiver.getSuperKey();
            if (c != null)
            {
                return this.lookupMethodNamed(this.getType(c), mName, mDescriptor);
            }

            return null;
        }
    }

    /**
     * Gets the field of the given key in the type hierarchy.
     */
    @org.eclipse.jdt.annotation.Nullable
    public FieldDef lookupField(com.bravetor.soar.model.TypeDef receiver, FieldKey fieldKey)
    {
        byte[] fName = fieldKey.getName();
        byte[] fDescriptor = fieldKey.getDescriptor();
        return this.lookupFieldNamed(receiver, fName, fDescriptor);
    }

    /**
     * Gets the field in the type, then in its interfaces, then in its super classes.
     */
    @org.eclipse.jdt.annotation.Nullable
    public FieldDef lookupFieldNamed(com.bravetor.soar.model.TypeDef receiver, byte[] fName, byte[] fDescriptor)
    {
        // Search order: fields declared by the receiver, then its interfaces recursively, then
        // only the fields declared along the super class chain.
        FieldDef result = receiver.findField(fName, fDescriptor);
        if (result != null)
        {
            return result;
        }

        // Search in all parent interfaces
        TypeKey[] interfaces = receiver.getInterfaceKeys();
        for (TypeKey intf : interfaces)
        {
            com.bravetor.soar.model.TypeDef interfaceType = this.getType(intf);
            result = this.lookupFieldNamed(interfaceType, fName, fDescriptor);
            if (result != null)
            {
                return result;
            }
        }

        // Search in super type
        TypeKey superTypeKey = receiver.getSuperKey();
        while (superTypeKey != null)
        {
            receiver = this.getType(superTypeKey);
            result = receiver.findField(fName, fDescriptor);
            if (result != null)
            {
                return result;
            }
            superTypeKey = receiver.getSuperKey();
        }

        return null;
    }

    /**
     * Tests if the target method can override the current method.
     *
     * @param current
     *            The current method.
     * @param target
     *            The target method.
     * @return <code>true</code> if both methods are overridable and, for a package-private target, in the same
     *         package.
     */
    public boolean canOverride(MethodDef current, MethodDef target)
    {
        com.bravetor.soar.model.key.MethodKey currentKey = current.getKey();
        com.bravetor.soar.model.key.MethodKey targetKey = target.getKey();

        // Name and descriptor are compared by reference, so both keys must hold the same interned
        // arrays.
        assert targetKey.getName() == currentKey.getName() && targetKey.getDescriptor() == currentKey.getDescriptor();

        if (this.isOverridable(target) && this.isOverridable(current))
        {
            // A package-private target overrides only methods owned by a type in its own package.
            if (target.isPackagePrivate())
            {
                return currentKey.getOwner().isSamePackage(targetKey.getOwner());
            }
            return true;
        }
        return false;
    }

    /**
     * Gets the method of the given type that can override the given method.
     *
     * @param method
     *            The method.
     * @param newType
     *            The type to look into.
     * @return <code>null</code> if no such method was found.
     */
    @org.eclipse.jdt.annotation.Nullable
    public MethodDef findOverride(MethodDef method, com.bravetor.soar.model.TypeDef newType)
    {
        com.bravetor.soar.model.key.MethodKey key = method.getKey();

        MethodDef candidate = newType.findMethod(key.getName(), key.getDescriptor());
        if (candidate != null && this.canOverride(method, candidate))
        {
            return candidate;
        }
        return null;
    }

    /**
     * Tests if <code>candidate</code> is <code>methodOwner</code> or one of its super types.
     *
     * @param methodOwner
     *            The type.
     * @param candidate
     *            The candidate super type.
     * @return <code>true</code> if it is, <code>false</code> otherwise.
     */
    public boolean isSubtypeOfType(com.bravetor.soar.model.TypeDef methodOwner, com.bravetor.soar.model.TypeDef candidate)
    {
        return this.isSubtypeOf(methodOwner, candidate.getKey());
    }

    /**
     * Tests if the candidate is the type or one of its super types.
     *
     * @param methodOwner
     *            The type.
     * @param candidateKey
     *            The candidate super type name.
     * @return {@code true} if it is, {@code false} otherwise.
     */
    public boolean isSubtypeOf(com.bravetor.soar.model.TypeDef methodOwner, TypeKey candidateKey)
    {
        if (methodOwner.getKey().equals(candidateKey))
        {
            return true;
        }

        TypeKey superTypeKey = methodOwner.getSuperKey();
        if (superTypeKey != null && this.isSubtypeOf(getType(superTypeKey), candidateKey))
        {
            return true;
        }

        TypeKey[] interfaces = methodOwner.getInterfaceKeys();
        for (TypeKey interfaceKey : interfaces)
        {
            if (this.isSubtypeOf(getType(interfaceKey), candidateKey))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Tests if the candidate is the type or one of its super types.
     *
     * @param current
     *            The type.
     * @param candidate
     *            The candidate super type.
     * @return {@code true} if it is, {@code false} otherwise.
     */
    public boolean isSubtypeKey(TypeKey current, TypeKey candidate)
    {
        return this.isSubtypeOf(this.getType(current), candidate);
    }

    /**
     * Tests if the expected type is assignable to the source type. Arrays must have the same dimension count and
     * assignable elements, and any array is assignable to <code>Object</code>.
     *
     * @param expected
     *            The tested type.
     * @param source
     *            The target type.
     */
    public boolean isAssignableTo(TypeRef expected, TypeRef source)
    {
        if (expected.isArray())
        {
            com.bravetor.soar.model.key.ArrayType straightExpected = (com.bravetor.soar.model.key.ArrayType) expected;
            if (source.isArray())
            {
                com.bravetor.soar.model.key.ArrayType straightSource = (com.bravetor.soar.model.key.ArrayType) source;
                // Arrays must match in dimension count first. For example, int[][] against int[]
                // is false before element types are looked at.
                if (straightExpected.getDimensions() != straightSource.getDimensions())
                {
                    return false;
                }

                if (straightExpected.isPrimitiveArray())
                {
                    if (straightSource.isPrimitiveArray())
                    {
                        return straightExpected.getPrimitiveType() == straightSource.getPrimitiveType();
                    }
                    return false;
                }
                if (straightSource.isPrimitiveArray())
                {
                    return false;
                }
                // With equal dimensions and neither side primitive, the element types decide. For
                // example, String[][] against Object[][] becomes String against Object.
                return this.isAssignableTo(straightExpected.getElementType(), straightSource.getElementType());
            }
            // An array is assignable to a non-array type only when that type is the Object type.
            // For example, String[] to Object is true, and String[] to any other class is false.
            com.bravetor.soar.model.TypeDef superObject = this.getType((TypeKey) source);
            return superObject == this.getObjectType();
        }
        TypeKey subtypeKey = (TypeKey) expected;

        // A non-array type is never assignable to an array type.
        if (source.isArray())
        {
            return false;
        }

        return this.isSubtypeKey(subtypeKey, (TypeKey) source);
    }

// //////////////////////////////////////////////////////////////////////////////////////
// ### Logging
// //////////////////////////////////////////////////////////////////////////////////////

    /**
     * Logs a selection message.
     */
    public void log(String message)
    {
        com.bravetor.soar.Soar hub = this.soar;
        // Selection messages are only built into the log at level 1 when that level is enabled.
        if (hub.isLogEnabled(1, false))
        {
            hub.log(1, "[SOAR-S] " + message);
        }
    }

// //////////////////////////////////////////////////////////////////////////////////////
// ### Output file names
// //////////////////////////////////////////////////////////////////////////////////////

    public String getClinitMapFileName()
    {
        return this.getOutputBaseName() + ".clinitmap";
    }

    public String getSharedObjectFileName()
    {
        return this.getOutputBaseName() + ".so";
    }

    public String getOutputBaseName()
    {
        return this.getPreferences().getOutputBaseName();
    }

// //////////////////////////////////////////////////////////////////////////////////////
// ### Outputs
// //////////////////////////////////////////////////////////////////////////////////////

    public SoarMapWriter getMapWriter()
    {
        return this.mapWriter;
    }

    public String getSelectorMapFileName()
    {
        return this.getOutputBaseName() + ".selectormap";
    }

    public boolean isDebug()
    {
        return this.getPreferences().debug;
    }

    private void checkDebug()
    {
        com.is2t.product.error.ErrorCollector reports = this.getReports();
        boolean debug = this.isDebug();
        if (debug)
        {
            reports.report(new LinkErrors().debugNotSupported());
        }
    }

// //////////////////////////////////////////////////////////////////////////////////////
// ### Collectors
// //////////////////////////////////////////////////////////////////////////////////////

    public BlockInfo[] getBlocks()
    {
        assert this.blockArray != null;

        return this.blockArray;
    }

    public MethodDef[] getMethods()
    {
        assert this.methodArray != null;

        return this.methodArray;
    }

    public com.bravetor.soar.model.TypeDef[] getTypes()
    {
        assert this.typeArray != null;

        return this.typeArray;
    }

    public FieldDef[] getFields()
    {
        assert this.fieldArray != null;

        return this.fieldArray;
    }

// //////////////////////////////////////////////////////////////////////////////////////
// ### Elf writers
// //////////////////////////////////////////////////////////////////////////////////////

    protected com.bravetor.soar.linker.writer.SharedObjectWriter createWriter()
    {
        com.bravetor.soar.linker.writer.SharedObjectWriter result;
        if (vm.getArchitecture() == 0)
        {
            result = new com.bravetor.soar.writer.DefaultInstructionWriter(this);
        }
        else if (vm.getArchitecture() == 1)
        {
            result = new com.bravetor.soar.linker.writer.AlternateSharedObjectWriter(this);
        }
        else
        {
            // Any architecture value other than the two handled above aborts with a load
            // exception.
            throw new com.bravetor.soar.loader.LoadException().withCode(2);
        }
        return result;
    }

// //////////////////////////////////////////////////////////////////////////////////////
// ### Fields
// //////////////////////////////////////////////////////////////////////////////////////

    public boolean isReferenceField(FieldDef field)
    {
        return this.getFieldKind(field) == TypeCodes.REFERENCE;
    }

    public byte getFieldKind(FieldDef field)
    {
        return TypeCodes.of(field.getKey().getDescriptor());
    }

// //////////////////////////////////////////////////////////////////////////////////////
// ### Special types & methods
// //////////////////////////////////////////////////////////////////////////////////////

    /**
     * @return The root type.
     */
    public com.bravetor.soar.model.TypeDef getRootType()
    {
        return this.getTypeByName(this.config.rootTypeName);
    }

    /**
     * The <code>Object</code> type.
     */
    public com.bravetor.soar.model.TypeDef getObjectType()
    {
        return this.getTypeByName(this.config.objectTypeName);
    }

    /**
     * Gets a one-dimension array type of primitive type code 5.
     */
    public com.bravetor.soar.model.key.ArrayType getPrimitiveArrayType()
    {
        return new com.bravetor.soar.model.key.ArrayType((byte) 5, 1,
                com.bravetor.soar.model.key.Origins.INTERNAL);
    }

    public com.bravetor.soar.model.key.ArrayType getObjectArrayType()
    {
        return new com.bravetor.soar.model.key.ArrayType(this.getObjectType().getKey(), 1, com.bravetor.soar.model.key.Origins.INTERNAL);
    }

    public com.bravetor.soar.model.key.ArrayType getPersistentArrayType()
    {
        return new com.bravetor.soar.model.key.ArrayType(this.getPersistentType().getKey(), 1, com.bravetor.soar.model.key.Origins.INTERNAL);
    }

    public com.bravetor.soar.model.TypeDef getPersistentType()
    {
        return this.getTypeByName(this.config.persistentTypeName);
    }

    /**
     * Gets the key of the stub type.
     */
    public TypeKey getStubTypeKey()
    {
        return new TypeKey(this.config.stubTypeName, com.bravetor.soar.model.key.Origins.INTERNAL);
    }

    public Worklist getWorklist()
    {
        return this.worklist;
    }

// //////////////////////////////////////////////////////////////////////////////
// // ### Selectors
// //////////////////////////////////////////////////////////////////////////////

    /**
     * Gets the selector of the <code>Object</code> type.
     *
     * @return The selector.
     */
    public Selector getObjectSelector()
    {
        return this.getSelector(this.getObjectType());
    }

    /**
     * Creates the root selector if not called before.
     */
    private void createRootSelector()
    {
        if (this.rootSelector == null)
        {
            com.bravetor.soar.model.TypeDef rootType = this.getRootType();
            com.bravetor.soar.linker.selector.tree.RootSelector root;
            this.rootSelector = root = new com.bravetor.soar.linker.selector.tree.RootSelector(rootType);
            // Registered under the root type, so getSelector returns this root selector for it
            // instead of building a plain one.
            this.selectorByType.put(rootType, root);
        }
    }

    /**
     * Gets the root selector.
     */
    public Selector getRootSelector()
    {
        assert this.rootSelector != null;

        return this.rootSelector;
    }

    /**
     * Gets the selector of the persistent type.
     */
    public Selector getPersistentSelector()
    {
        com.bravetor.soar.model.TypeDef persistentType = this.getPersistentType();
        return this.getSelector(persistentType);
    }

    public com.bravetor.soar.linker.selector.tree.ArraySelector getPrimitiveArraySelector()
    {
        com.bravetor.soar.linker.selector.tree.ArraySelector lists = this.primitiveArraySelector;
        if (lists == null)
        {
            // Created on first use. This must not happen before createRootSelector, because the
            // root selector is the parent.
            this.primitiveArraySelector = lists = new com.bravetor.soar.linker.selector.tree.ArraySelector(this.getRootSelector(), this.getPrimitiveArrayType());
        }
        return lists;
    }

    public com.bravetor.soar.linker.selector.tree.ArraySelector getPersistentArraySelector()
    {
        com.bravetor.soar.linker.selector.tree.ArraySelector lists = this.persistentArraySelector;
        if (lists == null)
        {
            this.persistentArraySelector = lists = new com.bravetor.soar.linker.selector.tree.ArraySelector(this.getRootSelector(), this.getPersistentArrayType());
        }
        return lists;
    }

    public com.bravetor.soar.linker.selector.tree.ArraySelector getObjectArraySelector()
    {
        com.bravetor.soar.linker.selector.tree.ArraySelector lists = this.objectArraySelector;
        if (lists == null)
        {
            this.objectArraySelector = lists = new com.bravetor.soar.linker.selector.tree.ArraySelector(this.getRootSelector(), this.getObjectArrayType());
        }
        return lists;
    }

    public String main()
    {
        return "main";
    }

    public String getNativeErrorMessage()
    {
        return "Non immortal object passed to native method";
    }

    public String getKernelName()
    {
        return "KERNEL";
    }

    public String getStreamClosedMessage()
    {
        return "Stream closed";
    }

    public ist.microjvm.MachineSpec getVm()
    {
        return this.vm;
    }

    /**
     * Gets the linker symbol table.
     */
    public com.bravetor.soar.pool.StringTable getSymbolTable()
    {
        return this.symbolTable;
    }

    /**
     * Gets the key of the uncaught exception handler method.
     *
     * @return The method key.
     */
    public com.bravetor.soar.model.key.MethodKey getUncaughtHandlerKey()
    {
        LinkerConfig config = this.getConfig();
        TypeKey uehKey = new TypeKey(config.handlerTypeName, com.bravetor.soar.model.key.Origins.INTERNAL);
        com.bravetor.soar.model.key.MethodKey method = new com.bravetor.soar.model.key.MethodKey(uehKey, config.handlerMethodName, config.handlerDescriptor, com.bravetor.soar.model.key.Origins.INTERNAL);
        return method;
    }

    /**
     * Gets the selector count of the resolver.
     *
     * @return The selector count.
     */
    public int getSelectorCount()
    {
        return this.resolver.getSelectorCount();
    }

    public boolean describesAllTypes()
    {
        return this.getPreferences().describeAllTypes();
    }

    /**
     * Tests if the type must be described. Primitive arrays are not; other arrays are when their element type is.
     *
     * @return {@code true} if the type is described, {@code false} otherwise.
     */
    public boolean isDescribed(TypeRef type)
    {
        if (this.describesAllTypes())
        {
            return true;
        }

        if (type.isArray())
        {
            com.bravetor.soar.model.key.ArrayType straightArray = (com.bravetor.soar.model.key.ArrayType) type;

            // Primitive arrays are never described unless all types are. Other arrays follow their
            // element type: String[][] is described exactly when String is.
            if (straightArray.isPrimitiveArray())
            {
                return false;
            }
            return this.isDescribed(straightArray.getElementType());
        }

        TypeKey key = (TypeKey) type;
        com.bravetor.soar.model.TypeDef typeDef = this.getType(key);
        return typeDef.isDescribed();
    }

    /**
     * Tests if the type is kept. Primitive arrays are; other arrays are when their element type is.
     *
     * @return {@code true} if the type is kept, {@code false} otherwise.
     */
    public boolean isKept(TypeRef type)
    {
        if (type.isArray())
        {
            com.bravetor.soar.model.key.ArrayType straightArray = (com.bravetor.soar.model.key.ArrayType) type;

            // Unlike isDescribed, primitive arrays always count as kept.
            if (straightArray.isPrimitiveArray())
            {
                return true;
            }
            // Perform check on inner type.
            return this.isKept(straightArray.getElementType());
        }

        com.bravetor.soar.model.TypeDef typeDef = this.getType((TypeKey) type);
        return typeDef.isKept();
    }

    /**
     * Tests if the type is both kept and described.
     */
    public boolean isKeptAndDescribed(TypeRef type)
    {
        return this.isKept(type) && this.isDescribed(type);
    }

    /**
     * Tests if the type or array type is selected.
     *
     * @param type
     *            The type.
     */
    public final boolean isTypeRefSelected(TypeRef type)
    {
        if (type.isArray())
        {
            return this.blockMap.get((com.bravetor.soar.model.key.ArrayType) type) != null;
        }
        return this.typeMap.get((TypeKey) type) != null;
    }

    /**
     * Tests if the method is reachable.
     *
     * @param method
     *            The method.
     * @return <code>true</code> if the method is selected, <code>false</code> otherwise.
     */
    public boolean isMethodReachable(MethodDef method)
    {
        return this.isMethodSelected(method);
    }

    /**
     * Tests if the type is reachable.
     *
     * @param withKey
     *            The type.
     * @return <code>true</code> if the type is selected, <code>false</code> otherwise.
     */
    public boolean isTypeReachable(TypeRef withKey)
    {
        return this.isTypeRefSelected(withKey);
    }

    /**
     * Gets the program.
     */
    public Program getProgram()
    {
        return this.program;
    }

    /**
     * Returns true if the type hierarchy contains more than one reachable non-abstract method among the given
     * method and its overriding methods, or if an overridden method does.
     *
     * @param method
     *            The method.
     * @return true if there are several implementations, false otherwise.
     */
    public boolean hasMultipleImplementations(MethodDef method)
    {
        // If any overridden method has several implementations, that is enough. This is checked
        // first, recursively up the hierarchy.
        MethodDef[] superMethods = this.getOverriddenMethods(method);
        for (MethodDef superMethod : superMethods)
        {
            if (this.hasMultipleImplementations(superMethod))
            {
                return true;
            }

        }

        // The method itself counts 1 when it is concrete and reachable. For example, an abstract
        // method with two reachable concrete overrides gives 0 + 1 + 1 = 2, and the method returns
        // true at the second one.
        int count = this.isConcreteReachable(method) ? 1 : 0;

        MethodDef[] methods = this.getOverridingMethods(method);
        for (MethodDef subMethod : methods)
        {
            if (this.isConcreteReachable(subMethod))
            {
                ++count;
                if (count > 1)
                {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Tests whether the method is not abstract and is reachable.
     *
     * @param method
     *            The method.
     * @return {@code true} if and only if the method is not abstract and is reachable.
     */
    private boolean isConcreteReachable(MethodDef method)
    {
        return !method.isAbstract() && this.isMethodReachable(method);
    }

    /**
     * Returns the only implementation of the given method: the method itself, an overridden method or an
     * overriding method.
     *
     * @param method
     *            The method.
     * @return The implementation, or null.
     */
    @org.eclipse.jdt.annotation.Nullable
    public MethodDef getUniqueImplementation(MethodDef method)
    {
        // Precondition: callers must have checked hasMultipleImplementations, so at most one of
        // the candidates below is concrete and reachable.
        assert !this.hasMultipleImplementations(method);

        // The order is the method itself, then the overridden methods, then the overriding ones.
        // Null means no reachable concrete implementation exists.
        if (this.isConcreteReachable(method))
        {
            return method;
        }

        MethodDef[] superMethods = this.getOverriddenMethods(method);
        for (MethodDef superMethod : superMethods)
        {
            if (this.isConcreteReachable(superMethod))
            {
                return superMethod;
            }
        }

        MethodDef[] methods = this.getOverridingMethods(method);
        for (MethodDef subMethod : methods)
        {
            if (this.isConcreteReachable(subMethod))
            {
                return subMethod;
            }
        }

        return null;
    }

// //////////////////////////////////////////////////////////////////////
// ### Inherited abstract methods
// //////////////////////////////////////////////////////////////////////

    /**
     * Adds to an abstract class the abstract methods of its interfaces that are implemented in an interface, after
     * processing its super classes. Fails on a cyclic hierarchy.
     */
    private void inheritAbstractMethods(ArrayList<TypeKey> inherited, com.bravetor.soar.model.TypeDef type)
    {
        // A type already resolved is left unchanged, so a super class shared by several classes is
        // not processed again through this check.
        if (type.isResolved())
        {
            return;
        }

        TypeKey superType = type.getSuperKey();
        if (superType != null)
        {
            // The chain already contains this super type, so the hierarchy loops. For A extends B
            // extends A, the list starts as [A], B is added, and meeting A again reports a cyclic
            // hierarchy.
            if (inherited.contains(superType))
            {
                throw new LinkErrors().cyclicHierarchy(this.getNamer().encode(superType));
            }

            inherited.add(superType);
            com.bravetor.soar.model.TypeDef superTypeDef = this.getType(superType);

            // Recurse on super type
            this.inheritAbstractMethods(inherited, superTypeDef);
        }

        MethodDef[] declaredStaticMethods;
        TypeKey[] interfaces = type.getInterfaceKeys();
        // Only abstract classes that declare interfaces directly get inherited methods here.
        // Interfaces declared by super classes were handled on those classes by the recursion
        // above.
        if (type.isAbstract() && interfaces.length > 0)
        {
            // Gets all interfaces hierarchy
            com.bravetor.util.GrowableList<TypeKey> hierarchy = new com.bravetor.util.GrowableList<>();
            hierarchy.addAll(interfaces);

            com.bravetor.util.GrowableList<com.bravetor.soar.model.key.MethodKey> keys = new com.bravetor.util.GrowableList<>();
            for (int i = -1; ++i < hierarchy.size();)
            {
                TypeKey superTypeKey = hierarchy.get(i);
                assert superTypeKey != null;
                com.bravetor.soar.model.TypeDef inheritingType = this.getType(superTypeKey);
                hierarchy.addAll(inheritingType.getInterfaceKeys());

                this.collectInterfaceMethods(type, inheritingType, keys);
            }

            // New methods first, then the declared ones
            int keyCount = keys.size();
            MethodDef[] methodKeys = type.getMethods();
            int methodCount = methodKeys.length;
            // The added abstract methods come first, then the declared ones. The added methods are
            // owned by this class.
            declaredStaticMethods = new MethodDef[keyCount + methodCount];
            for (int i = 0; i < keyCount; ++i)
            {
                com.bravetor.soar.model.key.MethodKey key = keys.get(i);
                assert key != null;
                // Public abstract
                declaredStaticMethods[i] = new MethodDef(key, 1025);
            }

            System.arraycopy(methodKeys, 0, declaredStaticMethods, keyCount, methodCount);
        }
        else
        {
            declaredStaticMethods = type.getMethods();
        }

        type.setMethods(declaredStaticMethods);
    }

    /**
     * Collects, as keys owned by the given type, the methods of the interface whose implementation found from the
     * type is declared in an interface.
     *
     * @param type
     *            The type.
     * @param interfaceType
     *            The interface.
     * @param keys
     *            The collected keys.
     */
    private void collectInterfaceMethods(com.bravetor.soar.model.TypeDef type, com.bravetor.soar.model.TypeDef interfaceType, com.bravetor.util.GrowableList<com.bravetor.soar.model.key.MethodKey> keys)
    {
        // Interfaces are expected to have no implemented methods, only declared ones.
        assert interfaceType.getImplementedMethods().length == 0;

        TypeKey receiver = type.getKey();

        MethodDef[] interfaceMethods = interfaceType.getMethods();
        for (MethodDef interfaceMethod : interfaceMethods)
        {
            com.bravetor.soar.model.key.MethodKey methodKey = interfaceMethod.getKey();

            MethodDef method = this.lookupMethod(type, methodKey);
            if (method != null)
            {
                TypeKey owner = method.getKey().getOwner();
                com.bravetor.soar.model.TypeDef superType = this.getType(owner);
                // Only methods whose lookup from the class ends in an interface are added. A
                // method some class in the chain declares is already inherited.
                if (superType.isInterface())
                {
                    // The same interface method can be met through several interfaces of the
                    // hierarchy, so a key already collected is skipped.
                    if (keys.contains(new com.bravetor.soar.model.key.MethodKey(receiver, methodKey.getName(), methodKey.getDescriptor(), SelectOrigin.INSTANCE)))
                    {
                        continue;
                    }
                    keys.add(new com.bravetor.soar.model.key.MethodKey(receiver, methodKey.getName(), methodKey.getDescriptor(), SelectOrigin.INSTANCE));
                }
            }
        }
    }

// //////////////////////////////////////////////////////////////////////
// ### Selectors
// //////////////////////////////////////////////////////////////////////

    public boolean isExtendedSelection()
    {
        return false;
    }

    /**
     * Tests the given type.
     *
     * @param type
     *            The type key.
     */
    public abstract boolean acceptsType(TypeKey type);

    /**
     * Gets the selector of a type, created on first use.
     */
    public Selector getSelector(com.bravetor.soar.model.TypeDef scheduled)
    {
        Selector selector = this.selectorByType.get(scheduled);
        if (selector == null)
        {
            // Every type selector hangs below the root selector, so this also requires
            // createRootSelector to have run.
            selector = new Selector(this.getRootSelector(), scheduled);
            this.selectorByType.put(scheduled, selector);
        }
        return selector;
    }

// //////////////////////////////////////////////////////////////////////
// ### Hooks
// //////////////////////////////////////////////////////////////////////

    @org.eclipse.jdt.annotation.Nullable
    public byte[] getAdditionalData()
    {
        return null;
    }

// //////////////////////////////////////////////////////////////////////
// ### Static fields
// //////////////////////////////////////////////////////////////////////

    /**
     * Places a static field without target in the section matching the size of its type.
     *
     * @param e
     *            The elf writer.
     * @param key
     *            The field.
     */
    public void writeStaticField(com.bravetor.soar.linker.writer.ElfWriter e, FieldDef key)
    {
        FieldKey fieldKey = key.getKey();
        com.is2t.elf.model.ElfSymbol pointer = e.getFieldSymbol(fieldKey);
        // Only fields with no target yet are placed, so a second call keeps the first section.
        if (pointer.target == null)
        {
            com.is2t.elf.model.ElfSymbol targetFlags;
            byte[] typeName = fieldKey.getDescriptor();
            if (typeName.length == 1)
            {
                switch (typeName[0])
                {
                    case 'Z':
                    case 'B':
                    {
                        targetFlags = e.byteFieldSection();
                        break;
                    }
                    case 'C':
                    case 'S':
                    {
                        targetFlags = e.shortFieldSection();
                        break;
                    }
                    case 'F':
                    case 'I':
                    {
                        targetFlags = e.intFieldSection();
                        break;
                    }
                    case 'J':
                    case 'D':
                    {
                        targetFlags = e.longFieldSection();
                        break;
                    }
                    default:
                    {
                        targetFlags = this.getReferenceFieldSection(e, fieldKey);
                    }
                }
            }
            else
            {
                targetFlags = this.getReferenceFieldSection(e, fieldKey);
            }
            e.setTarget(pointer, targetFlags);
        }
    }

    /**
     * Gets the section of a reference static field.
     *
     * @param e
     *            The elf writer.
     * @param fieldKey
     *            The field key.
     * @return The section.
     */
    protected com.is2t.elf.model.ElfSymbol getReferenceFieldSection(com.bravetor.soar.linker.writer.ElfWriter e, final FieldKey fieldKey)
    {
        return e.referenceFieldSection();
    }

    /**
     * Tests if the code symbol of the method is exported.
     *
     * @return {@code true} if the method is kept, {@code false} otherwise.
     */
    protected boolean shouldExport(MethodDef method)
    {
        return method.isKept();
    }

    public int getMaxThreads()
    {
        return this.getPreferences().maxThreads;
    }

// //////////////////////////////////////////////////////////////////////
// ### String utils
// //////////////////////////////////////////////////////////////////////

    public byte[] encode(String logicalName)
    {
        // The result comes back through runtime.intern, which is the form the reference
        // comparisons of names in this class rely on.
        return this.runtime.intern(com.bravetor.soar.support.ByteStrings.fromString(logicalName));
    }

    /**
     * @return The memory areas.
     */
    public MemoryAreas getMemory()
    {
        return this.memory;
    }

    /**
     * @return The encoder of the names.
     */
    public com.bravetor.util.Utf8Encoder getEncoder()
    {
        return this.runtime.getEncoder();
    }

    /**
     * Tests if the method is an entry method.
     */
    public boolean isEntry(MethodDef method)
    {
        assert this.entryMethods != null;
        // Linear search by equality over all entry methods. Entry methods must already be
        // collected.
        return java.util.Arrays.asList(this.entryMethods).contains(method);
    }

    /**
     * @return The table of the pooled items.
     */
    public LinkTable getLinkTable()
    {
        return this.linkTable;
    }

    /**
     * @return The option flags of the image: 1 if all types are described, 2 if big-endian.
     */
    public int getOptionFlags()
    {
        // Both conditions together give 1 | 2 = 3, and neither gives 0.
        return (describesAllTypes() ? 1 : 0) | (isBigEndian() ? 2 : 0);
    }

    /**
     * @return The immutable objects described in the image: those that the rodata selected.
     */
    public Iterable<com.bravetor.soar.model.data.DataBlock> getFunctions()
    {
        return this.sectionWriter.getRodata().getSelected();
    }

// /////////////////////////////////////////////////////////////////////////////
// ### Other utils
// /////////////////////////////////////////////////////////////////////////////

    /**
     * Selects the types and array types named in descriptors.
     */
    class DescriptorSelector extends com.bravetor.soar.support.DescriptorParser<byte[]>
    {
        public DescriptorSelector()
        {
            super(LinkerBase.this.runtime);
        }

        @Override
        protected void onClass(byte[] classId)
        {
            com.bravetor.soar.model.TypeDef type = LinkerBase.this.getTypeByName(classId);
            LinkerBase.this.selectType(type);
        }

        @Override
        protected void onClassArray(int length, byte[] arrayType)
        {
            // The descriptor's length is used as the dimension count of the array key.
            TypeKey key = new TypeKey(arrayType, SelectOrigin.INSTANCE);
            LinkerBase.this.selectArray(new com.bravetor.soar.model.key.ArrayType(key, length, SelectOrigin.INSTANCE));
        }

        @Override
        protected void onPrimitive(int index)
        {
            // Nothing to select.
        }

        @Override
        protected void onPrimitiveArray(int index, int primitiveType)
        {
            LinkerBase.this.selectArray(new com.bravetor.soar.model.key.ArrayType((byte) primitiveType, index,
                    SelectOrigin.INSTANCE));
        }

        @Override
        protected void onStart()
        {
            // Nothing to select.
        }

        @Override
        protected void onEnd()
        {
            // Nothing to select.
        }
    }

    /**
     * Direct and transitive subtypes of a given type.
     */
    private static class SubtypeLink
    {
        public final TypeKey key;

        public TypeKey[] directSubtypes;

        @org.eclipse.jdt.annotation.Nullable
        public TypeKey[] allSubtypes;

        public SubtypeLink(TypeKey key)
        {
            this.key = key;
            this.directSubtypes = new TypeKey[0];
        }

        /**
         * Each addition copies into an array one longer. For example, 2 direct subtypes become 3,
         * with the new one last. allSubtypes is not reset here, so additions made after
         * getAllSubtypes has cached a list are not seen by it.
         */
        public void add(TypeKey member)
        {
            TypeKey[] carrier = new TypeKey[this.directSubtypes.length + 1];
            System.arraycopy(this.directSubtypes, 0, carrier, 0, this.directSubtypes.length);
            carrier[carrier.length - 1] = member;
            this.directSubtypes = carrier;
        }
    }

    /**
     * Cached overriding and overridden methods of a method.
     */
    private static class OverrideLink
    {
        public final MethodDef method;
        @org.eclipse.jdt.annotation.Nullable
        public MethodDef[] overriding;
        @org.eclipse.jdt.annotation.Nullable
        public MethodDef[] overridden;

        public OverrideLink(MethodDef methodKey)
        {
            this.method = methodKey;
        }
    }

    protected static class SelectOrigin implements com.bravetor.soar.model.key.Origin
    {
        /**
         * One shared origin for the keys the linker builds itself during lookups. Its description
         * is "select".
         */
        public static SelectOrigin INSTANCE = new SelectOrigin();

        @Override
        public String describe(com.bravetor.soar.support.NameProvider namer)
        {
            return "select";
        }
    }
}
