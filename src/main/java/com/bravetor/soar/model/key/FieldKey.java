package com.bravetor.soar.model.key;

import com.bravetor.soar.loader.format.TypeCodes;

import java.util.Arrays;

/**
 * A field, by owner, name and descriptor. Value equality; the origin is ignored.
 */
public final class FieldKey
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
   * Create a field key.
   *
   * @param owner the owner class
   * @param name the name, interned
   * @param descriptor the descriptor, interned
   * @param origin the cause
   */
  public FieldKey(TypeKey owner, byte[] name, byte[] descriptor, Origin origin)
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
   * @return the type code of the field
   */
  public byte getKind()
  {
    return TypeCodes.of(descriptor);
  }

  @Override
  public boolean equals(Object o)
  {
    if (!(o instanceof FieldKey))
      return false;
    FieldKey other = (FieldKey) o;
    return owner.equals(other.owner) && Arrays.equals(name, other.name) && Arrays.equals(descriptor, other.descriptor);
  }

  @Override
  public int hashCode()
  {
    return (owner.hashCode() * 31 + Arrays.hashCode(name)) * 31 + Arrays.hashCode(descriptor);
  }
}
