package com.bravetor.soar.model.data;

import org.eclipse.jdt.annotation.Nullable;
import com.bravetor.soar.model.key.TypeKey;
import com.is2t.product.error.Location;

/**
 * A field given by a reference to another immutable.
 */
public class PointerField extends FieldValue
{
  /** The reference. */
  private final Reference reference;

  /**
   * Create a field value that refers to a symbol.
   *
   * @param location the place of the definition
   * @param owner the class that declares the field, or <code>null</code>
   * @param name the name of the field, interned
   * @param symbol the symbol
   */
  public PointerField(Location location, @Nullable TypeKey owner, byte[] name, SymbolDefinition symbol)
  {
    super(location, owner, name);
    // The reference is resolved from the start, and its id is taken from the name of the symbol.
    this.reference = new Reference(symbol);
  }

  /**
   * Create a field value that refers to an id, resolved later.
   *
   * @param location the place of the definition
   * @param owner the class that declares the field, or <code>null</code>
   * @param name the name of the field, interned
   * @param symbolName the id
   */
  public PointerField(Location location, @Nullable TypeKey owner, byte[] name, String symbolName)
  {
    super(location, owner, name);
    // The reference starts unresolved, and its getBlock gives null until resolve is called with
    // the symbol of this id.
    this.reference = new Reference(symbolName);
  }

  /**
   * @return the reference
   */
  public Reference getReference()
  {
    return reference;
  }

  @Override
  public void accept(BlockVisitor visitor)
  {
    visitor.visitPointerField(this);
  }
}
