package com.bravetor.soar.model.data;

import com.bravetor.soar.model.key.TypeRef;
import com.is2t.product.error.Location;

/**
 * An immutable object of the image, named by its id.
 */
public abstract class DataBlock implements SourceNode
{
  /** The place of the definition. */
  private final Location location;

  /** The id. */
  private final String name;

  /** Whether the name stays out of the exported tables. */
  private final boolean internal;

  /**
   * Create a block.
   *
   * @param location the place of the definition
   * @param name the id
   * @param internal whether the name stays out of the exported tables
   */
  protected DataBlock(Location location, String name, boolean internal)
  {
    this.location = location;
    this.name = name;
    this.internal = internal;
  }

  @Override
  public Location getLocation()
  {
    return location;
  }

  /**
   * @return the id
   */
  public String getName()
  {
    return name;
  }

  /**
   * @return whether the name stays out of the exported tables
   */
  public boolean isInternal()
  {
    return internal;
  }

  /**
   * @return the type of the object
   */
  public abstract TypeRef getType();

  /**
   * Call the visitor method of this kind of block.
   *
   * @param visitor the visitor
   */
  public abstract void accept(BlockVisitor visitor);
}
