package com.bravetor.soar.loader.immutables;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bravetor.soar.Samples;
import com.bravetor.soar.loader.LoaderContext;
import com.bravetor.soar.model.data.ArrayBlock;
import com.bravetor.soar.model.data.ExternalBlock;
import com.bravetor.soar.model.data.FieldValue;
import com.bravetor.soar.model.data.LiteralElement;
import com.bravetor.soar.model.data.LiteralField;
import com.bravetor.soar.model.data.ObjectBlock;
import com.bravetor.soar.model.data.PointerField;
import com.bravetor.soar.model.data.StringBlock;
import com.bravetor.soar.model.data.SymbolDefinition;
import com.bravetor.soar.model.key.ArrayType;
import com.bravetor.soar.model.key.TypeKey;
import com.is2t.product.error.ErrorCollector;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ImmutableLoaderTest
{
  private final ByteArrayOutputStream out = new ByteArrayOutputStream();
  /**
   * The reports print into an in-memory stream, so a failed assertion can show them and tests can
   * search them for "file:line:" text.
   */
  private final ErrorCollector reports = new ErrorCollector(new PrintStream(out, true));

  /**
   * Files are read from src/test/resources/immutables. The reports are instance fields, so each
   * test counts only its own errors and warnings.
   */
  private ImmutableObjects load(String file)
  {
    LoaderContext context = Samples.context(reports, Path.of("src/test/resources/immutables", file));
    return new ImmutableLoader(context, context.getResourceLoader().getSchemaEntries()).load();
  }

  @Test
  void givesTheBlocksAndAliases()
  {
    ImmutableObjects objects = load("objects.xml");
    assertFalse(reports.hasErrors(), out.toString());
    // The blocks come in file order: an object, an int array, a string, an external block and a
    // two-dimensional array.
    assertEquals(5, objects.getBlocks().size());

    ObjectBlock origin = (ObjectBlock) objects.getBlocks().get(0);
    assertEquals("p.origin", origin.getName());
    assertEquals("p/Point", origin.getType().toString());
    List<FieldValue> fields = new ArrayList<>();
    origin.getFields().forEach(fields::add);
    LiteralField x = (LiteralField) fields.get(0);
    assertEquals("x", new String(x.getName(), StandardCharsets.UTF_8));
    // The owner of x is p/Base while the block's type is p/Point, so a field can name the class
    // that declares it.
    assertEquals("p/Base", x.getOwner().toString());
    assertEquals("3", x.getValue().getText());
    PointerField next = (PointerField) fields.get(1);
    // A field given without an owner keeps a null owner.
    assertNull(next.getOwner());
    // Loading leaves the reference unresolved, even though p.nothing is defined below as a symbol.
    assertFalse(next.getReference().isResolved());
    assertEquals("p.nothing", next.getReference().getSymbolName());

    ArrayBlock primes = (ArrayBlock) objects.getBlocks().get(1);
    ArrayType type = primes.getType();
    // 10 is the code that DescriptorParserTest expects for the letter I.
    assertEquals(10, type.getElementKind());
    assertEquals(1, type.getDimensions());
    assertEquals(3, primes.getLength());
    assertEquals("2", ((LiteralElement) primes.getElements().iterator().next()).getValue().getText());

    StringBlock hello = (StringBlock) objects.getBlocks().get(2);
    assertEquals("Hello", hello.getValue());
    assertEquals("java/lang/String", hello.getType().toString());

    ExternalBlock shape = (ExternalBlock) objects.getBlocks().get(3);
    assertTrue(shape.isInternal());
    assertEquals("p/Shape", shape.getTarget().toString());

    ArrayType grid = ((ArrayBlock) objects.getBlocks().get(4)).getType();
    assertEquals("p/Shape", grid.getElementType().toString());
    assertEquals(2, grid.getDimensions());

    SymbolDefinition nothing = objects.getSymbols().get(0);
    assertEquals(1, objects.getSymbols().size());
    assertEquals("p.nothing", nothing.getName());
    // The symbol has no block, and it keeps the line where the file defines it.
    assertNull(nothing.getBlock());
    assertEquals(13, nothing.getLocation().line);
  }

  @Test
  void reportsABadLengthAndABadIdWithTheirLines()
  {
    ImmutableObjects objects = load("errors.xml");
    String file = Path.of("src/test/resources/immutables", "errors.xml").toString();
    // Exactly two errors are expected; the reports are printed when this fails.
    assertEquals(2, reports.getErrorCount(), out.toString());
    // Each message starts with the path of the file, then the line, then a colon.
    assertTrue(out.toString().contains(file + ":2:"), out.toString());
    assertTrue(out.toString().contains("length 3"), out.toString());
    assertTrue(out.toString().contains(file + ":5:"), out.toString());
    assertTrue(out.toString().contains("invalid id '9p'"), out.toString());
    // Loading goes on past both errors and keeps the one valid block.
    assertEquals(1, objects.getBlocks().size());
  }

  @Test
  void collectsTheReferencedTypes()
  {
    List<String> types = new ArrayList<>();
    new ReferenceCollectingVisitor((TypeKey t) -> types.add(t.toString())).visitAll(load("objects.xml").getBlocks());
    // The types come in block order and repeats are kept, so p/Shape is listed twice.
    assertEquals(List.of("p/Base", "p/Point", "java/lang/String", "java/lang/Class", "p/Shape", "p/Shape"), types);
  }
}
