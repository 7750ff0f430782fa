package com.bravetor.soar.model.data;

import com.is2t.product.error.Location;

/**
 * A node of the immutables that comes from a place in a source document.
 */
public interface SourceNode
{
  /**
   * @return the place of the node in its document
   */
  Location getLocation();
}
