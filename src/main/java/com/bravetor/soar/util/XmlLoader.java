package com.bravetor.soar.util;

import com.bravetor.soar.loader.LoadErrorFormatter;
import com.is2t.product.error.ErrorCollector;
import com.is2t.product.error.Location;
import com.is2t.product.error.ProductError;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.validation.SchemaFactory;

import org.w3c.dom.Document;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * A loader of XML documents: it parses a document, validates it against the schema of the loader, reports the
 * errors with their location, and hands a valid document to {@link #load(String, Document)}.
 *
 * @param <T> the result of a document
 */
public abstract class XmlLoader<T>
{
  /** The class loader that holds the schemas. */
  private final ClassLoader xmlContext;

  /** The reporter of the errors. */
  protected final ErrorCollector reporter;

  /**
   * Create a loader.
   *
   * @param xmlContext the class loader that holds the schemas
   * @param reporter the reporter of the errors
   */
  protected XmlLoader(ClassLoader xmlContext, ErrorCollector reporter)
  {
    this.xmlContext = xmlContext;
    this.reporter = reporter;
  }

  /**
   * Load a valid document.
   *
   * @param docId the name of the document
   * @param root the document
   * @return the result
   */
  protected abstract T load(String docId, Document root);

  /**
   * @return the name of the schema, a resource in the package of the loader
   */
  protected abstract String getSchemaName();

  /**
   * Load a document. Its errors are reported.
   *
   * @param docId the name of the document
   * @param in the content
   * @return the result, or <code>null</code> when the document has errors
   */
  public T load(String docId, InputStream in)
  {
    // The reporter may already hold errors from earlier documents, so only errors added after this
    // count decide whether this document failed.
    int errors = reporter.getErrorCount();
    Document document;
    try
    {
      // The schema is looked up in the package of the concrete subclass, not of XmlLoader: a
      // loader in a.b with schema s.xsd reads a/b/s.xsd through xmlContext.
      String schema = getClass().getPackageName().replace('.', '/') + '/' + getSchemaName();
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setSchema(SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI)
          .newSchema(xmlContext.getResource(schema)));
      factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
      DocumentBuilder builder = factory.newDocumentBuilder();
      // The handlers report and return without throwing, so parsing goes on and collects every
      // recoverable error of the document.
      builder.setErrorHandler(new ErrorHandler()
      {
        @Override
        public void warning(SAXParseException e)
        {
          reporter.warning(at(docId, e, new LoadErrorFormatter().formatError(e.getMessage(), false)));
        }

        @Override
        public void error(SAXParseException e)
        {
          reporter.report(at(docId, e, new LoadErrorFormatter().formatError(e.getMessage(), false)));
        }

        @Override
        public void fatalError(SAXParseException e)
        {
          // A fatal error still ends the parse with an exception, and the catch below adds nothing
          // more because this error was already counted.
          reporter.report(at(docId, e, new LoadErrorFormatter().formatError(e.getMessage(), true)));
        }
      });
      document = builder.parse(in);
    }
    catch (SAXException | IOException | ParserConfigurationException e)
    {
      // A generic parse error is added only when nothing more precise was reported, so each failed
      // document reports at least one error.
      if (reporter.getErrorCount() == errors)
        reporter.report(new LoadErrorFormatter().parseError(docId));
      return null;
    }
    // A recoverable error lets the parse finish, but any new error, not only a fatal one, keeps
    // the document from reaching load.
    if (reporter.getErrorCount() > errors)
      return null;
    try
    {
      return load(docId, document);
    }
    catch (ProductError e)
    {
      // Errors raised while building the result are reported like parse errors, and the result is
      // null.
      reporter.report(e);
      return null;
    }
  }

  private static ProductError at(String docId, SAXParseException e, ProductError error)
  {
    // Line and column are -1 when the parser does not know them; they are copied both into the
    // location and into the error's own fields.
    Location location = new Location(docId);
    location.line = e.getLineNumber();
    location.column = e.getColumnNumber();
    error.location = location;
    error.line = location.line;
    error.column = location.column;
    return error;
  }
}
