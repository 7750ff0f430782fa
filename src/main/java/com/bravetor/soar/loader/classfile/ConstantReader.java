package com.bravetor.soar.loader.classfile;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import com.bravetor.soar.loader.TypeRegistry;
import com.bravetor.soar.loader.format.TypeCodes;
import com.bravetor.soar.model.key.ArrayType;
import com.bravetor.soar.model.key.FieldKey;
import com.bravetor.soar.model.key.MethodKey;
import com.bravetor.soar.model.key.TypeKey;
import com.bravetor.soar.model.key.TypeRef;
import com.bravetor.soar.model.refs.ConstantPool;
import com.bravetor.util.ExecutionContext;

/**
 * Reads the entries of the constant pool of a class file. The names it returns are interned.
 */
public final class ConstantReader
{
  private ConstantReader()
  {
  }

  /**
   * @param cf a class file
   * @param index a constant-pool index
   * @return the tag of the entry (3 Integer, 4 Float, 5 Long, 6 Double, 7 Class, 8 String, ...)
   */
  public static int tagOf(ClassFile cf, int index)
  {
    return cf.bytes[cf.entries[index]];
  }

  /**
   * @param cf a class file
   * @param index a constant-pool index
   * @return the type code of the value of a loadable entry: 10 int, 6 float, 11 long, 7 double, 3 class or
   *         string; else 0
   */
  public static byte typeOf(ClassFile cf, int index)
  {
    switch (tagOf(cf, index))
    {
      case 3:
        return 10;
      case 4:
        return 6;
      case 5:
        return 11;
      case 6:
        return 7;
      case 7:
      case 8:
        return 3;
      default:
        return 0;
    }
  }

  /**
   * @param cf a class file
   * @param index the index of an Integer or Float entry
   * @return its bits
   */
  public static int intBits(ClassFile cf, int index)
  {
    return cf.u4(cf.entries[index] + 1);
  }

  /**
   * @param cf a class file
   * @param index the index of a Long or Double entry
   * @return its bits
   */
  public static long longBits(ClassFile cf, int index)
  {
    int at = cf.entries[index] + 1;
    return (long) cf.u4(at) << 32 | cf.u4(at + 4) & 0xffffffffL;
  }

  /**
   * @param cf a class file
   * @param index the index of a String entry
   * @param runtime the runtime that interns the chars
   * @return the interned chars of the string
   */
  public static char[] string(ClassFile cf, int index, ExecutionContext runtime)
  {
    byte[] b = cf.utf8[cf.u2(cf.entries[index] + 1)];
    char[] chars = new char[b.length];
    int n = 0;
    for (int i = 0; i < b.length; n++)
    {
      int c = b[i++] & 0xff;
      if (c >= 0xe0)
      {
        c = (c & 0x0f) << 12 | (b[i++] & 0x3f) << 6 | b[i++] & 0x3f;
      }
      else if (c >= 0xc0)
      {
        c = (c & 0x1f) << 6 | b[i++] & 0x3f;
      }
      chars[n] = (char) c;
    }
    return runtime.intern(Arrays.copyOf(chars, n));
  }

  /**
   * @param cf a class file
   * @param index the index of a Class entry
   * @param registry the type registry
   * @param pool the origin of a new key
   * @return the interned class or array type
   */
  public static TypeRef classRef(ClassFile cf, int index, TypeRegistry registry, ConstantPool pool)
  {
    return registry.resolve(cf.className(index), pool);
  }

  /**
   * @param cf a class file
   * @param index the index of the Class entry of a <code>multianewarray</code>
   * @param registry the type registry
   * @param pool the origin of a new key
   * @return the array type
   */
  public static ArrayType arrayRef(ClassFile cf, int index, TypeRegistry registry, ConstantPool pool)
  {
    return (ArrayType) classRef(cf, index, registry, pool);
  }

  /**
   * @param cf a class file
   * @param index the index of a Fieldref entry
   * @param registry the type registry
   * @return the field
   */
  public static FieldKey fieldRef(ClassFile cf, int index, TypeRegistry registry)
  {
    int at = cf.entries[index] + 1;
    int nameAndType = cf.entries[cf.u2(at + 2)] + 1;
    return new FieldKey(owner(cf, cf.u2(at), registry), cf.utf8[cf.u2(nameAndType)],
        cf.utf8[cf.u2(nameAndType + 2)], cf.pool);
  }

  /**
   * @param cf a class file
   * @param index the index of a Methodref or InterfaceMethodref entry
   * @param registry the type registry
   * @return the method
   */
  public static MethodKey methodRef(ClassFile cf, int index, TypeRegistry registry)
  {
    int at = cf.entries[index] + 1;
    int nameAndType = cf.entries[cf.u2(at + 2)] + 1;
    return new MethodKey(owner(cf, cf.u2(at), registry), cf.utf8[cf.u2(nameAndType)],
        cf.utf8[cf.u2(nameAndType + 2)], cf.pool);
  }

  /**
   * The owner of a member; the members of an array type are those of <code>java.lang.Object</code>.
   */
  private static TypeKey owner(ClassFile cf, int classIndex, TypeRegistry registry)
  {
    TypeRef owner = registry.resolve(cf.className(classIndex), cf.pool);
    return owner.isArray() ? (TypeKey) registry.resolve("java/lang/Object".getBytes(StandardCharsets.UTF_8), cf.pool)
        : (TypeKey) owner;
  }

  /**
   * @param descriptor a method descriptor
   * @return the type codes of the parameters, then of the result
   */
  public static byte[] splitDescriptor(byte[] descriptor)
  {
    byte[] codes = new byte[descriptor.length];
    int n = 0;
    for (int i = 1; i < descriptor.length; i++)
    {
      byte c = descriptor[i];
      if (c == ')')
      {
        continue;
      }
      codes[n++] = TypeCodes.of(descriptor, i);
      while (descriptor[i] == '[')
      {
        i++;
      }
      if (descriptor[i] == 'L')
      {
        while (descriptor[i] != ';')
        {
          i++;
        }
      }
    }
    return Arrays.copyOf(codes, n);
  }
}
