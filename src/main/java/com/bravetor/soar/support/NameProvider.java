package com.bravetor.soar.support;

import com.bravetor.soar.model.key.FieldKey;
import com.bravetor.soar.model.key.MethodKey;
import com.bravetor.soar.model.key.TypeKey;

/**
 * Gives the Java names of keys, for messages and maps.
 */
public interface NameProvider
{
  /**
   * @param type a class type
   * @return its Java name, <code>a.b.C</code>
   */
  String encode(TypeKey type);

  /**
   * @param method a method
   * @return its Java name, <code>a.b.C.m(I)V</code>
   */
  String encode(MethodKey method);

  /**
   * @param field a field
   * @return its Java name, <code>a.b.C.f</code>
   */
  String encode(FieldKey field);
}
