package com.bravetor.soar.loader.classfile;

import org.eclipse.jdt.annotation.Nullable;

import com.bravetor.soar.model.key.TypeKey;

/**
 * The header of a class file: its flags and its supertypes.
 */
public class ClassHeader
{
  /** The access flags. */
  public int accessFlags;

  /** The superclass, null for <code>java.lang.Object</code>. */
  @Nullable public TypeKey superClass;

  /** The implemented interfaces. */
  public TypeKey[] interfaces;

  /**
   * @param accessFlags the access flags
   * @param superClass the superclass, or null
   * @param interfaces the implemented interfaces
   */
  public ClassHeader(int accessFlags, @Nullable TypeKey superClass, TypeKey[] interfaces)
  {
    // The interfaces array is stored as passed, so the caller and the header share it.
    this.accessFlags = accessFlags;
    this.superClass = superClass;
    this.interfaces = interfaces;
  }
}
