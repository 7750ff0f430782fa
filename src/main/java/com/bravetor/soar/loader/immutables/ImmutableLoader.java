/*
 * Loads immutable object definitions from XML resources. Each schema entry is fetched through the
 * context's resource loader, then parsed and validated against a bundled schema, and wrapped in an
 * ImmutableDocument. Only when no errors have been reported does every document add its objects
 * and aliases to one shared ImmutableObjects result. The loader also acts as a facade onto the
 * context for those documents: it resolves type names, recovers source locations that the schema
 * reader stored as DOM user data under the locator key, and sends errors to the context's error
 * collector.
 */
package com.bravetor.soar.loader.immutables;

import org.eclipse.jdt.annotation.Nullable;

import com.is2t.product.error.ErrorCollector;
import com.is2t.product.error.Location;
import com.is2t.tools.xml.validation.SchemaReader;
import com.is2t.tools.xml.validation.locators.AttributeLocator;
import com.is2t.tools.xml.validation.locators.ElementLocator;
import com.bravetor.soar.loader.LoadErrorFormatter;
import com.bravetor.soar.loader.LoadException;
import com.bravetor.soar.loader.LoaderContext;
import com.bravetor.soar.loader.support.LoadedResource;
import com.bravetor.soar.model.data.SourceNode;
import com.bravetor.soar.model.key.TypeRef;
import com.bravetor.soar.model.key.Origin;
import com.bravetor.soar.model.types.SourceName;
import com.bravetor.soar.util.ByteFormatter;
import com.bravetor.soar.util.Constants;
import com.bravetor.soar.util.NameEncoder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Loads immutable object definitions from XML resources.
 */
public class ImmutableLoader {

	/**
	 * Resolved by getResourceAsStream relative to this class's package, so the schema file must
	 * sit next to the class.
	 */
	private static final String SCHEMA_RESOURCE = "immutables.xsd";

	/**
	 * Name of the user data attribute used to store node location information.
	 */
	private static final String LOCATOR_ATTRIBUTE = "locator"; //$NON-NLS-1$

	/*
	 * Shared objects.
	 */

	/** Loading context. */
	protected final LoaderContext context;

	/** List of resources to load. */
	protected final com.bravetor.soar.loader.descriptors.SchemaEntry[] resources;

	/** List of immutables to load. */
	protected final List<ImmutableDocument> documents;

	/*
	 * Instantiation.
	 */

	/**
	 * Instantiate a loader for the specified list of resources.
	 * @param context The loader context.
	 * @param descriptors The resources to load.
	 */
	public ImmutableLoader(LoaderContext context, com.bravetor.soar.loader.descriptors.SchemaEntry[] descriptors) {

		this.context = context;
		this.resources = descriptors;
		this.documents = new ArrayList<>();
	}

	public com.bravetor.util.Utf8Encoder getUtf8Encoder() {
		return context.getUtf8Encoder();
	}

	public ErrorCollector getErrorHandler() {
		return context.getErrorHandler();
	}

	public NameEncoder getNameEncoder() {
		return context.getNameEncoder();
	}

	public Constants getConstants() {
		return context.constants();
	}

	/**
	 * Gets a type reference.
	 * @param s Type identifier.
	 * @param o Scope to which the type belongs.
	 * @return Type reference.
	 */
	public TypeRef resolveType(String s, Origin o) {
		// The identifier is converted to bytes before the registry lookup, and the scope is passed
		// through unchanged.
		return context.typeRegistry().resolve(ByteFormatter.toBytes(s), o);
	}

	/*
	 * Loading.
	 */

	/**
	 * Loads all resources as one source.
	 * @return Aggregated value objects.
	 */
	public ImmutableObjects load() {

		// Parsing and schema validation report their problems to the shared error handler, so this
		// must run before the hasErrors check below.
		parseDocuments();

		Consumer<String> warningListener = createWarningListener();

		ImmutableObjects d = new ImmutableObjects(warningListener);

		// Objects are not created once errors were reported
		if(getErrorHandler().hasErrors()) {
			// The handler is the context's shared collector, so errors reported through it before
			// load was called also stop object creation and leave the result empty.
			return d;
		}

		// Every document appends to the same result, in the order of the resource array.
		for(ImmutableDocument document : documents) {
			document.createImmutableObjects(context, d);
		}
		return d;
	}

	private Consumer<String> createWarningListener() {

		return new Consumer<String>() {

			@Override
			public void accept(@Nullable String message) {

				// Null messages are dropped rather than logged.
				if(message != null) {
					context.log(message);
				}
			}
		};
	}

	protected void parseDocuments() {

		SchemaReader reader = createSchemaReader();

		// A null reader means no schema was available; the method then returns without parsing any
		// resource.
		if(reader == null) {
			return;
		}

		for(com.bravetor.soar.loader.descriptors.SchemaEntry sch : resources) {
			ImmutableDocument document = parseDocument(reader, sch);
			if(document != null) {
				documents.add(document);
			}
		}
	}

	@Nullable
	private ImmutableDocument parseDocument(SchemaReader reader, com.bravetor.soar.loader.descriptors.SchemaEntry sch) {

		LoadedResource r = context.getResourceLoader().loadResource(sch, true);
		// A resource the resource loader cannot provide is skipped without a report from this
		// method.
		if(r == null) {
			return null;
		}
		String rName = r.name.getName();
		Document document;
		try {
			// The content is parsed from memory under the resource name, which locators and
			// messages use as their source.
			document = reader.parse(rName, new ByteArrayInputStream(r.content));
		}
		catch(IOException e) {
			// An IOException is reported against the resource name, and only this resource is
			// skipped; the others still load.
			logParseError(e, rName);
			return null;
		}
		// The ImmutableDocument constructor resolves the types of the document's class elements
		// right away, so type errors surface during parsing.
		return new ImmutableDocument(this, document, new SourceName(rName));
	}

	@Nullable
	protected SchemaReader createSchemaReader() {

		InputStream schema = ImmutableLoader.class.getResourceAsStream(SCHEMA_RESOURCE);

		if(schema == null) {
			failMissingSchema();
			return null;
		}

		try {
			final ErrorCollector errorSink = context.getErrorHandler();
			// The anonymous subclass passes each validation message, with its fail flag, through
			// LoadErrorFormatter before it reaches the collector.
			return new SchemaReader(SCHEMA_RESOURCE, schema, LOCATOR_ATTRIBUTE, errorSink) {

				@Override
				protected void report(Location location, String mesg, boolean fail) {

					LoadErrorFormatter f = new LoadErrorFormatter();
					errorSink.report(location, f.formatError(mesg, fail));
				}
			};
		}
		catch(IOException e) {
			failSchemaRead(e);
			return null;
		}
		finally {
			try {
				// Runs whether or not the reader was built, and any failure to close is ignored.
				schema.close();
			}
			catch(IOException e) {/* Nothing to do */}
		}
	}

	/*
	 * DOM support.
	 */

	public Location getLocation(Element e) {
		// Relies on the schema reader having attached an ElementLocator under the locator key; if
		// it did not, reading its location fails with a NullPointerException.
		ElementLocator i = (ElementLocator)e.getUserData(LOCATOR_ATTRIBUTE);
		return i.location;
	}

	public Location getLocation(Attr a) {
		AttributeLocator l = (AttributeLocator)a.getUserData(LOCATOR_ATTRIBUTE);
		return l.location;
	}

	/*
	 * Reporting.
	 */

	public void failMissingSchema() {
		throw new LoadException().withCode(68);
	}

	public void failSchemaRead(IOException e) {
		throw new LoadException().withCode(69);
	}

	public void logParseError(IOException e, String rName) {
		context.getErrorHandler().report(new Location(rName), new LoadErrorFormatter().parseError(rName));
	}

	public void reportLocation(Location l, LoadErrorFormatter f) {

		// Line and column are copied into the formatter before reporting, so the message carries
		// the position.
		f.line = l.line;
		f.column = l.column;
		context.getErrorHandler().report(l, f);
	}

	public void reportLocation(SourceNode c, LoadErrorFormatter f) {
		reportLocation(c.getLocation(), f);
	}

}
