/*
 * Reads clinit XML documents and records dependencies in the dependency graph held by the loader
 * context. For each type element, the edge runs from the type in its name attribute to the type in
 * its depends attribute. load wraps loadDocument so that an out-of-range index becomes an
 * invalid-document report. loadDocument resolves both names through resolveName and passes each
 * pair to addDependency, which warns when the new edge closes a cycle but still records it.
 */
package com.bravetor.soar.loader.clinit;

import com.bravetor.util.ByteKeyMap;
import com.bravetor.soar.model.types.SourceName;
import com.bravetor.soar.model.key.TypeKey;
import com.bravetor.soar.model.DependencyGraph;
import com.bravetor.soar.util.NameEncoder;
import com.bravetor.soar.util.XmlLoader;
import com.bravetor.soar.util.ByteFormatter;
import com.bravetor.soar.linker.ClassFileException;
import com.bravetor.soar.loader.LoadErrorFormatter;
import com.bravetor.soar.loader.LoaderContext;

import java.util.ArrayList;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A loader for <code>&lt;clinit .../&gt;</code> elements.
 *
 */
public class ClinitLoader extends XmlLoader<Void>
{
  /**
   * The XML schema id of a clinit specification.
   */
  private static final String CLINIT_XSD = "clinit.xsd";

  /**
   * The clinit element tag name.
   */
  public static final String CLINIT_TAG = "clinit";

  /**
   * The clinit type element tag name.
   */
  public static final String TYPE_TAG = "type";

  /**
   * The name attribute name.
   */
  public static final String NAME_ATTR = "name";

  /**
   * The dependency attribute name.
   */
  public static final String DEPENDS_ATTR = "depends";

  /**
   * The current linker configuration.
   */
  private final LoaderContext config;

  /**
   * Create a class initialization loader.
   *
   * @param config the current linker configuration
   */
  public ClinitLoader(LoaderContext config)
  {
    super(config.getXmlContext(), config.getErrorHandler());
    // The context is kept for the dependency graph, name encoder and type registry used while
    // loading.
    this.config = config;
  }

  @Override @SOAR2R.annotation.Marker
  protected Void load(String docId, Document root)
  {
    try
    {
      return loadDocument(docId, root);
    }
    catch (ArrayIndexOutOfBoundsException e)
    {
      // The failure is reported rather than rethrown, and the result is null just as on success.
      reporter.report(
          new ClassFileException().invalidDocument(docId));
      return null;
    }
  }

  @SOAR2R.annotation.Marker protected Void loadDocument(String docId, Document root)
  {
    // The document id is the source context both for name resolution and for the path in
    // invalid-name errors.
    SourceName context = new SourceName(docId);
    NodeList clinits = root.getElementsByTagName(CLINIT_TAG);
    // Both loops walk from the last element to the first, so a type listed with depends B and then
    // depends C ends up with the dependency list [C, B].
    for (int i = clinits.getLength(); --i >= 0;)
    {
      NodeList deps = ((Element) clinits.item(i)).getElementsByTagName(TYPE_TAG);
      for (int j = deps.getLength(); --j >= 0;)
      {
        Element elt = (Element) deps.item(j);
        TypeKey type = resolveName(context, elt.getAttributeNode(NAME_ATTR));
        TypeKey depends = resolveName(context, elt.getAttributeNode(DEPENDS_ATTR));
        addDependency(type, depends);
      }
    }
    return null;
  }

  private void addDependency(TypeKey type, TypeKey depends)
  {
    DependencyGraph graph = config.getDependencyGraph();
    // A path back from the dependency to the type means a cycle
    if (graph.dependsOn(depends, type))
    {
      NameEncoder encoder = config.getNameEncoder();
      reporter.warning(
          new LoadErrorFormatter().cyclicDependency(encoder.encode(type), encoder
              .encode(depends)));
    }
    // The edge is added even when a cycle was just reported. Each type's list is created on its
    // first dependency, and a repeated pair is appended again rather than merged.
    ByteKeyMap roots = graph.getDependencies();
    ArrayList children = (ArrayList) roots.get(type);
    if (children == null)
    {
      children = new ArrayList();
      roots.put(type, children);
    }
    children.add(depends);
  }

  private TypeKey resolveName(SourceName context, Attr attrib)
  {
    String name = attrib.getValue();
    if (!ByteFormatter.isValid(name))
      throw new LoadErrorFormatter().invalidTypeName(name, context.getPath());
    return (TypeKey) config.typeRegistry().resolve(ByteFormatter.toBytes(name), context);
  }

  @Override protected String getSchemaName()
  {
    return CLINIT_XSD;
  }
}
