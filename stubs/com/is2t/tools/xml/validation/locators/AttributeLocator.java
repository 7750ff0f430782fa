/*
 * Stand-in for the IS2T XML validation tools: the place of an attribute, kept as DOM user data.
 */
package com.is2t.tools.xml.validation.locators;

import com.is2t.product.error.Location;

/**
 * The place of an attribute in its document.
 */
public class AttributeLocator
{
  /** The place of the start tag that holds the attribute. */
  public final Location location;

  /**
   * @param location the place of the start tag that holds the attribute
   */
  public AttributeLocator(Location location)
  {
    this.location = location;
  }
}
