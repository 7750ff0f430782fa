/*
 * Stand-in for the IS2T XML validation tools: the place of an element, kept as DOM user data.
 */
package com.is2t.tools.xml.validation.locators;

import com.is2t.product.error.Location;

/**
 * The place of an element in its document.
 */
public class ElementLocator
{
  /** The place of the start tag. */
  public final Location location;

  /**
   * @param location the place of the start tag
   */
  public ElementLocator(Location location)
  {
    this.location = location;
  }
}
