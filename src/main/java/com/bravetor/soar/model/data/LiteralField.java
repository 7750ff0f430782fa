package com.bravetor.soar.model.data;

import org.eclipse.jdt.annotation.Nullable;
import com.bravetor.soar.model.key.TypeKey;
import com.is2t.product.error.Location;

/**
 * A field given by a literal.
 */
public class LiteralField extends FieldValue
{
  /** The literal. */
  private final LiteralValue value;

  /**
   * Create a literal field value.
   *
   * @param location the place of the definition
   * @param owner the class that declares the field, or <code>null</code>
   * @param name the name of the field, interned
   * @param value the literal
   */
  public LiteralField(Location location, @Nullable TypeKey owner, byte[] name, LiteralValue value)
  {
    super(location, owner, name);
    this.value = value;
  }

  /**
   * @return the literal
   */
  public LiteralValue getValue()
  {
    return value;
  }

  @Override
  public void accept(BlockVisitor visitor)
  {
    // This goes to visitLiteralField, which does nothing by default, so literals are skipped
    // unless a visitor overrides it.
    visitor.visitLiteralField(this);
  }
}
