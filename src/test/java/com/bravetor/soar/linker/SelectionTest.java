package com.bravetor.soar.linker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bravetor.soar.Preferences;
import com.bravetor.soar.Soar;
import com.bravetor.soar.image.Relocation;
import com.bravetor.soar.model.ClassDefinition;
import com.bravetor.soar.model.DependencyGraph;
import com.bravetor.soar.model.Instruction;
import com.bravetor.soar.model.InvokeInstruction;
import com.bravetor.soar.model.LiteralInstruction;
import com.bravetor.soar.model.MemberRef;
import com.bravetor.soar.model.MethodDef;
import com.bravetor.soar.model.Program;
import com.bravetor.soar.model.StaticFieldDef;
import com.bravetor.soar.model.TypeDef;
import com.bravetor.soar.model.FieldDef;
import com.bravetor.soar.loader.descriptors.SchemaEntry;
import com.bravetor.soar.loader.support.LoadedResource;
import com.bravetor.soar.model.data.ArrayBlock;
import com.bravetor.soar.model.data.ArrayElement;
import com.bravetor.soar.model.data.DataBlock;
import com.bravetor.soar.model.data.FieldValue;
import com.bravetor.soar.model.data.LiteralElement;
import com.bravetor.soar.model.data.LiteralField;
import com.bravetor.soar.model.data.LiteralValue;
import com.bravetor.soar.model.data.ObjectBlock;
import com.bravetor.soar.model.data.PointerField;
import com.bravetor.soar.model.data.StringBlock;
import com.bravetor.soar.model.data.SymbolDefinition;
import com.bravetor.soar.model.key.ArrayType;
import com.bravetor.soar.model.key.FieldKey;
import com.bravetor.soar.model.key.MethodKey;
import com.bravetor.soar.model.key.Origins;
import com.bravetor.soar.model.key.TypeKey;
import com.bravetor.soar.support.LinkerConfig;
import com.bravetor.util.ExecutionContext;
import com.bravetor.util.IndexedMap;
import com.bravetor.util.MemoryAreas;
import com.is2t.product.error.ErrorCollector;
import com.is2t.product.error.Location;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class SelectionTest
{
  /**
   * A small program: the platform types; an interface Shape.area() reached through two interfaces A and B by the
   * abstract class Base; Square and Circle extend Base; Main.main creates a Square and calls Shape.area().
   */
  public static class Fixture
  {
    /**
     * Names are interned through this one runtime, so equal names share one array and the test may
     * compare them by identity.
     */
    final ExecutionContext runtime = new ExecutionContext();
    final ArrayList<TypeDef> types = new ArrayList<>();
    /** The immutables. */ public final ArrayList<DataBlock> blocks = new ArrayList<>();
    final ArrayList<SymbolDefinition> symbols = new ArrayList<>();
    final IndexedMap<MethodDef, Instruction[]> relocations = new IndexedMap<>();
    final MethodKey area = method("app/Shape", "area", "()I");
    /**
     * Read by type() as each TypeDef is built: it is set just before Square and emptied after it,
     * so only Square gets side and label.
     */
    FieldDef[] fields = new FieldDef[0];

    public Fixture()
    {
      // The flags follow the class-file access flags: 1 is public, 0x11 public final, 0x601 a
      // public interface, 0x401 public abstract, 8 static.
      type("java/lang/Object", 1, null, new String[0], new MethodDef[] { code(method("java/lang/Object", "<init>", "()V"), 1) });
      type("java/lang/String", 0x11, "java/lang/Object", new String[0]);
      type("java/lang/Class", 0x11, "java/lang/Object", new String[0]);
      type("java/lang/Throwable", 1, "java/lang/Object", new String[0]);
      type("java/lang/Thread", 1, "java/lang/Object", new String[0],
          new MethodDef[] { code(method("java/lang/Thread", "uncaughtException", "(Ljava/lang/Throwable;)V"), 1) });
      // Shape, A and B take no superclass; Base reaches Shape.area() only through A and B.
      type("app/Shape", 0x601, null, new String[0], new MethodDef[] { new MethodDef(area, 0x401) });
      type("app/A", 0x601, null, new String[] { "app/Shape" });
      type("app/B", 0x601, null, new String[] { "app/Shape" });
      type("app/Base", 0x401, "java/lang/Object", new String[] { "app/A", "app/B" },
          new MethodDef[] { code(method("app/Base", "<init>", "()V"), 1) }, code(method("app/Base", "<clinit>", "()V"), 8));
      fields = new FieldDef[] { field("app/Square", "side", "I", 0), field("app/Square", "label", "Ljava/lang/String;", 1) };
      for (String name : new String[] { "app/Square", "app/Circle" })
      {
        type(name, 1, "app/Base", new String[0], new MethodDef[] { code(method(name, "<init>", "()V"), 1), code(method(name, "area", "()I"), 1) },
            code(method(name, "<clinit>", "()V"), 8));
        fields = new FieldDef[0];
      }
      // Each position lies inside the 12-byte code made by code(): 0, 4 and 8 are all below 12.
      MethodDef main = code(method("app/Main", "main", "([Ljava/lang/String;)V"), 9,
          new Call(method("app/Square", "<init>", "()V"), 0), new Call(area, 4), new Literal("hello", 8));
      type("app/Main", 1, "java/lang/Object", new String[0], new MethodDef[0], main);
    }

    Program program()
    {
      // Main.main is the only entry point, so only types it reaches, such as Square but not
      // Circle, can be selected.
      return new Program(types.toArray(new TypeDef[0]), new MethodDef[0], new MethodKey[] { method("app/Main", "main", "([Ljava/lang/String;)V") },
          relocations, new MemberRef[] { new MemberRef("app_area", "app.Shape.area()I") }, blocks, symbols,
          new ClassDefinition[] { new ClassDefinition(key("app/Main").getName(), new LoadedResource(new SchemaEntry(Path.of("Main.class")), new byte[] { 1, 2, 3 })) },
          new String[0], new DependencyGraph());
    }

    /**
     * Add the immutables: a Square whose side is given and whose label is null, the int[] {2, 3, 5}, the string
     * "Hi", and an object of the given type whose name refers to the string.
     *
     * @param side the literal of the side
     * @param type the type of the last object
     */
    public void immutables(String side, String type)
    {
      Location at = new Location("immutables.xml");
      blocks.add(new ObjectBlock(at, "app.square", false, key("app/Square"), new FieldValue[] { new LiteralField(at, null, key("side").getName(), new LiteralValue(side)) }));
      // Element type 10 with dimension 1 gives the int[] of the Javadoc.
      blocks.add(new ArrayBlock(at, "app.primes", false, new ArrayType((byte) 10, 1, Origins.INTERNAL),
          new ArrayElement[] { new LiteralElement(at, new LiteralValue("2")), new LiteralElement(at, new LiteralValue("3")), new LiteralElement(at, new LiteralValue("5")) }));
      StringBlock hi = new StringBlock(at, "app.hi", false, key("java/lang/String"), "Hi");
      blocks.add(hi);
      // The label field is keyed by its owner Square, whatever type the object is given.
      blocks.add(new ObjectBlock(at, "app.other", false, key(type),
          new FieldValue[] { new PointerField(at, key("app/Square"), key("label").getName(), new SymbolDefinition(at, "app.hi", hi, true)) }));
      // The alias names the primes array, not a new block.
      symbols.add(new SymbolDefinition(at, "app.alias", blocks.get(1), false));
    }

    /**
     * @param base the base name of the outputs
     * @param debug whether debug is asked
     * @return a linker of the program
     */
    public ClassBuildContext linker(Path base, boolean debug)
    {
      Preferences preferences = new Preferences();
      preferences.outputBaseName = base.toString();
      preferences.debug = debug;
      // The linker writes its outputs next to the base name, so the map is read back as base +
      // ".map".
      return new ClassBuildContext(new Soar(preferences, new ErrorCollector()), new LinkerConfig(runtime, new MemoryAreas()), program());
    }

    TypeKey key(String name)
    {
      return new TypeKey(runtime.intern(name.getBytes(StandardCharsets.UTF_8)), Origins.INTERNAL);
    }

    MethodKey method(String owner, String name, String descriptor)
    {
      return new MethodKey(key(owner), key(name).getName(), key(descriptor).getName(), Origins.INTERNAL);
    }

    FieldDef field(String owner, String name, String descriptor, int index)
    {
      return new FieldDef(new FieldKey(key(owner), key(name).getName(), key(descriptor).getName(), Origins.INTERNAL), 0, index, false);
    }

    MethodDef code(MethodKey key, int flags, Instruction... instructions)
    {
      // Each instruction list is also put into the relocations, keyed by its method, so program()
      // hands them to the linker.
      MethodDef method = new MethodDef(key, flags, new byte[12], instructions, MethodDef.SuperLookup.NONE, false);
      relocations.put(method, instructions);
      return method;
    }

    void type(String name, int flags, String superName, String[] interfaces, MethodDef[] methods, MethodDef... statics)
    {
      // A null superName gives a null super key; the current fields are shared by every type built
      // until they are reset.
      types.add(new TypeDef(key(name), flags, superName == null ? null : key(superName), Arrays.stream(interfaces).map(this::key).toArray(TypeKey[]::new),
          methods, new MethodDef[0], statics, fields, new StaticFieldDef[0], null, name.equals("app/Main"), name.equals("app/Square")));
    }

    void type(String name, int flags, String superName, String[] interfaces)
    {
      type(name, flags, superName, interfaces, new MethodDef[0]);
    }

    TypeDef find(String name)
    {
      // Throws NoSuchElementException when no type has that name.
      return types.stream().filter(t -> t.getKey().equals(key(name))).findFirst().get();
    }
  }

  /** A call at a position of the code. */
  static class Call extends InvokeInstruction implements Relocation
  {
    private final int position;

    Call(MethodKey method, int position)
    {
      super(method);
      this.position = position;
    }

    @Override
    public int position()
    {
      return position;
    }
  }

  /** A string literal at a position of the code. */
  static class Literal extends LiteralInstruction implements Relocation
  {
    private final int position;

    Literal(String value, int position)
    {
      super(value);
      this.position = position;
    }

    @Override
    public int position()
    {
      return position;
    }
  }

  @Test
  void selectsOverridersMirandaAndClinitOrder(@TempDir Path dir) throws Exception
  {
    Fixture f = new Fixture();
    ClassBuildContext linker = f.linker(dir.resolve("app"), false);
    assertTrue(linker.link());

    // The overrider of a reachable type is selected, the one of an unreachable type is not
    assertTrue(linker.isMethodSelected(f.find("app/Square").findMethod(f.area.getName(), f.area.getDescriptor())));
    // Circle is never instantiated by main, so neither it nor its area() is kept.
    assertFalse(linker.isTypeSelected(f.key("app/Circle")));
    assertFalse(linker.isMethodKeySelected(f.method("app/Circle", "area", "()I")));

    // Shape.area reaches Base through A and B: one miranda method, abstract
    MethodDef[] mirandas = Arrays.stream(f.find("app/Base").getMethods()).filter(m -> m.getKey().getName() == f.area.getName()).toArray(MethodDef[]::new);
    // Shape.area() comes through both A and B, yet it must give one method, not two.
    assertEquals(1, mirandas.length);
    assertTrue(mirandas[0].isAbstract());

    // The static initializers run superclass first
    String map = Files.readString(dir.resolve("app.map"));
    // Throws if the map lacks either tag, since indexOf then gives -1.
    String clinits = map.substring(map.indexOf("<clinits>"), map.indexOf("</clinits>"));
    // The first check is needed because a missing Base gives -1, which would pass the ordering
    // test.
    assertTrue(clinits.indexOf("app.Base") >= 0 && clinits.indexOf("app.Base") < clinits.indexOf("app.Square"), clinits);
  }
}
