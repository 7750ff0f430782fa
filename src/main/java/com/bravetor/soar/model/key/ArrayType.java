package com.bravetor.soar.model.key;

import org.eclipse.jdt.annotation.Nullable;
import com.bravetor.soar.loader.format.TypeCodes;

import java.util.Objects;

/**
 * An array type: a number of dimensions over a primitive type or a class. Value equality; the origin is ignored.
 */
public final class ArrayType implements TypeRef
{
  /** The cause of this key. */
  public final Origin origin;

  /** The number of dimensions, at least 1. */
  private final int dimensions;

  /** The primitive type code of the elements, or 0 for a class. */
  private final byte primitive;

  /** The class of the elements, or <code>null</code> for a primitive. */
  @Nullable
  private final TypeKey element;

  /**
   * Create an array of a primitive type.
   *
   * @param primitive the type code of the elements (4 to 11)
   * @param dimensions the number of dimensions
   * @param origin the cause
   */
  public ArrayType(byte primitive, int dimensions, Origin origin)
  {
    // A primitive array keeps element null, and isPrimitiveArray, hasPrimitiveElements and equals
    // all rely on that.
    this.primitive = primitive;
    this.element = null;
    this.dimensions = dimensions;
    this.origin = origin;
  }

  /**
   * Create an array of a class.
   *
   * @param element the class of the elements
   * @param dimensions the number of dimensions
   * @param origin the cause
   */
  public ArrayType(TypeKey element, int dimensions, Origin origin)
  {
    // Code 0 marks a class element, since it lies outside the primitive codes 4 to 11.
    this.primitive = 0;
    this.element = element;
    this.dimensions = dimensions;
    this.origin = origin;
  }

  /**
   * Create an array of arrays.
   *
   * @param component the type of the components
   * @param origin the cause
   */
  public ArrayType(ArrayType component, Origin origin)
  {
    this.primitive = component.primitive;
    this.element = component.element;
    // This adds one dimension over the same innermost type, so a component with dimensions 2 gives
    // a key with dimensions 3.
    this.dimensions = component.dimensions + 1;
    this.origin = origin;
  }

  @Override
  public boolean isArray()
  {
    return true;
  }

  /**
   * @return the number of dimensions
   */
  public int getDimensions()
  {
    return dimensions;
  }

  /**
   * @return the type of the components, one dimension less, or <code>null</code> for one dimension
   */
  @Nullable
  public ArrayType getComponentType()
  {
    // A one-dimension array has no array component, so this returns null; getElementType gives the
    // class instead.
    if (dimensions == 1)
      return null;
    // A new key is built with the same origin, so dimensions 3 gives a key with dimensions 2.
    return element == null ? new ArrayType(primitive, dimensions - 1, origin) : new ArrayType(element, dimensions - 1, origin);
  }

  /**
   * @return whether the innermost elements are of a class
   */
  public boolean hasClassElement()
  {
    return element != null;
  }

  /**
   * @return the class of the innermost elements, or <code>null</code>
   */
  @Nullable
  public TypeKey getElementType()
  {
    return element;
  }

  /**
   * @return whether the innermost elements are of a primitive type
   */
  public boolean isPrimitiveArray()
  {
    return element == null;
  }

  /**
   * @return the type code of the innermost primitive elements
   */
  public byte getPrimitiveType()
  {
    return primitive;
  }

  /**
   * @return whether the elements themselves are primitive values (one dimension)
   */
  public boolean hasPrimitiveElements()
  {
    // Only a one-dimension primitive array holds primitive values; with two dimensions the
    // elements are references to arrays.
    return dimensions == 1 && element == null;
  }

  /**
   * @return the type code of the elements themselves: the primitive code, or {@link TypeCodes#REFERENCE}
   */
  public byte getElementKind()
  {
    return hasPrimitiveElements() ? primitive : TypeCodes.REFERENCE;
  }

  /**
   * @return whether the elements themselves are references
   */
  public boolean hasReferenceElements()
  {
    return !hasPrimitiveElements();
  }

  /**
   * @return whether the innermost elements have a class name
   */
  public boolean hasComponentName()
  {
    return element != null;
  }

  @Override
  public boolean equals(Object o)
  {
    if (!(o instanceof ArrayType))
      return false;
    ArrayType other = (ArrayType) o;
    // The origin is left out of equals and hashCode, so keys for the same type from different
    // causes are equal and share map entries.
    return dimensions == other.dimensions && primitive == other.primitive && Objects.equals(element, other.element);
  }

  @Override
  public int hashCode()
  {
    return Objects.hash(dimensions, primitive, element);
  }

  @Override
  public String toString()
  {
    // The primitive code indexes the character table, so only codes 4 to 11 print a letter. A
    // class element with dimensions 2 prints two brackets, then L, the element and a semicolon.
    return "[".repeat(dimensions) + (element == null ? String.valueOf("....ZCFDBSIJ".charAt(primitive)) : "L" + element + ";");
  }
}
