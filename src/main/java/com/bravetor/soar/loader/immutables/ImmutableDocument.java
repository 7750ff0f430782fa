package com.bravetor.soar.loader.immutables;

import org.eclipse.jdt.annotation.Nullable;

import com.is2t.product.error.Location;
import com.is2t.product.error.ProductError;
import com.bravetor.soar.loader.LoadErrorFormatter;
import com.bravetor.soar.loader.LoadException;
import com.bravetor.soar.loader.LoaderContext;
import com.bravetor.soar.model.data.AliasDef;
import com.bravetor.soar.model.data.ArrayDef;
import com.bravetor.soar.model.data.ArrayElement;
import com.bravetor.soar.model.data.ClassDef;
import com.bravetor.soar.model.data.DataBlock;
import com.bravetor.soar.model.data.SourceNode;
import com.bravetor.soar.model.data.ElemDef;
import com.bravetor.soar.model.data.FieldValue;
import com.bravetor.soar.model.data.ObjectDef;
import com.bravetor.soar.model.data.RefElemDef;
import com.bravetor.soar.model.data.RefMember;
import com.bravetor.soar.model.data.StringDef;
import com.bravetor.soar.model.data.StringValue;
import com.bravetor.soar.model.data.ValueMember;
import com.bravetor.soar.model.key.ArrayType;
import com.bravetor.soar.model.key.TypeKey;
import com.bravetor.soar.model.key.TypeRef;
import com.bravetor.soar.model.types.SourceName;
import com.bravetor.soar.util.ByteFormatter;
import com.bravetor.soar.util.Constants;
import com.bravetor.soar.util.NameEncoder;
import com.bravetor.soar.util.Writable;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Transforms immutable XML definitions into BraveTor objects.
 */
public class ImmutableDocument implements ImmutablesConstants, Writable {

	/*
	 * Common constants.
	 */

	private static final String CREATE_PREFIX = "create"; //$NON-NLS-1$

	/*
	 * Shared objects.
	 */

	/** Owner loader. */
	private final ImmutableLoader loader;

	/** The parsed document. */
	private final Document document;

	/** The original loaded resource. */
	private final SourceName loadingCause;

	/**
	 * Types declared by the class elements of the document, keyed by their id.
	 */
	private final HashMap<String, TypeRef> typesById;

	/*
	 * Instantiation.
	 */

	/*
	 * Create a document reader.
	 */
	public ImmutableDocument(
			ImmutableLoader loader,
			Document document,
			SourceName loadingCause) {

		this.loader = loader;
		this.document = document;
		this.loadingCause = loadingCause;

		this.typesById = new HashMap<>();

		// Class ids must be indexed before any create method runs, because resolveTypeAttribute
		// checks document-local ids before global type names.
		parseClasses();
	}

	private void parseClasses() {

		NodeList nl = document.getElementsByTagName("class");

		// Walks backwards, so with duplicate ids the first class element in document order is
		// stored last and wins. Errors from resolveType here leave the constructor uncaught.
		for(int i = nl.getLength(); --i >= 0;) {
			Element classElement = (Element)nl.item(i);
			String id = classElement.getAttribute("id");
			TypeRef type = loader.resolveType(classElement.getAttribute("type"), this.loadingCause);
			typesById.put(id, type);
		}
	}

	/*
	 * Parsing.
	 */

	/**
	 * Converts all immutables in the document to BraveTor objects and adds them to the given result.
	 * @param context The loader context.
	 * @param d The object collecting the created definitions.
	 */
	public void createImmutableObjects(LoaderContext context, ImmutableObjects d) {

		String path = loadingCause.getPath();
		Class<? extends ImmutableDocument> selfClass = this.getClass();
		// Only direct children of the root element are dispatched; text, comments and other
		// non-element nodes are skipped.
		for(Node nd = document.getDocumentElement().getFirstChild(); nd != null; nd = nd.getNextSibling()) {

			if(nd.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}

			Element e = (Element)nd;
			String nodeName = e.getTagName();
			try {
				// Method name: first letter upper case, the rest lower case
				char upperCase = Character.toUpperCase(nodeName.charAt(0));
				String lowerRest = nodeName.substring(1).toLowerCase();
				String upperedMethodName = CREATE_PREFIX + upperCase + lowerRest;
				Method m = selfClass.getMethod(upperedMethodName, Element.class);
				Object result = m.invoke(this, e);
				// Any other result, such as null from a failed create method or the void import
				// handler, adds nothing.
				if(result instanceof DataBlock) {
					d.addObject((DataBlock)result);
				}
				else if(result instanceof AliasDef) {
					d.addAlias((AliasDef)result);
				}
			}
			catch(InvocationTargetException ite) {
				Throwable cause = ite.getCause();
				if(cause instanceof ProductError) {
					context.getErrorHandler().report(getLocation(e), (ProductError)cause);
					continue;
				}
				if(cause instanceof RuntimeException) {
					throw (RuntimeException)cause;
				}
				else if(cause instanceof Error) {
					throw (Error)cause;
				}
			}
			catch(ProductError ife) {
				String key = path;
				context.getErrorHandler().report(new Location(key), ife);
			}
			catch(Exception ex) {
				throw new LoadException().withCode(73);
			}
		}
		context.log("Loaded immutables from path " + path); //$NON-NLS-1$
	}

	/**
	 * Creates an ObjectDef from the given <code>objectEl</code> XML element and returns it.
	 * @param objectEl The XML element representing the ObjectDef to create.
	 * @return The ObjectDef created from the XML element.
	 */
	@Nullable
	public DataBlock createObject(Element objectEl) {

		// Get object definition attributes.
		Location c = getLocation(objectEl);

		String id = getIdAttribute(objectEl);
		boolean isPrivate = isPrivate(objectEl);
		TypeRef type = resolveTypeAttribute(objectEl);
		// The type error has already been reported against the attribute, so the element yields
		// nothing.
		if(type == null) {
			return null;
		}
		if(type.isArray()) {
			reportArrayIdError(objectEl, (ArrayType)type);
			return null;
		}

		ArrayList<FieldValue> members = new ArrayList<>();
		// Typed members come first, then reference members. getElementsByTagName searches all
		// descendants, and each group ends up in reverse document order.
		collectMembers(members, objectEl, true);
		collectMembers(members, objectEl, false);

		// Create and return object
		FieldValue[] gms = new FieldValue[members.size()];
		members.toArray(gms);
		return new ObjectDef(
				c,
				id,
				isPrivate,
				(TypeKey)type,
				gms);
	}

	/**
	 * Creates an ArrayDef from the given <code>arrayEl</code> XML element and returns it.
	 * @param arrayEl The XML element representing the ArrayDef to create.
	 * @return The ArrayDef created from the XML element.
	 */
	@Nullable
	public DataBlock createArray(Element arrayEl) {

		// Get object definition attributes.
		Location p = getLocation(arrayEl);

		String id = getIdAttribute(arrayEl);
		boolean isPrivate = isPrivate(arrayEl);
		TypeRef type = resolveTypeAttribute(arrayEl);
		if(type == null) {
			return null;
		}
		if(!type.isArray()) {
			reportTypeIdError(arrayEl, (TypeKey)type);
			return null;
		}
		ArrayType r = (ArrayType)type;

		ArrayList<ArrayElement> cells = new ArrayList<>();
		int cellCount = 0;
		for(Node nc = arrayEl.getFirstChild(); nc != null; nc = nc.getNextSibling()) {

			if(nc.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}

			ArrayElement c;
			Element e = (Element)nc;
			// Only elem and refElem children are accepted. Any other child tag ends the load with
			// an AssertionError.
			if(e.getTagName().equals("elem")) {
				c = createElement(e, r);
			}
			else if(e.getTagName().equals("refElem")) {
				c = createReferenceElement(e, r);
			}
			else {
				throw new AssertionError();
			}
			cells.add(c);
			cellCount++;
		}

		// The length attribute is optional and is only checked against the real cell count.
		// Integer.decode also accepts hex and octal, so "0x3" matches three cells. A mismatch is
		// reported, but the array is still built from the cells present.
		if(!arrayEl.getAttribute("length").isEmpty()) {
			try {
				int length = Integer.decode(arrayEl.getAttribute("length")).intValue();
				if(length != cellCount) {
					reportLengthError(arrayEl, cellCount);
				}
			}
			catch(NumberFormatException nfe) {
				// A malformed length aborts the whole load with code 72 instead of being reported
				// per element.
				throw new LoadException().withCode(72);
			}
		}

		// Create and return object
		ArrayElement[] cs = new ArrayElement[cells.size()];
		cells.toArray(cs);
		return new ArrayDef(p, id, isPrivate, r, cs);
	}

	public AliasDef createNull(Element nullEl) {

		// Get alias definition attributes.
		Location o = getLocation(nullEl);
		String id = getIdAttribute(nullEl);
		boolean isPrivate = isPrivate(nullEl);

		// Create and return alias
		return new AliasDef(o, id, (DataBlock)null, isPrivate);
	}

	public DataBlock createString(Element stringEl) {
		Constants constants = loader.getConstants();
		// Get object definition attributes.
		Location c = getLocation(stringEl);
		String id = getIdAttribute(stringEl);
		boolean isPrivate = isPrivate(stringEl);
		// A string always gets the platform string type, and its value is stored untrimmed, unlike
		// member and element values.
		TypeKey b = new TypeKey(constants.stringType, loadingCause);
		return new StringDef(c, id, isPrivate, b, getValueAttribute(stringEl));
	}

	@Nullable
	public DataBlock createClass(Element classEl) {
		Constants constants = loader.getConstants();
		// Get object definition attributes.
		Location c = getLocation(classEl);
		String id = getIdAttribute(classEl);
		boolean isPrivate = isPrivate(classEl);
		TypeRef type = resolveTypeAttribute(classEl);
		if(type == null) {
			return null;
		}
		// The ClassDef itself is typed as the class type. The resolved type attribute is carried
		// as its value.
		TypeKey b = new TypeKey(constants.classType, loadingCause);
		return new ClassDef(c, id, isPrivate, b, type);
	}

	public void createImportobject(Element importobjectEl) {
		// Import objects are ignored.
	}

	public SourceNode createObjectalias(Element objectaliasEl) {
		// Get alias definition attributes.
		Location o = getLocation(objectaliasEl);
		String id = getIdAttribute(objectaliasEl);
		String object = getObjectAttribute(objectaliasEl);
		boolean isPrivate = isPrivate(objectaliasEl);

		// Create and return alias
		return new AliasDef(o, id, object, isPrivate);
	}

	private void reportLocation(Element e, LoadErrorFormatter f) {
		Location location = getLocation(e);
		loader.reportLocation(location, f);
	}

	private void reportAttributeError(Element e, String attrName, ProductError error) {
		Attr a = e.getAttributeNode(attrName);
		Location location = loader.getLocation(a);
		loader.getErrorHandler().report(location, error);
	}

	/*
	 * Parsing members.
	 */

	/**
	 * Creates the members of one kind declared under the given <code>newObject</code> XML element and adds them to the list
	 * <code>members</code>.
	 * @param members The list collecting the members.
	 * @param newObject The XML element representing the ObjectDef that the members belong.
	 * @param typed if it is <code>true</code> we collect typed members, otherwise we collect reference members.
	 */
	private void collectMembers(ArrayList<FieldValue> members, Element newObject, boolean typed) {

		NodeList nl = newObject.getElementsByTagName(typed ? ImmutablesConstants.ELEMENT_MEMBER : ImmutablesConstants.ELEMENT_REFMEMBER);

		for(int i = nl.getLength(); --i >= 0;) {

			Element memberElement = (Element)nl.item(i);
			FieldValue e = typed ? createTypedMember(memberElement) : createReferenceMember(memberElement);
			members.add(e);
		}
	}

	/**
	 * Creates a member from the given <code>memberEl</code> and returns it.
	 * @param memberEl The XML element representing a member.
	 * @return The new created member.
	 */
	private FieldValue createTypedMember(Element memberEl) {

		byte[] key = encodeString(memberEl.getAttribute("name"));
		Location l = getLocation(memberEl);
		// Surrounding whitespace in the value is dropped.
		String value = getValueAttribute(memberEl).trim();
		TypeKey b = getDeclaredType(memberEl);
		return new ValueMember(l, b, key, new StringValue(value));
	}

	@Nullable
	private TypeKey getDeclaredType(Element memberEl) {
		if(memberEl.hasAttribute("type")) {
			TypeRef type = resolveTypeAttribute(memberEl);
			if(type == null) {
				return null;
			}
			if(type.isArray()) {
				return null;
			}
			return (TypeKey)type;
		}
		return null;
	}

	/**
	 * Creates a member from the given <code>memberEl</code> and returns it.
	 * @param memberEl The XML element representing a reference member.
	 * @return The new created reference member.
	 */
	private FieldValue createReferenceMember(Element memberEl) {

		byte[] key = encodeString(memberEl.getAttribute("name"));
		String ref = memberEl.getAttribute("ref");
		TypeKey b = getDeclaredType(memberEl);
		return new RefMember(getLocation(memberEl), b, key, ref);
	}

	/*
	 * Parsing elements.
	 */

	/**
	 * Creates an ArrayElement from the given <code>valueEl</code> and returns it.
	 * @param valueEl The XML element representing the value part of an element.
	 * @param r The parent array type.
	 * @return The new created ArrayElement.
	 */
	private ArrayElement createElement(Element valueEl, ArrayType r) {
		Location p = getLocation(valueEl);
		String value = getValueAttribute(valueEl).trim();
		return new ElemDef(p, new StringValue(value));
	}

	/**
	 * Creates a ArrayElement from the given <code>valueEl</code> and returns it.
	 * @param valueEl The XML element representing the reference value part of an element.
	 * @param r The parent array type.
	 * @return The new created ArrayElement.
	 */
	private ArrayElement createReferenceElement(Element valueEl, ArrayType r) {
		String ref = valueEl.getAttribute("ref");
		return new RefElemDef(getLocation(valueEl), ref);
	}

	/*
	 * Attribute handling.
	 */

	private Location getLocation(Element e) {
		return loader.getLocation(e);
	}

	private String getIdAttribute(Element e) {
		String id = e.getAttribute("id");
		// An invalid id aborts this element. When reached through reflective dispatch, it is
		// reported at the element if it is a ProductError.
		if(!ByteFormatter.isValid(id)) {
			LoadErrorFormatter f = new LoadErrorFormatter();
			Location o = getLocation(e);
			throw f.invalidId(id, o.source);
		}
		return id;
	}

	private String getValueAttribute(Element e) {
		return e.getAttribute("value");
	}

	private String getObjectAttribute(Element e) {
		return e.getAttribute("object");
	}

	/**
	 * @return <code>true</code> if the specified element is defined as private in the document, <code>false</code> otherwise.
	 */
	private boolean isPrivate(Element e) {
		if(e.hasAttribute("private")) {
			String value = e.getAttribute("private").trim();
			// Only "true" in any case or "1" counts as private. Any other value, including "yes",
			// is false.
			return value.equalsIgnoreCase("true") || value.equals("1");
		}
		return false;
	}

	/*
	 * Type handling.
	 */

	@Nullable
	private TypeRef resolveTypeAttribute(Element e) {
		String value;
		value = e.getAttribute("type");

		// Document-local class ids shadow global type names with the same spelling.
		TypeRef t = this.lookupType(value);
		if(t != null) {
			return t;
		}

		try {
			ArrayType type = parseArrayType(value);
			if(type != null) {
				return type;
			}
			return loader.resolveType(value, loadingCause);
		}
		catch(ProductError m) {
			reportAttributeError(e, "type", m);
			return null;
		}
	}

	/**
	 * Get the array type whose component type is declared in this document.
	 * @param arrayTypeName the name of the array type.
	 * @return an array ref, or <code>null</code> if the name does not denote such an array.
	 */
	@Nullable
	private ArrayType parseArrayType(String arrayTypeName) {

		// The name is scanned from the end, skipping whitespace, and each "[ ]" pair adds one
		// dimension. For example, "Point [] []" with Point a class id gives a 2-dimensional array
		// of Point.
		byte[] buffer = ByteFormatter.toBytes(arrayTypeName);

		int length = buffer.length;
		int end = length;
		int dimensions = 0;
		try {
			while(true) {
				end--;
				if(Character.isWhitespace(buffer[end])) {
					continue;
				}
				byte last = buffer[end];
				// last is kept as ']' after a matched pair, so the loop continues before the '['.
				// A ']' preceded by anything else is an invalid array type.
				if(last == ']') {
					// Check for matched brackets
					dimensions++;
					do {
						end--;
					} while(Character.isWhitespace(buffer[end]));
					if(buffer[end] != '[') {
						throw new LoadErrorFormatter().invalidArrayType();
					}
				}
				if(last != ']') {
					// The remaining prefix must be a type declared in this document
					if(++end < length && dimensions > 0) {
						TypeRef binding = lookupType(new String(buffer, 0, end));
						if(binding != null) {
							// A class id that already denotes an array is wrapped once per extra
							// dimension.
							if(binding.isArray()) {
								ArrayType array = (ArrayType)binding;
								while(dimensions-- > 0) {
									array = new ArrayType(array, loadingCause);
								}
								return array;
							}
							return new ArrayType((TypeKey)binding, dimensions, loadingCause);
						}
					}
					return null;
				}
			}
		}
		catch(IndexOutOfBoundsException e) {
			// Arrays aren't enclosed in square brackets
			throw new LoadErrorFormatter().invalidArrayType();
		}
	}

	/*
	 * Error Reporting.
	 */

	private void reportArrayIdError(Element e, ArrayType r) {
		NameEncoder names = loader.getNameEncoder();
		LoadErrorFormatter f = new LoadErrorFormatter();
		Attr id = e.getAttributeNode("id");
		reportLocation(e, f.arrayIdError(id.getValue(), names.encode(r)));
	}

	private void reportTypeIdError(Element e, TypeKey b) {
		NameEncoder names = loader.getNameEncoder();
		LoadErrorFormatter f = new LoadErrorFormatter();
		Attr id = e.getAttributeNode("id");
		reportLocation(e, f.typeIdError(id.getValue(), names.encode(b)));
	}

	private void reportLengthError(Element e, int cellCount) {
		LoadErrorFormatter f = new LoadErrorFormatter();
		reportLocation(e, f.lengthMismatch(e.getAttribute("length"), cellCount));
	}

	/*
	 * Queries.
	 */

	@Nullable
	private TypeRef lookupType(String id) {
		return typesById.get(id);
	}

	/**
	 * @return The source where the document is loaded from.
	 */
	public SourceName getLoadingCause() {
		return loadingCause;
	}

	private byte[] encodeString(String s) {
		return loader.context.encode(s);
	}
}
