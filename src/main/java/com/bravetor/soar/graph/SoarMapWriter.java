package com.bravetor.soar.graph;

import com.is2t.markup.Markup;
import com.is2t.markup.MarkupBuilder;
import com.is2t.markup.node.Attribute;
import com.is2t.markup.node.Document;
import com.is2t.markup.node.Element;
import com.is2t.markup.node.Node;
import com.is2t.markup.node.Text;
import com.bravetor.soar.linker.BlockInfo;
import com.bravetor.soar.linker.LinkerBase;
import com.bravetor.soar.pool.StringTable;
import com.bravetor.soar.loader.LoadErrorFormatter;
import com.bravetor.soar.model.MethodDef;
import com.bravetor.soar.model.FieldDef;
import com.bravetor.soar.model.TypeDef;
import com.bravetor.soar.model.key.ArrayType;
import com.bravetor.soar.model.key.TypeKey;
import com.bravetor.soar.model.key.TypeRef;
import com.bravetor.soar.util.NameEncoder;
import com.tools.map.api.MapWritable;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * This class builds and writes the application map
 */
public class SoarMapWriter implements MapWritable {
    /**
     * Several tags share the same text (descriptor, api, loadingcause) because they name
     * attributes on different elements.
     */
    private static final char[] ROOT_TAG = "soarmap".toCharArray(); //$NON-NLS-1$
    private static final char[] CLINITS_TAG = "clinits".toCharArray(); //$NON-NLS-1$
    private static final char[] METHODS_TAG = "methods".toCharArray(); //$NON-NLS-1$
    private static final char[] METHOD_TAG = "method".toCharArray(); //$NON-NLS-1$
    private static final char[] DESCRIPTOR_TAG = "descriptor".toCharArray(); //$NON-NLS-1$
    private static final char[] API_TAG = "api".toCharArray(); //$NON-NLS-1$
    private static final char[] STATICS_TAG = "statics".toCharArray(); //$NON-NLS-1$
    private static final char[] FIELD_TAG = "field".toCharArray(); //$NON-NLS-1$
    private static final char[] FIELD_DESCRIPTOR_TAG = "descriptor".toCharArray(); //$NON-NLS-1$
    private static final char[] FIELD_API_TAG = "api".toCharArray(); //$NON-NLS-1$
    private static final char[] STRINGS_TAG = "strings".toCharArray(); //$NON-NLS-1$
    private static final char[] STRING_TAG = "string".toCharArray(); //$NON-NLS-1$
    private static final char[] LOADING_CAUSE_TAG = "loadingcause".toCharArray(); //$NON-NLS-1$
    private static final char[] TYPES_TAG = "types".toCharArray(); //$NON-NLS-1$
    private static final char[] TYPE_TAG = "type".toCharArray(); //$NON-NLS-1$
    private static final char[] NB_TAG = "nb".toCharArray(); //$NON-NLS-1$
    private static final char[] NB_ABSTRACT_TAG = "nbAbstractClasses".toCharArray(); //$NON-NLS-1$
    private static final char[] NB_CONCRETE_TAG = "nbConcreteClasses".toCharArray(); //$NON-NLS-1$
    private static final char[] NB_INTERFACES_TAG = "nbInterfaces".toCharArray(); //$NON-NLS-1$
    private static final char[] NB_ARRAYS_TAG = "nbArrays".toCharArray(); //$NON-NLS-1$
    private static final char[] TYPE_DESCRIPTOR_TAG = "descriptor".toCharArray(); //$NON-NLS-1$
    private static final char[] LOADING_CAUSE_KEY_TAG = "loadingcause".toCharArray(); //$NON-NLS-1$
    private static final char[] CONCRETE_CLASS_TAG = "concreteClass".toCharArray(); //$NON-NLS-1$
    private static final char[] API_ANNOT_TAG = "api".toCharArray(); //$NON-NLS-1$
    public static final char[] IS_ROOT_TAG = "isRoot".toCharArray(); //$NON-NLS-1$
    public static final char[] HAS_RUNTIME_NAME_TAG = "hasRuntimeName".toCharArray(); //$NON-NLS-1$
    private static final char[] SELECTED_IMMUTABLES_TAG = "selected_immutables".toCharArray(); //$NON-NLS-1$
    private static final char[] ID_TAG = "id".toCharArray(); //$NON-NLS-1$
    private static final char[] IMMUTABLE_TAG = "immutable".toCharArray(); //$NON-NLS-1$
    private static final char[] SIZE_TAG = "size".toCharArray(); //$NON-NLS-1$

    /** Context linker for the output file creation */ public LinkerBase context;
    /** Entries of the map file */ public ArrayList<Node> entries;

    /**
     * Constructor
     *
     * @param linkerContext
     *            : the linker context used to generate the map
     */
    public SoarMapWriter(LinkerBase linkerContext) {
        context = linkerContext;
        entries = new ArrayList<Node>();
    }

    /**
     * Write into a file the generated map
     */
    public void writeMapFile() {
        Element root = Markup.element(ROOT_TAG, (Attribute[]) null);
        // Sections appear in the map in the order the add methods were called.
        Node[] entriesArray = new Node[entries.size()];
        entries.toArray(entriesArray);
        root.children = entriesArray;
        Document mdModel = Markup.document(null, root);

        MarkupBuilder builder = new MarkupBuilder();
        mdModel.writeTo(builder);
        String outName = context.getOutputBaseName() + ".map";
        // getAbsoluteFile keeps getParentFile non-null even when the base name has no directory
        // part. The mkdirs result is not checked; a failure surfaces as the IOException below.
        new File(outName).getAbsoluteFile().getParentFile().mkdirs();
        // FileWriter uses the platform default charset. The success message is logged only when
        // the write completes; on failure the error is reported, not thrown.
        try (FileWriter writer = new FileWriter(outName)) {
            writer.write(builder.toString());
            context.log("Generated map file to " + outName); //$NON-NLS-1$
        } catch (IOException e) {
            context.getReports().report(new LoadErrorFormatter().cannotWrite(outName));
        }
    }

    /**
     * Add the types of the static initializers to the map.
     *
     * @param clinits
     *            the static initializer methods
     */
    public void addClinits(MethodDef[] clinits) {
        NameEncoder namer = context.getNamer();

        // Encode the owner types
        ArrayList<Element> clinitsList = new ArrayList<Element>();
        // Entries keep the order of the given array and are not sorted. Two initializers with the
        // same owner give two identical type elements.
        for (MethodDef entry : clinits) {
            clinitsList.add(Markup.element(TYPE_TAG, new Attribute[] {
                Markup.attribute(TYPE_DESCRIPTOR_TAG, namer.encode(entry.getKey().getOwner())) }));
        }

        Element clinitsToWrite = Markup.element(CLINITS_TAG, (Attribute[]) null);
        Element[] clinitsArray = clinitsList.toArray(new Element[clinitsList.size()]);
        clinitsToWrite.children = clinitsArray;

        // Adds the map entries to the entries list
        entries.add(clinitsToWrite);
    }

    /**
     * Add the encoded methods to the map.
     *
     * @param methods
     *            the encoded methods
     */
    public void addMethods(MethodDef[] methods) {
        NameEncoder namer = context.getNamer();

        // Encode methods
        ArrayList<Element> methodsList = new ArrayList<Element>();
        for (MethodDef entry : methods) {
            ArrayList<Attribute> attributes = new ArrayList<Attribute>();
            // The descriptor must stay the first attribute, because sortByName keys on index 0.
            attributes.add(Markup.attribute(DESCRIPTOR_TAG, namer.encode(entry.getKey())));

            // Write the annotations list
            if (context.isExtendedSelection()) {
                // The api attribute exists only in extended selection mode, so readers of the map
                // must treat it as optional.
                attributes.add(Markup.attribute(API_TAG, entry.isKept()));
            }

            Attribute[] attributesArray =
                    attributes.toArray(new Attribute[attributes.size()]);
            methodsList.add(Markup.element(METHOD_TAG, attributesArray));
        }

        Element[] methodsArray = new Element[methodsList.size()];
        methodsList.toArray(methodsArray);
        sortByName(methodsArray, 0);

        Element methodsToWrite = Markup.element(METHODS_TAG, (Attribute[]) null);
        methodsToWrite.children = methodsArray;

        // Adds the map entries to the entries list
        entries.add(methodsToWrite);
    }

    /**
     * Add the encoded static fields to the map.
     *
     * @param fields
     *            the encoded static fields
     */
    public void addFields(FieldDef[] fields) {
        NameEncoder namer = context.getNamer();

        // Encode fields
        ArrayList<Element> fieldsList = new ArrayList<Element>();
        for (FieldDef entry : fields) {
            ArrayList<Attribute> attributes = new ArrayList<Attribute>();
            // The descriptor must stay at index 0 for sortByName.
            attributes.add(Markup.attribute(FIELD_DESCRIPTOR_TAG, namer.encode(entry.getKey())));

            // Write the annotations list
            if (context.isExtendedSelection()) {
                attributes.add(Markup.attribute(FIELD_API_TAG, entry.isKept()));
            }

            Attribute[] attributesArray =
                    attributes.toArray(new Attribute[attributes.size()]);
            fieldsList.add(Markup.element(FIELD_TAG, attributesArray));
        }

        Element[] fieldsArray = new Element[fieldsList.size()];
        fieldsList.toArray(fieldsArray);
        sortByName(fieldsArray, 0);

        Element fieldsToWrite = Markup.element(STATICS_TAG, (Attribute[]) null);
        fieldsToWrite.children = fieldsArray;

        // Adds the map entries to the entries list
        entries.add(fieldsToWrite);
    }

    /**
     * Types are sorted by descriptor together with the extra array entries, and each type is
     * counted by kind into the header attributes.
     */
    @SuppressWarnings({"unused", "synthetic-access", "boxing" })
    public void addTypes(TypeDef[] selection, BlockInfo[] extraEntries) {
        ArrayList<Element> typesList = new ArrayList<Element>();
        int nbConcreteClasses = 0;
        int nbAbstractClasses = 0;
        int nbInterfaces = 0;
        // Every extra entry is counted as an array.
        int nbArrays = extraEntries.length;

        for (TypeDef type : selection) {
            // Each type lands in exactly one counter. Interface is tested before abstract, so an
            // interface is never counted as an abstract class.
            if (type.isInterface()) {
                nbInterfaces++;
            } else if (type.isAbstract()) {
                nbAbstractClasses++;
            } else {
                nbConcreteClasses++;
            }
            typesList.add(createClassEntry(type));
        }

        for (BlockInfo entry : extraEntries) {
            typesList.add(createArrayEntry(entry));
        }

        Element[] typesArray = new Element[typesList.size()];
        typesList.toArray(typesArray);
        // Class and array entries are merged into one list sorted by descriptor.
        sortByName(typesArray, 0);

        // nb is the sum of the four counters, i.e. selection length plus extra entries. For
        // example, 3 concrete, 1 abstract, 2 interfaces and 4 arrays give nb = 10.
        int nbClasses = nbConcreteClasses + nbAbstractClasses + nbInterfaces + nbArrays;
        Element typesToWrite = Markup.element(TYPES_TAG, new Attribute[] {
                Markup.attribute(NB_TAG, nbClasses),
                Markup.attribute(NB_CONCRETE_TAG, nbConcreteClasses),
                Markup.attribute(NB_ABSTRACT_TAG, nbAbstractClasses),
                Markup.attribute(NB_INTERFACES_TAG, nbInterfaces),
                Markup.attribute(NB_ARRAYS_TAG, nbArrays) });
        typesToWrite.children = typesArray;
        // Adds the map entries to the entries list
        entries.add(typesToWrite);
    }

    /**
     * Create a new element to describe an extra type entry
     *
     * @param entry
     *            entry to add
     * @return the created entry
     */
    @SuppressWarnings("boxing")
    private Element createArrayEntry(BlockInfo entry) {
        ArrayType array = entry.getArrayType();
        NameEncoder namer = context.getNamer();
        ArrayList<Attribute> attributes = new ArrayList<Attribute>();
        // The descriptor goes first so sortByName keys on it.
        attributes.add(Markup.attribute(TYPE_DESCRIPTOR_TAG, namer.encode(array)));
        attributes.add(Markup.attribute(IS_ROOT_TAG, context.isKept(array)));
        attributes.add(Markup.attribute(HAS_RUNTIME_NAME_TAG, context.isDescribed(array)));

        if (context.isExtendedSelection()) {
            attributes.add(Markup.attribute(API_ANNOT_TAG, context.isKept(entry.getArrayType())));
        }
        Attribute[] attributesArray =
                new Attribute[attributes.size()];
        attributes.toArray(attributesArray);
        return Markup.element(TYPE_TAG, attributesArray);
    }

    /**
     * Create a new element to describe a class
     *
     * @param type
     *            class to add
     * @return the created entry
     */
    @SuppressWarnings("boxing")
    private Element createClassEntry(TypeDef type) {
        NameEncoder namer = context.getNamer();
        // Encode type
        ArrayList<Attribute> attributes = new ArrayList<Attribute>();
        TypeKey binding = type.getKey();
        attributes.add(Markup.attribute(TYPE_DESCRIPTOR_TAG, namer.encode(binding)));
        attributes.add(Markup.attribute(IS_ROOT_TAG, context.isKept(binding)));
        // The cast selects the TypeRef overload of isDescribed.
        attributes.add(Markup.attribute(HAS_RUNTIME_NAME_TAG, context.isDescribed((TypeRef) binding)));

        // Write the attributes for classes
        if (type.isClass()) {
            // Only classes get concreteClass, written as the text true or false.
            attributes.add(Markup.attribute(CONCRETE_CLASS_TAG,
                    String.valueOf(!type.isAbstract())));
        }

        // Write the annotations list
        if (context.isExtendedSelection()) {
            attributes.add(Markup.attribute(API_ANNOT_TAG, type.isKept()));
        }
        Attribute[] attributesArray =
                new Attribute[attributes.size()];
        attributes.toArray(attributesArray);
        return Markup.element(TYPE_TAG, attributesArray);
    }

    /**
     * Sort an array of elements on an attribute value.
     *
     * @param array
     *            the array to sort
     * @param attributeIdx
     *            the index of the attributes used to sort (assuming these are sorted on the same
     *            attributes)
     */
    private static void sortByName(Element[] array, final int attributeIdx) {
        // Comparison follows the UTF-16 char order of the attribute text, so it is case-sensitive
        // and uppercase sorts before lowercase. Every element must have an attribute at
        // attributeIdx, or the sort throws ArrayIndexOutOfBoundsException.
        Arrays.sort(array, new Comparator<Element>() {
            @Override
            public int compare(@org.eclipse.jdt.annotation.Nullable Element o1, @org.eclipse.jdt.annotation.Nullable Element o2) {
                assert o1 != null && o2 != null;
                return new String(o1.attributes[attributeIdx].value.chars).compareTo(
                        new String(o2.attributes[attributeIdx].value.chars));
            }
        });
    }

    /**
     * Add the strings with their loading cause to the map.
     *
     * @param strings
     *            the encoded strings
     */
    public void addStrings(StringTable.StringEntry[] strings) {
        // Encode strings
        NameEncoder namer = context.getNamer();
        List<Element> stringsList = new ArrayList<Element>();
        // Strings keep the table order; unlike the other sections they are not sorted.
        for (StringTable.StringEntry entry : strings) {
            // The loading cause is the text the entry's type gives when described with the
            // context's namer.
            Attribute cause =
                    Markup.attribute(LOADING_CAUSE_TAG,
                            entry.getType().describe(namer).toCharArray());
            Element stringToWrite =
                    Markup.element(STRING_TAG, new Attribute[] { cause });
            // The text node spans the whole value, from offset 0 to its length.
            Node text =
                    new Text(0, entry.getValue().length(),
                            entry.getValue().toCharArray());
            stringToWrite.children = new Node[] { text };

            stringsList.add(stringToWrite);
        }

        Element stringsToWrite = Markup.element(STRINGS_TAG, (Attribute[]) null);
        Element[] stringsArray = new Element[stringsList.size()];
        stringsList.toArray(stringsArray);
        stringsToWrite.children = stringsArray;

        // Adds the map entries to the entries list
        entries.add(stringsToWrite);
    }
}
