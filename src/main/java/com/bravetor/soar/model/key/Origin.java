package com.bravetor.soar.model.key;

import com.bravetor.soar.support.NameProvider;

/**
 * The cause of a key: what made the program name it.
 */
public interface Origin
{
  /**
   * Describe this cause for a message.
   *
   * @param namer the namer of the keys
   * @return the description
   */
  String describe(NameProvider namer);
}
