package com.bravetor.soar.model;

import com.bravetor.soar.model.key.FieldKey;

/**
 * A field of the program.
 */
public class FieldDef implements MemberDef
{
  /** The access flags of the class file. */
  private static final int ACC_STATIC = 8, ACC_FINAL = 0x10, ACC_ABSTRACT = 0x400;

  /** The key. */
  private final FieldKey key;

  /** The access flags. */
  private final int flags;

  /** The index of the field in its type. */
  private final int index;

  /** Whether the field is kept whatever the selection. */
  private final boolean kept;

  /**
   * Create a field.
   *
   * @param key the key
   * @param flags the access flags
   * @param index the index of the field in its type
   * @param kept whether the field is kept
   */
  public FieldDef(FieldKey key, int flags, int index, boolean kept)
  {
    this.key = key;
    this.flags = flags;
    this.index = index;
    this.kept = kept;
  }

  /**
   * @return the key
   */
  public FieldKey getKey()
  {
    return key;
  }

  /**
   * @return whether the field is static
   */
  public boolean isStatic()
  {
    return (flags & ACC_STATIC) != 0;
  }

  /**
   * @return the index of the field in its type
   */
  public int getIndex()
  {
    return index;
  }

  /**
   * @return whether the abstract flag is set
   */
  public boolean isAbstract()
  {
    return (flags & ACC_ABSTRACT) != 0;
  }

  /**
   * @return whether the field is kept
   */
  public boolean isKept()
  {
    return kept;
  }

  /**
   * @return whether the field is final, so that its value is required
   */
  public boolean isRequired()
  {
    return (flags & ACC_FINAL) != 0;
  }
}
