package com.bravetor.soar.model.selection;

import org.eclipse.jdt.annotation.Nullable;
import com.bravetor.soar.model.MethodDef;
import com.bravetor.soar.model.TypeDef;

/**
 * The selector table of a selected type, as the resolver makes it.
 */
public class SelectorResult
{
  private final TypeDef type;
  private final MethodDef[] methods;

  /**
   * Create a table.
   *
   * @param type the type
   * @param methods the implementation of each selector, null where the type has none
   */
  public SelectorResult(TypeDef type, @Nullable MethodDef[] methods)
  {
    this.type = type;
    // The array is kept as given, not copied, so changes made through getMethods are seen by every
    // holder of this table.
    this.methods = methods;
  }

  /**
   * @return the type
   */
  public TypeDef getType()
  {
    return type;
  }

  /**
   * @return the implementation of each selector, null where the type has none
   */
  public MethodDef[] getMethods()
  {
    return methods;
  }
}
