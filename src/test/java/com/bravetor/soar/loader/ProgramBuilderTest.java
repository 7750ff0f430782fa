package com.bravetor.soar.loader;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bravetor.soar.Samples;
import com.bravetor.soar.image.Relocation;
import com.bravetor.soar.model.Instruction;
import com.bravetor.soar.model.InvokeInstruction;
import com.bravetor.soar.model.LiteralInstruction;
import com.bravetor.soar.model.MethodDef;
import com.bravetor.soar.model.Program;
import com.bravetor.soar.model.StaticInvokeInstruction;
import com.bravetor.soar.model.SymbolInstruction;
import com.bravetor.soar.model.TypeDef;
import com.bravetor.soar.model.data.ObjectBlock;
import com.bravetor.soar.model.data.PointerField;
import com.bravetor.soar.model.data.StringBlock;
import com.bravetor.soar.model.data.SymbolDefinition;
import com.bravetor.soar.model.key.TypeKey;
import com.is2t.product.error.ErrorCollector;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ProgramBuilderTest
{
  /**
   * The builder's messages are captured so a failed check prints them.
   */
  private static final ByteArrayOutputStream out = new ByteArrayOutputStream();

  private static LoaderContext context;

  private static ProgramBuilder builder;

  private static Program program;

  /**
   * Built once for all tests, which therefore must only read the program.
   */
  @BeforeAll
  static void build() throws Exception
  {
    // hello.xml supplies the immutables and hello.clinitdesc the initialization dependencies of
    // the sample.
    context = Samples.context(new ErrorCollector(new PrintStream(out, true)), Samples.runtime(), Samples.compile(),
        Path.of("src/test/resources/sample/hello.xml"), Path.of("src/test/resources/sample/hello.clinitdesc"));
    builder = new ProgramBuilder(context);
    program = builder.build("sample.Hello");
  }

  private static TypeDef type(String name)
  {
    // TypeKey.toString() gives the slash form, such as "sample/Hello".
    return Arrays.stream(program.getTypes()).filter(t -> t.getKey().toString().equals(name)).findFirst().get();
  }

  private static List<String> names(MethodDef[] methods)
  {
    return Arrays.stream(methods).map(m -> new String(m.getKey().getName(), StandardCharsets.UTF_8)).collect(Collectors.toList());
  }

  private static MethodDef method(MethodDef[] methods, String name)
  {
    // A missing name gives index -1 and thus an ArrayIndexOutOfBoundsException.
    return methods[names(methods).indexOf(name)];
  }

  /** Each instruction as its kind, its target and its position. */
  private static List<String> instructions(MethodDef method)
  {
    // Every instruction must implement Relocation, or the cast throws.
    return Arrays.stream(method.getInstructions()).map(i -> i.getClass().getSimpleName() + ' ' + target(i) + '@' + ((Relocation) i).position())
        .collect(Collectors.toList());
  }

  private static Object target(Instruction i)
  {
    // Kinds without a target give an empty string.
    return i instanceof InvokeInstruction ? ((InvokeInstruction) i).getMethodKey()
        : i instanceof StaticInvokeInstruction ? ((StaticInvokeInstruction) i).getMethodKey()
            : i instanceof LiteralInstruction ? ((LiteralInstruction) i).value : i instanceof SymbolInstruction ? ((SymbolInstruction) i).symbol : "";
  }

  @Test
  void givesTheTypesAndMethods()
  {
    assertFalse(context.getErrorHandler().hasErrors(), out.toString());
    TypeDef hello = type("sample/Hello");
    assertTrue(hello.isKept());
    assertTrue(hello.isDescribed());
    assertFalse(type("sample/Loops").isKept());
    assertEquals("java/lang/Object", hello.getSuperKey().toString());
    // Instance and static methods are listed apart, each in the order checked here.
    assertEquals(List.of("<init>", "size", "dead"), names(hello.getMethods()));
    assertEquals(List.of("tick", "main", "<clinit>"), names(hello.getStaticMethods()));
    assertEquals("text", new String(hello.getFields()[0].getKey().getName(), StandardCharsets.UTF_8));
    assertFalse(hello.getStaticFields()[0].isConstant());
    assertTrue(names(program.getSelectorMethods()).containsAll(List.of("size", "dead", "length", "uncaughtException")));
    // Constructors are never dispatched, so they are no selectors.
    assertFalse(names(program.getSelectorMethods()).contains("<init>"));
    assertEquals("sample/Hello.main([Ljava/lang/String;)V", program.getEntryPoints()[0].toString());
  }

  @Test
  void givesTheCodeAndRelocations()
  {
    MethodDef main = method(type("sample/Hello").getStaticMethods(), "main");
    // The method holds the very code array of the builder, not a copy.
    assertSame(builder.getCodes().get(main.getKey()).payload.code, main.getCode());
    assertSame(main.getInstructions(), program.getRelocations().get(main));
    List<String> relocations = instructions(main);
    assertTrue(relocations.stream().anyMatch(r -> r.startsWith("StringRelocation hello@")), relocations.toString());
    assertTrue(relocations.stream().anyMatch(r -> r.startsWith("DeferredCall sample/Hello.size()I@")), relocations.toString());
    assertTrue(relocations.stream().anyMatch(r -> r.startsWith("BindingCall sample/Hello.tick()I@")), relocations.toString());
    for (Instruction i : main.getInstructions())
    {
      // A relocation position is a byte offset, so it must lie within the code.
      assertTrue(((Relocation) i).position() < main.getCode().length);
    }
    MethodDef tick = method(type("sample/Hello").getStaticMethods(), "tick");
    // The JNI name of a native method is Java_, the package and class with '_' for '/', then '_'
    // and the method name.
    assertEquals(List.of("NativeRelocation Java_sample_Hello_tick@0"), instructions(tick));
    assertEquals("sample.Hello.tick()I", program.getReferences()[0].getName());
    assertArrayEquals(new String[] { "Java_sample_Hello_tick" }, program.getNativeSymbols());
    // Object has no superclass, hence EMPTY; a static initializer never looks up a super method,
    // hence NONE.
    assertSame(MethodDef.SuperLookup.EMPTY, method(type("java/lang/Object").getMethods(), "<init>").getSuperLookup());
    assertSame(MethodDef.SuperLookup.NONE, method(type("sample/Hello").getStaticMethods(), "<clinit>").getSuperLookup());
  }

  @Test
  void givesTheClinitEdgesAndImmutables()
  {
    TypeKey hello = type("sample/Hello").getKey();
    assertEquals(List.of(type("sample/Loops").getKey()), program.getDependencyGraph().getDependencies().get(hello));
    // The blocks keep the order of hello.xml: the string first, then the object that points to it.
    StringBlock greeting = (StringBlock) program.getBlocks().get(0);
    ObjectBlock object = (ObjectBlock) program.getBlocks().get(1);
    assertEquals("Hi", greeting.getValue());
    assertSame(greeting, ((PointerField) object.getFields().iterator().next()).getReference().getBlock());
    SymbolDefinition alias = program.getSymbols().get(0);
    assertEquals("sample.alias", alias.getName());
    assertSame(object, alias.getBlock());
  }
}
