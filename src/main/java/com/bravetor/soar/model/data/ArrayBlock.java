package com.bravetor.soar.model.data;

import com.bravetor.soar.model.key.ArrayType;
import com.is2t.product.error.Location;

import java.util.Arrays;

/**
 * An immutable array, with its elements.
 */
public class ArrayBlock extends DataBlock
{
  /** The array type. */
  private final ArrayType type;

  /** The elements. */
  private final ArrayElement[] elements;

  /**
   * Create an array.
   *
   * @param location the place of the definition
   * @param name the id
   * @param internal whether the name stays out of the exported tables
   * @param type the array type
   * @param elements the elements
   */
  public ArrayBlock(Location location, String name, boolean internal, ArrayType type, ArrayElement[] elements)
  {
    super(location, name, internal);
    this.type = type;
    this.elements = elements;
  }

  @Override
  public ArrayType getType()
  {
    return type;
  }

  /**
   * @return the number of elements
   */
  public int getLength()
  {
    return elements.length;
  }

  /**
   * @return the elements
   */
  public Iterable<ArrayElement> getElements()
  {
    return Arrays.asList(elements);
  }

  @Override
  public void accept(BlockVisitor visitor)
  {
    visitor.visitArray(this);
  }
}
