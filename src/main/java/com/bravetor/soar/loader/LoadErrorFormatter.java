package com.bravetor.soar.loader;

import com.is2t.product.error.Location;
import com.is2t.product.error.ProductError;

/**
 * The errors of the loaders. Each factory sets the message and returns this error.
 */
public class LoadErrorFormatter extends ProductError
{
  private LoadErrorFormatter set(String message)
  {
    message(message);
    return this;
  }

  /**
   * @param type the type
   * @param depends the type it depends on
   * @return this error: an explicit clinit dependency makes a cycle
   */
  public LoadErrorFormatter cyclicDependency(String type, String depends)
  {
    return set("explicit clinit dependency " + type + " -> " + depends + " creates a cycle");
  }

  /**
   * @param name the name
   * @param source the document of the name
   * @return this error: an invalid type name
   */
  public LoadErrorFormatter invalidTypeName(String name, String source)
  {
    location = new Location(source);
    return set("invalid type name '" + name + "'");
  }

  /**
   * @param message the message of the parser
   * @param fatal whether the document cannot be used
   * @return this error: a document that breaks its format
   */
  public LoadErrorFormatter formatError(String message, boolean fatal)
  {
    return set(fatal ? "fatal: " + message : message);
  }

  /**
   * @param resource the resource
   * @return this error: an unreadable resource
   */
  public LoadErrorFormatter parseError(String resource)
  {
    return set("cannot parse " + resource);
  }

  /**
   * @param id the id
   * @param source the document of the id
   * @return this error: an invalid id
   */
  public LoadErrorFormatter invalidId(String id, String source)
  {
    location = new Location(source);
    return set("invalid id '" + id + "'");
  }

  /**
   * @return this error: an invalid array type
   */
  public LoadErrorFormatter invalidArrayType()
  {
    return set("invalid array type");
  }

  /**
   * @param id the id of an object
   * @param type its type
   * @return this error: the type of an object is an array type
   */
  public LoadErrorFormatter arrayIdError(String id, String type)
  {
    return set(id + ": " + type + " is an array type");
  }

  /**
   * @param id the id of an array
   * @param type its type
   * @return this error: the type of an array is not an array type
   */
  public LoadErrorFormatter typeIdError(String id, String type)
  {
    return set(id + ": " + type + " is not an array type");
  }

  /**
   * @param length the declared length
   * @param count the number of elements
   * @return this error: the length of an array is not its number of elements
   */
  public LoadErrorFormatter lengthMismatch(String length, int count)
  {
    return set("length " + length + " does not match the " + count + " elements");
  }

  /**
   * @param name the symbol
   * @param previous the address of its first definition
   * @param address the address of the new definition
   * @return this error: a symbol is defined twice
   */
  public LoadErrorFormatter duplicateSymbol(String name, String previous, String address)
  {
    return set("duplicate symbol " + name + " (" + address + "), the first definition (" + previous + ") is kept");
  }

  /**
   * @param path the file
   * @return this error: a file cannot be written
   */
  public LoadErrorFormatter cannotWrite(String path)
  {
    return set("cannot write " + path);
  }

  /**
   * @param method the method
   * @param offset the bytecode offset
   * @return this error: the operand stacks of a merge differ
   */
  public LoadErrorFormatter stackMismatch(String method, int offset)
  {
    return set("stack mismatch in " + method + " at " + offset);
  }

  /**
   * @param classFile the class file
   * @return this error: an invalid constant
   */
  public LoadErrorFormatter invalidConstant(String classFile)
  {
    return set("invalid constant in " + classFile);
  }

  /**
   * @param type the primitive type
   * @param method the method
   * @return this error: the class of a primitive type is accessed
   */
  public LoadErrorFormatter primitiveTypeAccess(String type, String method)
  {
    return set("access to the class of " + type + " in " + method);
  }

  /**
   * @param code the message code: 200 a label offset over 65535, 201 a ranges table over 0xFFFF
   * @param method the method
   * @return this error
   */
  public LoadErrorFormatter with(int code, String method)
  {
    return set("error " + code + " in " + method);
  }
}
