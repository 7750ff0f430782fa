package com.bravetor.soar.loader.classfile;

/**
 * The visitor of a class file: its header, fields and methods, and the instructions of a method, grouped by kind.
 * Each method does nothing by default.
 */
public abstract class ClassFileVisitor
{
  /**
   * @param header the header of the class
   */
  public void visitClassHeader(ClassHeader header)
  {
  }

  /**
   * @param field a field
   */
  public void visitField(FieldInfo field)
  {
  }

  /**
   * @param method a method
   */
  public void translateMethod(MethodInfo method)
  {
  }

  /**
   * Nop.
   *
   * @param op the instruction
   */
  public void visitNop(Instruction op)
  {
  }

  /**
   * Aconst_null .. ldc2_w.
   *
   * @param op the instruction
   */
  public void visitConstant(Instruction op)
  {
  }

  /**
   * Xload, xload_n.
   *
   * @param op the instruction
   */
  public void visitLoad(Instruction op)
  {
  }

  /**
   * Xaload.
   *
   * @param op the instruction
   */
  public void visitArrayLoad(Instruction op)
  {
  }

  /**
   * Xstore, xstore_n.
   *
   * @param op the instruction
   */
  public void visitStore(Instruction op)
  {
  }

  /**
   * Xastore.
   *
   * @param op the instruction
   */
  public void visitArrayStore(Instruction op)
  {
  }

  /**
   * Pop, dup, swap.
   *
   * @param op the instruction
   */
  public void visitStackOp(Instruction op)
  {
  }

  /**
   * The binary operations and the comparisons.
   *
   * @param op the instruction
   */
  public void visitArithmetic(Instruction op)
  {
  }

  /**
   * Iinc, xneg.
   *
   * @param op the instruction
   */
  public void visitIncrementOrNegate(Instruction op)
  {
  }

  /**
   * The conversions.
   *
   * @param op the instruction
   */
  public void visitConversion(Instruction op)
  {
  }

  /**
   * Ifxx, if_xcmpxx, ifnull, ifnonnull.
   *
   * @param op the instruction
   */
  public void visitConditionalJump(Instruction op)
  {
  }

  /**
   * Goto, goto_w.
   *
   * @param op the instruction
   */
  public void visitGoto(Instruction op)
  {
  }

  /**
   * Tableswitch.
   *
   * @param op the instruction
   */
  public void visitTableSwitch(Instruction op)
  {
  }

  /**
   * Lookupswitch.
   *
   * @param op the instruction
   */
  public void visitLookupSwitch(Instruction op)
  {
  }

  /**
   * Xreturn, return.
   *
   * @param op the instruction
   */
  public void visitReturn(Instruction op)
  {
  }

  /**
   * Getstatic.
   *
   * @param op the instruction
   */
  public void visitGetStatic(Instruction op)
  {
  }

  /**
   * Putstatic.
   *
   * @param op the instruction
   */
  public void visitPutStatic(Instruction op)
  {
  }

  /**
   * Getfield.
   *
   * @param op the instruction
   */
  public void visitGetField(Instruction op)
  {
  }

  /**
   * Putfield.
   *
   * @param op the instruction
   */
  public void visitPutField(Instruction op)
  {
  }

  /**
   * Invokevirtual, invokespecial, invokestatic, invokeinterface.
   *
   * @param op the instruction
   */
  public void visitInvoke(Instruction op)
  {
  }

  /**
   * New.
   *
   * @param op the instruction
   */
  public void visitNew(Instruction op)
  {
  }

  /**
   * Newarray, anewarray.
   *
   * @param op the instruction
   */
  public void visitNewArray(Instruction op)
  {
  }

  /**
   * Arraylength.
   *
   * @param op the instruction
   */
  public void visitArrayLength(Instruction op)
  {
  }

  /**
   * Athrow.
   *
   * @param op the instruction
   */
  public void visitThrow(Instruction op)
  {
  }

  /**
   * Checkcast.
   *
   * @param op the instruction
   */
  public void visitCheckCast(Instruction op)
  {
  }

  /**
   * Instanceof.
   *
   * @param op the instruction
   */
  public void visitInstanceOf(Instruction op)
  {
  }

  /**
   * Monitorenter, monitorexit.
   *
   * @param op the instruction
   */
  public void visitMonitor(Instruction op)
  {
  }

  /**
   * Multianewarray.
   *
   * @param op the instruction
   */
  public void visitMultiNewArray(Instruction op)
  {
  }

  /**
   * Jsr, ret, invokedynamic and the others.
   *
   * @param op the instruction
   */
  public void visitIgnored(Instruction op)
  {
  }
}
