package com.bravetor.soar.model.key;

import com.bravetor.soar.loader.format.TypeCodes;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A method, by owner, name and descriptor. Value equality; the origin is ignored.
 */
public final class MethodKey
{
  /** The owner class. */
  private final TypeKey owner;

  /** The name. */
  private final byte[] name;

  /** The descriptor. */
  private final byte[] descriptor;

  /** The cause of this key. */
  private final Origin origin;

  /**
   * Create a method key.
   *
   * @param owner the owner class
   * @param name the name, interned
   * @param descriptor the descriptor, interned
   * @param origin the cause
   */
  public MethodKey(TypeKey owner, byte[] name, byte[] descriptor, Origin origin)
  {
    this.owner = owner;
    this.name = name;
    this.descriptor = descriptor;
    this.origin = origin;
  }

  /**
   * @return the owner class
   */
  public TypeKey getOwner()
  {
    return owner;
  }

  /**
   * @return the name
   */
  public byte[] getName()
  {
    return name;
  }

  /**
   * @return the descriptor
   */
  public byte[] getDescriptor()
  {
    return descriptor;
  }

  /**
   * @return the cause of this key
   */
  public Origin getOrigin()
  {
    return origin;
  }

  /**
   * @return the type code of the result, 12 for <code>void</code>
   */
  public byte returnType()
  {
    int i = 0;
    while (descriptor[i] != ')')
      i++;
    return TypeCodes.of(descriptor, i + 1);
  }

  @Override
  public boolean equals(Object o)
  {
    if (!(o instanceof MethodKey))
      return false;
    MethodKey other = (MethodKey) o;
    return owner.equals(other.owner) && Arrays.equals(name, other.name) && Arrays.equals(descriptor, other.descriptor);
  }

  @Override
  public int hashCode()
  {
    return (owner.hashCode() * 31 + Arrays.hashCode(name)) * 31 + Arrays.hashCode(descriptor);
  }

  @Override
  public String toString()
  {
    return owner + "." + new String(name, StandardCharsets.UTF_8) + new String(descriptor, StandardCharsets.UTF_8);
  }
}
