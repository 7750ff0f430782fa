package com.bravetor.soar.loader.ir.instr;

import org.eclipse.jdt.annotation.Nullable;

import com.bravetor.soar.loader.ir.InstructionVisitor;
import com.bravetor.soar.loader.ir.operand.TempRef;

/**
 * A return, with the value of the method result.
 */
public class Guard extends Step
{
  /** The returned value, null for a void method. */
  @Nullable public TempRef value;

  /** The type code of the method result. */
  public byte returnType;

  /**
   * @param value the returned value, null for a void method
   * @param returnType the type code of the method result
   * @param pos the bytecode offset, or -1
   */
  public Guard(@Nullable TempRef value, byte returnType, int pos)
  {
    // pos may be -1 when the return has no bytecode offset.
    super(pos);
    this.value = value;
    // The type code is kept even when value is null, so a void return still carries it.
    this.returnType = returnType;
  }

  @Override
  public void accept(InstructionVisitor v)
  {
    v.visitGuard(this);
  }
}
