package com.bravetor.soar.loader.ir.operand;

import com.bravetor.soar.loader.format.TypeCodes;
import com.bravetor.soar.loader.ir.InstructionVisitor;
import com.bravetor.soar.model.key.TypeRef;

/**
 * A class literal.
 */
public class ClassConstant extends IntConstant
{
  /** The class. */
  public TypeRef key;

  /**
   * @param key the class
   */
  public ClassConstant(TypeRef key)
  {
    // Built as a reference-typed constant; the class itself is held in key.
    super(TypeCodes.REFERENCE, 1);
    this.key = key;
  }

  @Override
  public void accept(InstructionVisitor v)
  {
    v.visitClassConstant(this);
  }
}
