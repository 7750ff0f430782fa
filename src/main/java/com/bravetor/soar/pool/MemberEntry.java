package com.bravetor.soar.pool;

import org.eclipse.jdt.annotation.Nullable;
import com.bravetor.soar.model.key.TypeRef;

/**
 * A type of the constant pool: its name, its owner entry and its key.
 */
public class MemberEntry extends NameEntry
{
  /** The owner entry, or null. */ @Nullable public final NameEntry owner;
  /** The type. */ public final TypeRef key;

  /**
   * Create an entry.
   *
   * @param bytes the encoded name or descriptor
   * @param owner the owner entry, or null
   * @param key the type
   */
  public MemberEntry(byte[] bytes, @Nullable NameEntry owner, TypeRef key)
  {
    super(bytes, owner);
    // The owner also becomes the parent, but toString is replaced here, so the owner's path never
    // shows up in the symbol.
    this.owner = owner;
    this.key = key;
  }

  /**
   * @return the name of the symbol of the entry
   */
  @Override
  public String toString()
  {
    // The symbol depends only on the text of the key, so entries of equal types name the same
    // symbol.
    return "_soar_type_" + key;
  }
}
