package com.bravetor.soar.loader.support;

import com.bravetor.soar.model.key.TypeKey;

/**
 * Receives the classes that a part of the input refers to.
 */
public interface ReferenceSink
{
  /**
   * @param type a class referred to
   */
  void add(TypeKey type);
}
