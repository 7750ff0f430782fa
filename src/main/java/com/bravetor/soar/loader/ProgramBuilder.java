package com.bravetor.soar.loader;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.eclipse.jdt.annotation.Nullable;

import com.bravetor.soar.image.CodeInfo;
import com.bravetor.soar.image.Relocation;
import com.bravetor.soar.linker.LinkErrors;
import com.bravetor.soar.loader.classfile.ClassFile;
import com.bravetor.soar.loader.classfile.FieldInfo;
import com.bravetor.soar.loader.classfile.MethodInfo;
import com.bravetor.soar.loader.clinit.ClinitLoader;
import com.bravetor.soar.loader.immutables.ImmutableLoader;
import com.bravetor.soar.loader.immutables.ImmutableObjects;
import com.bravetor.soar.loader.immutables.ReferenceCollectingVisitor;
import com.bravetor.soar.loader.ir.BytecodeTranslator;
import com.bravetor.soar.loader.ir.Code;
import com.bravetor.soar.loader.encoder.MethodEncoder;
import com.bravetor.soar.loader.output.GraphConsumer;
import com.bravetor.soar.loader.resolve.Resolver;
import com.bravetor.soar.loader.support.LoadedResource;
import com.bravetor.soar.loader.support.ReferenceSink;
import com.bravetor.soar.loader.support.ResourceLoader;
import com.bravetor.soar.loader.symbol.SymbolTable;
import com.bravetor.soar.model.ClassDefinition;
import com.bravetor.soar.model.FieldDef;
import com.bravetor.soar.model.Instruction;
import com.bravetor.soar.model.MemberRef;
import com.bravetor.soar.model.MethodDef;
import com.bravetor.soar.model.Program;
import com.bravetor.soar.model.StaticFieldDef;
import com.bravetor.soar.model.SymbolInstruction;
import com.bravetor.soar.model.TypeDef;
import com.bravetor.soar.model.data.BlockVisitor;
import com.bravetor.soar.model.data.DataBlock;
import com.bravetor.soar.model.data.Reference;
import com.bravetor.soar.model.data.SymbolDefinition;
import com.bravetor.soar.model.key.MethodKey;
import com.bravetor.soar.model.key.TypeKey;
import com.bravetor.soar.model.types.SourceName;
import com.bravetor.soar.util.ByteFormatter;
import com.bravetor.soar.util.NameEncoder;
import com.bravetor.util.IndexedMap;
import com.is2t.product.error.Location;
import com.is2t.product.error.ProductError;

/**
 * Builds the program of the inputs: it reads the clinit descriptors, the immutables and the class files, translates
 * and encodes the methods, and gathers the types, the natives and the relocations for the linker.
 */
public class ProgramBuilder implements GraphConsumer, ReferenceSink
{
  /** The name of the null immutable. */
  private static final String NULL = "soar_null";

  /** The loader context, over the inputs. */
  private final LoaderContext context;

  /** The translator of the methods. */
  private final BytecodeTranslator translator;

  /** The symbols of the natives. */
  private final Resolver resolver = new Resolver();

  /** The encoder of the translated methods. */
  private final MethodEncoder encoder;

  /** The encoded methods, for the linker. */
  private final Map<MethodKey, CodeInfo> codes = new HashMap<>();

  /** The printer of each translated method, with --print-ir or --print-tree; null otherwise. */
  @Nullable private Function<Code, String> printer;

  /** The parsed classes, in the order of the inputs. */
  private final Map<TypeKey, ClassFile> classes = new LinkedHashMap<>();

  /** The class file of each parsed class. */
  private final Map<TypeKey, ClassDefinition> definitions = new LinkedHashMap<>();

  /** The types that the immutables name. */
  private final Set<TypeKey> named = new HashSet<>();

  /** The relocations of the methods. */
  private final IndexedMap<MethodDef, Instruction[]> relocations = new IndexedMap<>();

  /** The native methods. */
  private final List<MemberRef> references = new ArrayList<>();

  /** The native symbols. */
  private final SymbolTable natives;

  /**
   * @param context the loader context, over the inputs
   */
  public ProgramBuilder(LoaderContext context)
  {
    this.context = context;
    this.translator = new BytecodeTranslator(context);
    this.encoder = new MethodEncoder(context, resolver);
    this.natives = new SymbolTable(context);
  }

  /**
   * @return the encoded methods
   */
  public Map<MethodKey, CodeInfo> getCodes()
  {
    return codes;
  }

  /**
   * Translate the methods of every class of the inputs, and print the IR of each on stdout (--print-ir, --print-tree). A class whose
   * parse or translation fails is reported.
   *
   * @param printer the text of the IR of a method
   */
  public void print(Function<Code, String> printer)
  {
    // From now on, accept prints each method instead of encoding it, so codes does not grow.
    this.printer = printer;
    for (LoadedResource resource : context.getResourceLoader().list(".class"))
    {
      try
      {
        // Each class is parsed and then translated at once. A failure is reported and the loop
        // goes on.
        translate(ClassFile.parse(resource.content, context), this);
      }
      catch (ProductError e)
      {
        context.getErrorHandler().report(e);
      }
    }
  }

  /**
   * Build the program of the inputs for the link: the clinit dependencies, the classes, the immutables, and the code of the
   * methods. The errors are reported.
   *
   * @param mainClass the binary name of the main class
   * @return the program
   */
  public Program build(String mainClass)
  {
    ResourceLoader resources = context.getResourceLoader();
    for (LoadedResource descriptor : resources.list(".clinitdesc"))
    {
      // The clinit descriptors are loaded into the dependency graph before any class is read.
      new ClinitLoader(context).load(descriptor.name.getName(), new ByteArrayInputStream(descriptor.content));
    }
    // Every class is parsed before any is translated, so that the calls to the natives are bound
    for (LoadedResource resource : resources.list(".class"))
    {
      try
      {
        ClassFile classFile = ClassFile.parse(resource.content, context);
        // Classes are keyed by their own name. A second class of the same name replaces the first
        // but keeps its place in the order.
        classes.put(classFile.thisClass, classFile);
        definitions.put(classFile.thisClass, new ClassDefinition(classFile.thisClass.getName(), resource));
      }
      catch (ProductError e)
      {
        context.getErrorHandler().report(e);
      }
    }
    ImmutableObjects immutables = new ImmutableLoader(context, resources.getSchemaEntries()).load();
    // Collecting the named types calls add, which checks them against classes, so all the classes
    // must be parsed first.
    new ReferenceCollectingVisitor(this).visitAll(immutables.getBlocks());
    resolve(immutables);
    for (ClassFile classFile : classes.values())
    {
      try
      {
        // Translation fills codes through accept. Later, define reads codes, so every method must
        // be translated before it is defined.
        translate(classFile, this);
      }
      catch (ProductError e)
      {
        context.getErrorHandler().report(e);
      }
    }

    TypeKey main = (TypeKey) context.typeRegistry().resolve(ByteFormatter.toBytes(mainClass), new SourceName("--main"));
    Map<TypeKey, List<MethodDef>> instanceMethods = new HashMap<>();
    Map<TypeKey, List<MethodDef>> staticMethods = new HashMap<>();
    for (ClassFile classFile : classes.values())
    {
      List<MethodDef> instance = new ArrayList<>();
      List<MethodDef> statics = new ArrayList<>();
      // Each method is placed in the static or the instance list according to its flag.
      for (MethodInfo method : classFile.methods)
      {
        (method.isStatic() ? statics : instance).add(define(method));
      }
      instanceMethods.put(classFile.thisClass, instance);
      staticMethods.put(classFile.thisClass, statics);
    }

    List<TypeDef> types = new ArrayList<>();
    List<MethodDef> selectorMethods = new ArrayList<>();
    for (ClassFile classFile : classes.values())
    {
      TypeKey key = classFile.thisClass;
      List<MethodDef> methods = instanceMethods.get(key);
      List<MethodDef> inherited = new ArrayList<>();
      // The walk follows only superclasses that were parsed and stops at the first one that was
      // not. A method that the class or a closer superclass declares is not added again, so the
      // closest declaration wins.
      for (TypeKey up = classFile.header.superClass; classes.containsKey(up); up = classes.get(up).header.superClass)
      {
        for (MethodDef method : instanceMethods.get(up))
        {
          if (isVirtual(method) && !declares(methods, method) && !declares(inherited, method))
            inherited.add(method);
        }
      }
      for (MethodDef method : methods)
      {
        if (isVirtual(method))
          selectorMethods.add(method);
      }
      List<FieldDef> fields = new ArrayList<>();
      List<StaticFieldDef> staticFields = new ArrayList<>();
      for (FieldInfo field : classFile.fields)
      {
        // Flag 8 is the static access flag. An index counts only the fields of the same kind. For
        // example, fields a (instance), b (static) and c (instance) get indexes 0, 0 and 1.
        if ((field.accessFlags & 8) != 0)
          staticFields.add(new StaticFieldDef(field.key, field.accessFlags, staticFields.size(), false, field.constant));
        else
          fields.add(new FieldDef(field.key, field.accessFlags, fields.size(), false));
      }
      // A type is marked selected when it is the main class or an immutable names it. The last
      // flag holds only the named case.
      types.add(new TypeDef(key, classFile.header.accessFlags, classFile.header.superClass, classFile.header.interfaces,
          methods.toArray(new MethodDef[0]), inherited.toArray(new MethodDef[0]), staticMethods.get(key).toArray(new MethodDef[0]),
          fields.toArray(new FieldDef[0]), staticFields.toArray(new StaticFieldDef[0]), definitions.get(key).getCode().content,
          key.equals(main) || named.contains(key), named.contains(key)));
    }

    // The entry point is always main([Ljava/lang/String;)V of the main class.
    MethodKey entryPoint = new MethodKey(main, context.encode("main"), context.encode("([Ljava/lang/String;)V"), main.origin);
    return new Program(types.toArray(new TypeDef[0]), selectorMethods.toArray(new MethodDef[0]), new MethodKey[] { entryPoint },
        relocations, references.toArray(new MemberRef[0]), immutables.getBlocks(), immutables.getSymbols(),
        definitions.values().toArray(new ClassDefinition[0]), Arrays.stream(natives.values()).map(s -> s.name).toArray(String[]::new),
        context.getDependencyGraph());
  }

  /**
   * The method of the program of a method of a class file: a native gets its symbol, and a word of code relocated to
   * it; a method with code gets its encoded code and relocations, and an abstract method no code.
   */
  private MethodDef define(MethodInfo method)
  {
    MethodKey key = method.ref();
    if (method.isNative())
    {
      NameEncoder names = context.getNameEncoder();
      String symbol = resolver.resolve(key);
      natives.define(symbol, names.encode(key.getOwner()), names.encode(key));
      references.add(new MemberRef(names.encode(key), symbol));
      // A native gets 4 zero bytes of code and one relocation at position 0 to its symbol.
      return define(key, method.accessFlags(), new byte[4], new Instruction[] { new NativeRelocation(symbol) }, MethodDef.SuperLookup.NONE);
    }
    CodeInfo code = codes.get(key);
    // A method with no encoded code is defined without code. This includes a method whose
    // translation failed and was reported.
    if (code == null)
      return new MethodDef(key, method.accessFlags());
    byte[] bytecode = method.code();
    // A body made only of the return opcode gets the EMPTY lookup.
    boolean empty = bytecode != null && bytecode.length == 1 && bytecode[0] == (byte) 0xB1;
    return define(key, method.accessFlags(), code.payload.code, code.payload.links, empty ? MethodDef.SuperLookup.EMPTY : MethodDef.SuperLookup.NONE);
  }

  private MethodDef define(MethodKey key, int flags, byte[] code, Instruction[] instructions, MethodDef.SuperLookup lookup)
  {
    MethodDef method = new MethodDef(key, flags, code, instructions, lookup, false);
    // Every method defined with code, natives included, gets an entry in relocations.
    relocations.put(method, instructions);
    return method;
  }

  /**
   * @return whether a method gets a selector: an instance method that is neither private nor a constructor
   */
  private boolean isVirtual(MethodDef method)
  {
    // This tests only privacy and the name, so callers pass only instance methods. The names are
    // compared by identity, which relies on interning.
    return !method.isPrivate() && method.getKey().getName() != context.encode("<init>");
  }

  /**
   * @return whether a list has a method of the name and descriptor of another
   */
  private static boolean declares(List<MethodDef> methods, MethodDef method)
  {
    for (MethodDef other : methods)
    {
      // Names and descriptors are compared by identity, which relies on interned keys.
      if (other.getKey().getName() == method.getKey().getName() && other.getKey().getDescriptor() == method.getKey().getDescriptor())
        return true;
    }
    return false;
  }

  /**
   * Resolve the aliases and the references of the immutables by their symbol names: the ids of the blocks, the
   * aliases, and <code>soar_null</code>. An unknown name stays unresolved.
   */
  private static void resolve(ImmutableObjects immutables)
  {
    Map<String, SymbolDefinition> symbols = new HashMap<>();
    // soar_null resolves to no block.
    symbols.put(NULL, new SymbolDefinition(new Location("implicit"), NULL, (DataBlock) null, true));
    for (DataBlock block : immutables.getBlocks())
    {
      symbols.put(block.getName(), new SymbolDefinition(block.getLocation(), block.getName(), block, true));
    }
    for (SymbolDefinition alias : immutables.getSymbols())
    {
      // An alias is put after the blocks, so it replaces a block of the same name.
      symbols.put(alias.getName(), alias);
    }
    // There is one pass per alias. Each pass moves every alias at least one step along its chain,
    // so chains of any order resolve. For example, three aliases pointing at one another in
    // reverse order need three passes.
    for (int pass = 0; pass < immutables.getSymbols().size(); pass++)
    {
      for (SymbolDefinition alias : immutables.getSymbols())
      {
        SymbolDefinition target = alias.getTargetName() == null ? null : symbols.get(alias.getTargetName());
        if (target != null)
          alias.setBlock(target.getBlock());
      }
    }
    new BlockVisitor()
    {
      @Override
      public void visitReference(Reference reference)
      {
        SymbolDefinition symbol = symbols.get(reference.getSymbolName());
        // A reference that is already resolved keeps its target, and an unknown name stays
        // unresolved.
        if (symbol != null && !reference.isResolved())
          reference.resolve(symbol);
      }
    }.visitAll(immutables.getBlocks());
  }

  /**
   * Translate the methods of a class.
   *
   * @param classFile the class
   * @param consumer the receiver of each translated method
   */
  public void translate(ClassFile classFile, GraphConsumer consumer)
  {
    translator.translateMethods(classFile, consumer);
  }

  @Override
  public void accept(MethodInfo method, Code code)
  {
    if (printer != null)
    {
      System.out.print(printer.apply(code));
    }
    else
    {
      // The encoded code is keyed by the method reference, which define uses to look it up.
      codes.put(method.ref(), encoder.encode(code, code.targets));
    }
  }

  /**
   * Take a type that an immutable names: it must be among the classes, else it is reported.
   *
   * @param type the type
   */
  @Override
  public void add(TypeKey type)
  {
    if (!classes.containsKey(type))
    {
      NameEncoder names = context.getNameEncoder();
      context.getErrorHandler().report(new LinkErrors().typeNotFound(names.encode(type), type.origin.describe(names)));
    }
    // A type that was reported as missing is still recorded as named.
    named.add(type);
  }

  /**
   * The word of code of a native method, relocated to its native symbol.
   */
  private static class NativeRelocation extends SymbolInstruction implements Relocation
  {
    /**
     * @param symbol the name of the native symbol
     */
    NativeRelocation(String symbol)
    {
      super(symbol);
    }

    @Override
    public int position()
    {
      // The relocation covers the first word of the 4-byte code of the native.
      return 0;
    }
  }
}
