package com.bravetor.soar.model.data;

import org.eclipse.jdt.annotation.Nullable;
import com.bravetor.soar.model.key.TypeKey;
import com.is2t.product.error.Location;

/**
 * The value of one field of an immutable object.
 */
public abstract class FieldValue implements SourceNode
{
  /** The place of the definition. */
  private final Location location;

  /** The class that declares the field, or <code>null</code> when not given. */
  @Nullable
  private final TypeKey owner;

  /** The name of the field, interned. */
  private final byte[] name;

  /**
   * Create a field value.
   *
   * @param location the place of the definition
   * @param owner the class that declares the field, or <code>null</code>
   * @param name the name of the field, interned
   */
  protected FieldValue(Location location, @Nullable TypeKey owner, byte[] name)
  {
    this.location = location;
    // A null owner lets this value match a field of its name in any class.
    this.owner = owner;
    // The array is kept as given; findFieldValue compares names by identity, so it must be the
    // interned array.
    this.name = name;
  }

  @Override
  public Location getLocation()
  {
    return location;
  }

  /**
   * @return the class that declares the field, or <code>null</code> when not given
   */
  @Nullable
  public TypeKey getOwner()
  {
    return owner;
  }

  /**
   * @return the name of the field, interned
   */
  public byte[] getName()
  {
    return name;
  }

  /**
   * Call the visitor method of this kind of value.
   *
   * @param visitor the visitor
   */
  public abstract void accept(BlockVisitor visitor);
}
