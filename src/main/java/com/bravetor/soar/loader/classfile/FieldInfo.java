package com.bravetor.soar.loader.classfile;

import com.bravetor.soar.model.key.FieldKey;

/**
 * A field of a class file.
 */
public class FieldInfo
{
  /** The access flags. */
  public int accessFlags;

  /** The field. */
  public FieldKey key;

  /** Whether the field has a <code>ConstantValue</code>. */
  public boolean constant;

  /**
   * @param accessFlags the access flags
   * @param key the field
   * @param constant whether the field has a constant value
   */
  public FieldInfo(int accessFlags, FieldKey key, boolean constant)
  {
    this.accessFlags = accessFlags;
    this.key = key;
    this.constant = constant;
  }
}
