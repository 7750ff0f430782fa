package com.bravetor.soar.linker;

import com.is2t.product.error.ProductError;

/**
 * The errors of the output sections and the immutables. Each factory sets the message and returns this error.
 */
public class ClassFileException extends ProductError
{
  /**
   * @param message the message
   * @return this error
   */
  public ClassFileException withMessage(String message)
  {
    // The message is set on this same error, so every factory returns the error itself, ready to
    // be thrown.
    message(message);
    return this;
  }

  /**
   * @param code the error code
   * @param name the name concerned
   * @return this error
   */
  public ClassFileException withCode(int code, String name)
  {
    // For example, code 3 and name foo give "error 3: foo".
    return withMessage("error " + code + ": " + name);
  }

  /**
   * @param docId the document
   * @return this error: an invalid document
   */
  public ClassFileException invalidDocument(String docId)
  {
    return withMessage("invalid document " + docId);
  }

  /**
   * @return this error: an invalid literal
   */
  public ClassFileException invalidLiteral()
  {
    return withMessage("invalid literal");
  }

  /**
   * @param name the symbol
   * @return this error: a symbol is defined twice
   */
  public ClassFileException duplicateSymbol(String name)
  {
    return withMessage("duplicate symbol " + name);
  }

  /**
   * @param expected the expected type
   * @param actual the actual type
   * @return this error: incompatible types
   */
  public ClassFileException incompatibleType(String expected, String actual)
  {
    // The actual type comes first: expected A and actual B give "incompatible type B, expected A".
    return withMessage("incompatible type " + actual + ", expected " + expected);
  }

  /**
   * @param name the immutable
   * @param type its type
   * @return this error: the type cannot be instantiated
   */
  public ClassFileException notInstantiable(String name, String type)
  {
    // For example, immutable x of type T gives "x: type T is not instantiable".
    return withMessage(name + ": type " + type + " is not instantiable");
  }

  /**
   * @param field the field
   * @return this error: the field needs a reference
   */
  public ClassFileException expectedReference(String field)
  {
    return withMessage("expected a reference for " + field);
  }

  /**
   * @param field the field
   * @return this error: the field needs a literal
   */
  public ClassFileException expectedLiteral(String field)
  {
    return withMessage("expected a literal for " + field);
  }

  /**
   * @param field the field
   * @param type the type
   * @return this error: the type has no such field
   */
  public ClassFileException unknownField(String field, String type)
  {
    return withMessage("unknown field " + field + " in " + type);
  }

  /**
   * @param field the field
   * @param type the type
   * @return this error: the required field has no value
   */
  public ClassFileException missingValue(String field, String type)
  {
    return withMessage("no value for field " + field + " in " + type);
  }
}
