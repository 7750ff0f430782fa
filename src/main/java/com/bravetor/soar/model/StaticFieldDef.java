package com.bravetor.soar.model;

import com.bravetor.soar.model.key.FieldKey;

/**
 * A static field of the program.
 */
public class StaticFieldDef extends FieldDef
{
  /** Whether the field has a constant value. */
  private final boolean constant;

  /**
   * Create a static field.
   *
   * @param key the key
   * @param flags the access flags
   * @param index the index of the field in its type
   * @param kept whether the field is kept
   * @param constant whether the field has a constant value
   */
  public StaticFieldDef(FieldKey key, int flags, int index, boolean kept, boolean constant)
  {
    super(key, flags, index, kept);
    this.constant = constant;
  }

  /**
   * @return whether the field has a constant value
   */
  public boolean isConstant()
  {
    return constant;
  }
}
