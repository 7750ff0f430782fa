package com.bravetor.soar.model.data;

import com.is2t.product.error.Location;

/**
 * An array element given by a literal.
 */
public class LiteralElement extends ArrayElement
{
  /** The literal. */
  private final LiteralValue value;

  /**
   * Create a literal element.
   *
   * @param location the place of the definition
   * @param value the literal
   */
  public LiteralElement(Location location, LiteralValue value)
  {
    super(location);
    this.value = value;
  }

  /**
   * @return the literal
   */
  public LiteralValue getValue()
  {
    return value;
  }

  @Override
  public void accept(BlockVisitor visitor)
  {
    visitor.visitLiteralElement(this);
  }
}
