package com.bravetor.soar.support;

import com.bravetor.soar.loader.format.TypeCodes;
import com.bravetor.soar.model.key.ArrayType;
import com.bravetor.soar.model.key.Origins;
import com.bravetor.soar.model.key.TypeKey;
import com.bravetor.util.ExecutionContext;
import com.bravetor.util.Utf8Encoder;

import java.util.Arrays;

/**
 * Parses field and method descriptors and calls a hook for each type. Class names are handed interned.
 *
 * @param <T> the type of the class names (<code>byte[]</code>)
 */
public abstract class DescriptorParser<T>
{
  /** The runtime that interns the class names. */
  private final ExecutionContext runtime;

  /** The index of the next type in the descriptor being parsed. */
  private int index;

  /**
   * Create a parser.
   *
   * @param runtime the runtime that interns the class names
   */
  protected DescriptorParser(ExecutionContext runtime)
  {
    this.runtime = runtime;
  }

  /**
   * A class type.
   *
   * @param className the internal name of the class
   */
  protected abstract void onClass(T className);

  /**
   * An array of a class.
   *
   * @param dimensions the number of dimensions
   * @param elementClassName the internal name of the element class
   */
  protected abstract void onClassArray(int dimensions, T elementClassName);

  /**
   * A primitive type, or <code>void</code>.
   *
   * @param code the type code
   */
  protected abstract void onPrimitive(int code);

  /**
   * An array of a primitive type.
   *
   * @param dimensions the number of dimensions
   * @param code the type code of the elements
   */
  protected abstract void onPrimitiveArray(int dimensions, int code);

  /**
   * The start of the parameters of a method descriptor.
   */
  protected abstract void onStart();

  /**
   * The end of the parameters of a method descriptor.
   */
  protected abstract void onEnd();

  /**
   * Parse a method descriptor: the parameters between {@link #onStart()} and {@link #onEnd()}, then the result. A
   * hook may parse another descriptor.
   *
   * @param descriptor the descriptor
   */
  public void parseMethodDescriptor(byte[] descriptor)
  {
    int outer = index;
    index = 1;
    onStart();
    while (descriptor[index] != ')')
      parseType(descriptor);
    index++;
    onEnd();
    parseType(descriptor);
    index = outer;
  }

  /**
   * Parse a field descriptor. A hook may parse another descriptor.
   *
   * @param descriptor the descriptor
   */
  public void parseFieldDescriptor(byte[] descriptor)
  {
    int outer = index;
    index = 0;
    parseType(descriptor);
    index = outer;
  }

  @SuppressWarnings("unchecked")
  private void parseType(byte[] descriptor)
  {
    int start = index;
    while (descriptor[index] == '[')
      index++;
    int dimensions = index - start;
    if (descriptor[index] == 'L')
    {
      int end = index;
      while (descriptor[end] != ';')
        end++;
      T name = (T) runtime.intern(Arrays.copyOfRange(descriptor, index + 1, end));
      index = end + 1;
      if (dimensions == 0)
        onClass(name);
      else
        onClassArray(dimensions, name);
    }
    else
    {
      byte code = TypeCodes.of(descriptor, index++);
      if (dimensions == 0)
        onPrimitive(code);
      else
        onPrimitiveArray(dimensions, code);
    }
  }

  /**
   * Parse an array descriptor.
   *
   * @param descriptor the descriptor, <code>[[I</code> or <code>[La/B;</code>
   * @param encoder the encoder that interns the element class name
   * @param reference the type code of references
   * @return the array type
   */
  public static ArrayType parse(byte[] descriptor, Utf8Encoder encoder, byte reference)
  {
    int dimensions = 0;
    while (descriptor[dimensions] == '[')
      dimensions++;
    byte code = TypeCodes.of(descriptor, dimensions);
    if (code != reference)
      return new ArrayType(code, dimensions, Origins.INTERNAL);
    byte[] name = encoder.encode(descriptor, dimensions + 1, descriptor.length - 1);
    return new ArrayType(new TypeKey(name, Origins.INTERNAL), dimensions, Origins.INTERNAL);
  }
}
