package com.bravetor.soar.loader.classfile;

import org.eclipse.jdt.annotation.Nullable;

/**
 * The attributes read from a class file.
 */
public class Attributes
{
  /**
   * The flags and the attributes of one method.
   */
  public static class MethodAttributes
  {
    /** The access flags. */
    public int accessFlags;

    /** The bytecode, or null for a method without code. */
    @Nullable public byte[] code;

    /** The largest operand stack and the number of locals. */
    public int maxStack, maxLocals;

    /** The exception table. */
    public ExceptionHandler[] handlers = {};

    /** The line numbers, sorted by offset, or null. */
    @Nullable public LineNumber[] lineNumbers;

    /** The local variables: start, length and index of each one. */
    public int[] locals = {};

    /** The names of the local variables. */
    public byte[][] localNames = {};

    /** The other attributes of the method, or null. */
    @Nullable public Attribute[] attributes;
  }
}
