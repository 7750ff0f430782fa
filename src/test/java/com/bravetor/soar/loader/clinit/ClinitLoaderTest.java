package com.bravetor.soar.loader.clinit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bravetor.soar.Samples;
import com.bravetor.soar.loader.LoaderContext;
import com.bravetor.soar.model.key.Origins;
import com.bravetor.soar.model.key.TypeKey;
import com.is2t.product.error.ErrorCollector;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClinitLoaderTest
{
  private final ByteArrayOutputStream out = new ByteArrayOutputStream();
  private final ErrorCollector reports = new ErrorCollector(new PrintStream(out, true));
  /**
   * JUnit makes a new instance per test, so each test starts with no reports and an empty graph.
   */
  private final LoaderContext context = Samples.context(reports);

  private void load(String docId, String xml)
  {
    new ClinitLoader(context).load(docId, new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
  }

  private TypeKey key(String name)
  {
    return new TypeKey(context.stringTable().intern(name.getBytes(StandardCharsets.UTF_8)), Origins.INTERNAL);
  }

  @Test
  void givesTheDependencyEdges()
  {
    new ClinitLoader(context).load("deps.clinitdesc", getClass().getResourceAsStream("/clinit/deps.clinitdesc"));
    // Warnings count too: the sample file must load with no message at all.
    assertEquals(0, reports.getErrorCount() + reports.getWarningCount(), out.toString());
    assertEquals(2, context.getDependencyGraph().getDependencies().size());
    // The dependencies keep the order of the file.
    assertEquals(List.of(key("a/Log"), key("a/Config")), context.getDependencyGraph().getDependencies().get(key("a/Main")));
    assertTrue(context.getDependencyGraph().dependsOn(key("a/Main"), key("a/Config")));
  }

  @Test
  void warnsOfACycle()
  {
    // A cycle is reported as a warning and does not fail the load.
    load("cycle.clinitdesc", "<clinit><type name='a.A' depends='a.B'/><type name='a.B' depends='a.A'/></clinit>");
    assertEquals(1, reports.getWarningCount());
    assertEquals(0, reports.getErrorCount());
    assertTrue(out.toString().contains("cycle"), out.toString());
  }

  @Test
  void readsNoExternalEntity(@TempDir Path dir) throws IOException
  {
    Path types = Files.writeString(dir.resolve("types.xml"), "<type name='a.A' depends='a.B'/>");
    // The entity refers to a real file holding a valid type; exactly one error and no edge show
    // that its content is never read in.
    load("ext.clinitdesc", "<!DOCTYPE clinit [<!ENTITY types SYSTEM '" + types.toUri() + "'>]><clinit>&types;</clinit>");
    assertEquals(1, reports.getErrorCount(), out.toString());
    assertEquals(0, context.getDependencyGraph().getDependencies().size());
  }

  @Test
  void reportsAnInvalidName()
  {
    load("bad.clinitdesc", "<clinit><type name='a..B' depends='a.C'/></clinit>");
    assertEquals(1, reports.getErrorCount());
    // Each report starts with the document id given to load.
    assertTrue(out.toString().startsWith("bad.clinitdesc:"), out.toString());
    assertTrue(out.toString().contains("a..B"), out.toString());
  }
}
