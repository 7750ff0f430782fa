package com.bravetor.soar.loader.ir.operand;

import com.bravetor.soar.loader.format.TypeCodes;
import com.bravetor.soar.loader.ir.InstructionVisitor;

/**
 * A string literal.
 */
public class StringConstant extends IntConstant
{
  /** The interned chars of the string. */
  public char[] string;

  /**
   * @param string the interned chars of the string
   */
  public StringConstant(char[] string)
  {
    // Built as a reference-typed constant; the chars themselves are held in string.
    super(TypeCodes.REFERENCE, 1);
    this.string = string;
  }

  @Override
  public void accept(InstructionVisitor v)
  {
    v.visitStringConstant(this);
  }
}
