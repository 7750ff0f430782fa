package com.bravetor.soar.loader.classfile;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import com.bravetor.soar.loader.LoaderContext;
import com.bravetor.soar.loader.TypeRegistry;
import com.bravetor.soar.model.key.FieldKey;
import com.bravetor.soar.model.key.MethodKey;
import com.bravetor.soar.model.key.TypeKey;
import com.bravetor.soar.model.refs.ConstantPool;
import com.bravetor.soar.util.ByteFormatter;

/**
 * A parsed JVM class file. The constant pool stays in the class bytes; {@link ConstantReader} reads its entries.
 */
public class ClassFile
{
  /** The class. */
  public TypeKey thisClass;

  /** The flags and the supertypes. */
  public ClassHeader header;

  /** The fields. */
  public FieldInfo[] fields;

  /** The methods. */
  public MethodInfo[] methods;

  /** The key registry of the class, the origin of the keys that its constants make. */
  public ConstantPool pool;

  /** The class bytes. */
  final byte[] bytes;

  /** The position of each constant-pool entry, at its tag. */
  final int[] entries;

  /** The interned bytes of each Utf8 entry. */
  final byte[][] utf8;

  /** The read position of the parser. */
  private int pos = 8;

  /**
   * The parser starts at 8, past the magic number and the two version fields. Pool entries count
   * from 1, so index 0 of entries and utf8 stays unused.
   */
  private ClassFile(byte[] bytes, LoaderContext context)
  {
    this.bytes = bytes;
    int count = u2();
    entries = new int[count];
    utf8 = new byte[count][];
    for (int i = 1; i < count; i++)
    {
      entries[i] = pos;
      int tag = bytes[pos++];
      if (tag == 1)
      {
        int length = u2();
        // Utf8 entries are interned once here, so every later lookup by index returns the same
        // array.
        utf8[i] = context.stringTable().intern(Arrays.copyOfRange(bytes, pos, pos + length));
        pos += length;
      }
      else if (tag == 5 || tag == 6)
      {
        // Long and Double take 8 bytes and two pool indexes; the second index is skipped and stays
        // empty.
        pos += 8;
        i++;
      }
      else
      {
        // Class, String, MethodType, Module and Package hold one u2 index, and MethodHandle holds
        // a u1 and a u2. Every other tag holds 4 bytes.
        pos += tag == 7 || tag == 8 || tag == 16 || tag == 19 || tag == 20 ? 2 : tag == 15 ? 3 : 4;
      }
    }
  }

  /**
   * Parse a class file.
   *
   * @param bytes the class bytes
   * @param context the loader context, which interns the names and resolves the types
   * @return the class
   */
  public static ClassFile parse(byte[] bytes, LoaderContext context)
  {
    // The constructor leaves pos at access_flags, so the reads below must follow the class file
    // order exactly.
    ClassFile cf = new ClassFile(bytes, context);
    TypeRegistry registry = context.typeRegistry();
    int flags = cf.u2();
    byte[] name = cf.className(cf.u2());
    cf.pool = new ConstantPool(ByteFormatter.format(name).replace('/', '.'));
    cf.thisClass = (TypeKey) registry.resolve(name, cf.pool);
    int superIndex = cf.u2();
    // Index 0 means no superclass, which only java.lang.Object has.
    TypeKey superClass = superIndex == 0 ? null : (TypeKey) registry.resolve(cf.className(superIndex), cf.pool);
    TypeKey[] interfaces = new TypeKey[cf.u2()];
    for (int i = 0; i < interfaces.length; i++)
    {
      interfaces[i] = (TypeKey) registry.resolve(cf.className(cf.u2()), cf.pool);
    }
    cf.header = new ClassHeader(flags, superClass, interfaces);

    cf.fields = new FieldInfo[cf.u2()];
    for (int i = 0; i < cf.fields.length; i++)
    {
      int access = cf.u2();
      FieldKey key = new FieldKey(cf.thisClass, cf.utf8[cf.u2()], cf.utf8[cf.u2()], cf.pool);
      boolean constant = false;
      for (int n = cf.u2(); --n >= 0; )
      {
        // attribute(null) returns null only for ConstantValue, so the field is constant if any of
        // its attributes is one.
        constant |= cf.attribute(null) == null;
      }
      cf.fields[i] = new FieldInfo(access, key, constant);
    }

    cf.methods = new MethodInfo[cf.u2()];
    for (int i = 0; i < cf.methods.length; i++)
    {
      Attributes.MethodAttributes attrs = new Attributes.MethodAttributes();
      attrs.accessFlags = cf.u2();
      MethodKey ref = new MethodKey(cf.thisClass, cf.utf8[cf.u2()], cf.utf8[cf.u2()], cf.pool);
      ArrayList<Attribute> others = new ArrayList<>();
      for (int n = cf.u2(); --n >= 0; )
      {
        Attribute a = cf.attribute(attrs);
        if (a != null)
        {
          others.add(a);
        }
      }
      attrs.attributes = others.isEmpty() ? null : others.toArray(new Attribute[0]);
      cf.methods[i] = new MethodInfo(ref, attrs, registry);
      context.parsedMethods().put(ref, cf.methods[i]);
    }
    return cf;
  }

  /**
   * Read an attribute. The <code>Code</code> of a method is read into its attributes, and a field's
   * <code>ConstantValue</code> is recognized.
   *
   * @param method the attributes of the method being read, or null for a field
   * @return the attribute, or null for a <code>Code</code> or a <code>ConstantValue</code>
   */
  private Attribute attribute(Attributes.MethodAttributes method)
  {
    // Every path ends with pos = end, so an attribute that is read only in part or not at all is
    // still skipped by its full length.
    byte[] name = utf8[u2()];
    int length = u4();
    int end = pos + length;
    String text = new String(name, StandardCharsets.UTF_8);
    Attribute a = null;
    if (method != null && text.equals("Code"))
    {
      readCode(method);
    }
    else if (method != null || !text.equals("ConstantValue"))
    {
      a = new Attribute(name, Arrays.copyOfRange(bytes, pos, end));
    }
    pos = end;
    return a;
  }

  private void readCode(Attributes.MethodAttributes m)
  {
    m.maxStack = u2();
    m.maxLocals = u2();
    int length = u4();
    m.code = Arrays.copyOfRange(bytes, pos, pos + length);
    pos += length;
    m.handlers = new ExceptionHandler[u2()];
    for (int i = 0; i < m.handlers.length; i++)
    {
      int start = u2();
      int end = u2();
      int handler = u2();
      int type = u2();
      m.handlers[i] = new ExceptionHandler(start, end, handler, type == 0 ? null : className(type));
    }
    for (int n = u2(); --n >= 0; )
    {
      String name = new String(utf8[u2()], StandardCharsets.UTF_8);
      // u4() runs before pos is read and moves it past the length field, so end is the position
      // after the attribute body.
      int end = u4() + pos;
      if (name.equals("LineNumberTable"))
      {
        LineNumber[] lines = new LineNumber[u2()];
        for (int i = 0; i < lines.length; i++)
        {
          lines[i] = new LineNumber(u2(), u2());
        }
        // The file does not order these entries, but MethodInfo and its users expect them sorted
        // by offset.
        Arrays.sort(lines, (a, b) -> a.startPc - b.startPc);
        m.lineNumbers = lines;
      }
      else if (name.equals("LocalVariableTable"))
      {
        int count = u2();
        // Each entry holds three ints: start, length and slot index; the descriptor index is read
        // and dropped.
        m.locals = new int[count * 3];
        m.localNames = new byte[count][];
        for (int i = 0; i < count; i++)
        {
          m.locals[i * 3] = u2();
          m.locals[i * 3 + 1] = u2();
          m.localNames[i] = utf8[u2()];
          u2();
          m.locals[i * 3 + 2] = u2();
        }
      }
      pos = end;
    }
  }

  /**
   * @param index the index of a <code>CONSTANT_Class</code>
   * @return the interned internal name of the class
   */
  byte[] className(int index)
  {
    // A CONSTANT_Class entry holds the u2 index of its name right after the tag byte.
    return utf8[u2(entries[index] + 1)];
  }

  /**
   * @param at a position in the class bytes
   * @return the unsigned 16-bit value there
   */
  int u2(int at)
  {
    return (bytes[at] & 0xff) << 8 | bytes[at + 1] & 0xff;
  }

  /**
   * @param at a position in the class bytes
   * @return the 32-bit value there
   */
  int u4(int at)
  {
    // A value of 2^31 or more comes out negative.
    return u2(at) << 16 | u2(at + 2);
  }

  private int u2()
  {
    pos += 2;
    return u2(pos - 2);
  }

  private int u4()
  {
    pos += 4;
    return u4(pos - 4);
  }

  /**
   * Add a method made by the translator.
   *
   * @param method the method
   */
  public void addMethod(MethodInfo method)
  {
    // Each added method copies the whole array.
    methods = Arrays.copyOf(methods, methods.length + 1);
    methods[methods.length - 1] = method;
  }

  @Override
  public String toString()
  {
    return pool.describe(null);
  }
}
