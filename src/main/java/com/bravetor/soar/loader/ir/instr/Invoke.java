package com.bravetor.soar.loader.ir.instr;

import org.eclipse.jdt.annotation.Nullable;

import com.bravetor.soar.loader.ir.InstructionVisitor;
import com.bravetor.soar.loader.ir.operand.Literal;
import com.bravetor.soar.loader.ir.operand.TempRef;
import com.bravetor.soar.model.key.MethodKey;

/**
 * A method call: <code>result = receiver.method(args)</code>.
 */
public class Invoke extends Expression
{
  /** The call kind: 1 interface, 2 special, 3 static, 4 virtual. */
  public byte kind;

  /** The method. */
  public MethodKey method;

  /** The arguments, without the receiver. */
  public Literal[] args;

  /** The receiver, null for a static call. */
  @Nullable public TempRef receiver;

  /** The result, null for a void method. */
  @Nullable public TempRef result;

  /** Whether a pending reference stays live across the call. */
  public boolean keepPending;

  /** The operand of the fallback call, or null. */
  @Nullable public Literal fallback;

  /**
   * @param kind the call kind: 1 interface, 2 special, 3 static, 4 virtual
   * @param method the method
   * @param args the arguments, without the receiver
   * @param receiver the receiver, null for a static call
   * @param result the result, null for a void method
   * @param pos the bytecode offset
   */
  public Invoke(byte kind, MethodKey method, Literal[] args, @Nullable TempRef receiver, @Nullable TempRef result,
      int pos)
  {
    // keepPending and fallback are not set here; they stay false and null until set from outside.
    super(pos);
    this.kind = kind;
    this.method = method;
    this.args = args;
    // A null receiver means a static call; the stack size pass counts a receiver as one word in
    // slot 0.
    this.receiver = receiver;
    this.result = result;
  }

  @Override
  public boolean isInvoke()
  {
    // Lets users tell a call from an array allocation without a type test.
    return true;
  }

  @Override
  public void accept(InstructionVisitor v)
  {
    v.visitInvoke(this);
  }
}
