package com.bravetor.soar.model.key;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A class type, by its internal name (<code>a/b/C</code>). Equal names give equal keys; the origin is ignored.
 */
public final class TypeKey implements TypeRef
{
  /** The cause of this key. */
  public final Origin origin;

  /** The internal name. */
  private final byte[] name;

  /**
   * Create a class type key.
   *
   * @param name the internal name, interned
   * @param origin the cause
   */
  public TypeKey(byte[] name, Origin origin)
  {
    this.name = name;
    this.origin = origin;
  }

  /**
   * @return the internal name
   */
  public byte[] getName()
  {
    return name;
  }

  /**
   * @return the descriptor, <code>La/b/C;</code>
   */
  public byte[] getDescriptor()
  {
    byte[] descriptor = new byte[name.length + 2];
    descriptor[0] = 'L';
    System.arraycopy(name, 0, descriptor, 1, name.length);
    descriptor[name.length + 1] = ';';
    return descriptor;
  }

  /**
   * @param other another type
   * @return whether both types are in the same package
   */
  public boolean isSamePackage(TypeKey other)
  {
    int end = lastSlash(name);
    return end == lastSlash(other.name) && Arrays.equals(name, 0, end, other.name, 0, end);
  }

  private static int lastSlash(byte[] name)
  {
    int i = name.length;
    while (--i >= 0 && name[i] != '/')
      ;
    return i < 0 ? 0 : i;
  }

  @Override
  public boolean isArray()
  {
    return false;
  }

  @Override
  public boolean equals(Object o)
  {
    return o instanceof TypeKey && Arrays.equals(name, ((TypeKey) o).name);
  }

  @Override
  public int hashCode()
  {
    return Arrays.hashCode(name);
  }

  @Override
  public String toString()
  {
    return new String(name, StandardCharsets.UTF_8);
  }
}
