package com.bravetor.soar.linker;

import com.is2t.product.error.ProductError;

/**
 * The errors of the linker. Each factory sets the message and returns this error.
 */
public class LinkErrors extends ProductError
{
  private LinkErrors set(String message)
  {
    message(message);
    return this;
  }

  /**
   * @param type the type
   * @param origin what needs it
   * @return this error: a type is missing
   */
  public LinkErrors typeNotFound(String type, String origin)
  {
    return set("type " + type + " not found (" + origin + ")");
  }

  /**
   * @param method the method
   * @param origin what needs it
   * @return this error: a method is missing
   */
  public LinkErrors methodNotFound(String method, String origin)
  {
    return set("method " + method + " not found (" + origin + ")");
  }

  /**
   * @param field the field
   * @param origin what needs it
   * @return this error: a field is missing
   */
  public LinkErrors fieldNotFound(String field, String origin)
  {
    return set("field " + field + " not found (" + origin + ")");
  }

  /**
   * @param type the type
   * @return this error: a type is its own supertype
   */
  public LinkErrors cyclicHierarchy(String type)
  {
    return set("cyclic hierarchy of " + type);
  }

  /**
   * @return this error: debug is not supported
   */
  public LinkErrors debugNotSupported()
  {
    return set("debug not supported");
  }

  /**
   * @param count the number of selectors
   * @return this error: the selectors do not fit in 16 bits
   */
  public LinkErrors tooManySelectors(int count)
  {
    return set("too many selectors: " + count + " (at most 65536)");
  }
}
