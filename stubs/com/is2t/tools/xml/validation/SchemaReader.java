/*
 * Stand-in for the IS2T XML validation tools: a reader of XML documents validated against an XSD, over the JDK's
 * SAX parser and validator.
 */
package com.is2t.tools.xml.validation;

import com.is2t.product.error.ErrorCollector;
import com.is2t.product.error.Location;
import com.is2t.product.error.ProductError;
import com.is2t.tools.xml.validation.locators.AttributeLocator;
import com.is2t.tools.xml.validation.locators.ElementLocator;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads XML documents into a DOM, validated against a schema. Each element and each attribute holds its place in
 * the document as user data: an {@link ElementLocator} or an {@link AttributeLocator}.
 */
public class SchemaReader
{
  /** The compiled schema. */
  private final Schema schema;

  /** The user data key of the locators. */
  private final String locatorKey;

  /** The reporter of the warnings, and of the errors unless {@link #report} is overridden. */
  private final ErrorCollector sink;

  /**
   * Create a reader for a schema.
   *
   * @param schemaId the name of the schema
   * @param schema the content of the schema
   * @param locatorKey the user data key of the locators
   * @param sink the reporter of the problems
   * @throws IOException if the schema cannot be read
   */
  public SchemaReader(String schemaId, InputStream schema, String locatorKey, ErrorCollector sink) throws IOException
  {
    try
    {
      this.schema = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(new StreamSource(schema,
          schemaId));
    }
    catch (SAXException e)
    {
      throw new IOException(e);
    }
    this.locatorKey = locatorKey;
    this.sink = sink;
  }

  /**
   * Read and validate a document. Its problems go to {@link #report}.
   *
   * @param name the name of the document
   * @param in the content
   * @return the document
   * @throws IOException if the document cannot be read, or is not well-formed
   */
  public Document parse(String name, InputStream in) throws IOException
  {
    try
    {
      SAXParserFactory factory = SAXParserFactory.newInstance();
      factory.setNamespaceAware(true);
      factory.setSchema(schema);
      Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
      SAXParser parser = factory.newSAXParser();
      parser.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
      parser.parse(new InputSource(in), new Builder(name, document));
      return document;
    }
    catch (SAXException | ParserConfigurationException e)
    {
      throw new IOException(e);
    }
  }

  /**
   * Report a problem of a document. By default, errors and fatal errors go to the reporter given.
   *
   * @param location the place of the problem
   * @param message the message
   * @param fatal whether the document cannot be read on
   */
  protected void report(Location location, String message, boolean fatal)
  {
    sink.report(location, problem(message));
  }

  private static ProductError problem(String message)
  {
    return new ProductError()
    {
      @Override
      public String getMessage()
      {
        return message;
      }
    };
  }

  /**
   * Builds the DOM from the SAX events, and passes the problems on.
   */
  private class Builder extends DefaultHandler
  {
    /** The name of the document. */
    private final String name;

    /** The document built. */
    private final Document document;

    /** The node that receives the next children. */
    private Node current;

    /** The position of the parser. */
    private Locator locator;

    Builder(String name, Document document)
    {
      this.name = name;
      this.document = document;
      this.current = document;
    }

    @Override
    public void setDocumentLocator(Locator locator)
    {
      this.locator = locator;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
    {
      Location location = at(locator.getLineNumber(), locator.getColumnNumber());
      Element element = document.createElement(qName);
      element.setUserData(locatorKey, new ElementLocator(location), null);
      for (int i = 0; i < attributes.getLength(); i++)
      {
        element.setAttribute(attributes.getQName(i), attributes.getValue(i));
        element.getAttributeNode(attributes.getQName(i)).setUserData(locatorKey, new AttributeLocator(location), null);
      }
      current = current.appendChild(element);
    }

    @Override
    public void endElement(String uri, String localName, String qName)
    {
      current = current.getParentNode();
    }

    @Override
    public void characters(char[] ch, int start, int length)
    {
      current.appendChild(document.createTextNode(new String(ch, start, length)));
    }

    @Override
    public void warning(SAXParseException e)
    {
      ProductError warning = problem(e.getMessage());
      warning.location = at(e.getLineNumber(), e.getColumnNumber());
      warning.line = warning.location.line;
      warning.column = warning.location.column;
      sink.warning(warning);
    }

    @Override
    public void error(SAXParseException e)
    {
      report(at(e.getLineNumber(), e.getColumnNumber()), e.getMessage(), false);
    }

    @Override
    public void fatalError(SAXParseException e) throws SAXParseException
    {
      report(at(e.getLineNumber(), e.getColumnNumber()), e.getMessage(), true);
      throw e;
    }

    private Location at(int line, int column)
    {
      Location location = new Location(name);
      location.line = line;
      location.column = column;
      return location;
    }
  }
}
