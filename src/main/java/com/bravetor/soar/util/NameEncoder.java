package com.bravetor.soar.util;

import com.bravetor.soar.model.key.ArrayType;
import com.bravetor.soar.model.key.FieldKey;
import com.bravetor.soar.model.key.MethodKey;
import com.bravetor.soar.model.key.TypeKey;
import com.bravetor.soar.model.key.TypeRef;
import com.bravetor.soar.support.NameProvider;

/**
 * Gives the Java names of keys: <code>java.lang.String</code>, <code>int[][]</code>, <code>a.b.C.m(I)V</code>,
 * <code>a.b.C.f</code>.
 */
public class NameEncoder implements NameProvider
{
  /** The Java names of the primitive type codes. */
  private static final String[] PRIMITIVES = { null, null, null, null, "boolean", "char", "float", "double", "byte",
      "short", "int", "long" };

  @Override
  public String encode(TypeKey type)
  {
    return name(type.getName());
  }

  /**
   * @param type an array type
   * @return its Java name
   */
  public String encode(ArrayType type)
  {
    TypeKey element = type.getElementType();
    return (element == null ? PRIMITIVES[type.getPrimitiveType()] : encode(element))
        + "[]".repeat(type.getDimensions());
  }

  /**
   * @param type a type
   * @return its Java name
   */
  public String encode(TypeRef type)
  {
    return type.isArray() ? encode((ArrayType) type) : encode((TypeKey) type);
  }

  @Override
  public String encode(MethodKey method)
  {
    return encode(method.getOwner().getName(), method.getName(), method.getDescriptor());
  }

  @Override
  public String encode(FieldKey field)
  {
    return encode(field.getOwner()) + '.' + ByteFormatter.format(field.getName());
  }

  /**
   * @param owner the internal name of the owner class
   * @param name the method name
   * @param descriptor the method descriptor
   * @return the Java name of the method
   */
  public String encode(byte[] owner, byte[] name, byte[] descriptor)
  {
    return name(owner) + '.' + ByteFormatter.format(name) + ByteFormatter.format(descriptor);
  }

  private static String name(byte[] internalName)
  {
    return ByteFormatter.format(internalName).replace('/', '.');
  }
}
