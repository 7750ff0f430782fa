package com.bravetor.soar.loader.ir;

import com.bravetor.soar.loader.ir.instr.ArrayLength;
import com.bravetor.soar.loader.ir.instr.ArrayLoad;
import com.bravetor.soar.loader.ir.instr.ArrayStore;
import com.bravetor.soar.loader.ir.instr.Assign;
import com.bravetor.soar.loader.ir.instr.BinaryAssign;
import com.bravetor.soar.loader.ir.instr.Body;
import com.bravetor.soar.loader.ir.instr.Break;
import com.bravetor.soar.loader.ir.instr.Cast;
import com.bravetor.soar.loader.ir.instr.Catch;
import com.bravetor.soar.loader.ir.instr.Compare;
import com.bravetor.soar.loader.ir.instr.Continue;
import com.bravetor.soar.loader.ir.instr.Empty;
import com.bravetor.soar.loader.ir.instr.FieldPut;
import com.bravetor.soar.loader.ir.instr.FieldStore;
import com.bravetor.soar.loader.ir.instr.GetArgs;
import com.bravetor.soar.loader.ir.instr.Goto;
import com.bravetor.soar.loader.ir.instr.Guard;
import com.bravetor.soar.loader.ir.instr.Halt;
import com.bravetor.soar.loader.ir.instr.InstanceOf;
import com.bravetor.soar.loader.ir.instr.Invoke;
import com.bravetor.soar.loader.ir.instr.Load;
import com.bravetor.soar.loader.ir.instr.LookupSwitch;
import com.bravetor.soar.loader.ir.instr.Monitor;
import com.bravetor.soar.loader.ir.instr.NewArray;
import com.bravetor.soar.loader.ir.instr.NewMultiArray;
import com.bravetor.soar.loader.ir.instr.Nop;
import com.bravetor.soar.loader.ir.instr.Return;
import com.bravetor.soar.loader.ir.instr.StaticGet;
import com.bravetor.soar.loader.ir.instr.StaticPut;
import com.bravetor.soar.loader.ir.instr.TableSwitch;
import com.bravetor.soar.loader.ir.instr.Throw;
import com.bravetor.soar.loader.ir.instr.UnaryStatement;
import com.bravetor.soar.loader.ir.operand.ClassConstant;
import com.bravetor.soar.loader.ir.operand.IntConstant;
import com.bravetor.soar.loader.ir.operand.Label;
import com.bravetor.soar.loader.ir.operand.StringConstant;
import com.bravetor.soar.loader.ir.operand.TempRef;

/**
 * The visitor of the IR: one method per node and operand, each doing nothing by default.
 */
public class InstructionVisitor
{
  /**
   * @param node the node
   */
  public void visitCode(Code node)
  {
  }

  /**
   * @param node the block
   */
  public void visitBlock(Statement node)
  {
  }

  /**
   * @param node the node
   */
  public void visitBody(Body node)
  {
  }

  /**
   * @param node the node
   */
  public void visitMove(Assign node)
  {
  }

  /**
   * @param node the node
   */
  public void visitBinaryAssign(BinaryAssign node)
  {
  }

  /**
   * @param node the node
   */
  public void visitArrayLength(ArrayLength node)
  {
  }

  /**
   * @param node the node
   */
  public void visitArrayLoad(ArrayLoad node)
  {
  }

  /**
   * @param node the node
   */
  public void visitArrayStore(ArrayStore node)
  {
  }

  /**
   * @param node the node
   */
  public void visitCatch(Catch node)
  {
  }

  /**
   * @param node the node
   */
  public void visitCast(Cast node)
  {
  }

  /**
   * @param node the node
   */
  public void visitGoto(Goto node)
  {
  }

  /**
   * @param node the node
   */
  public void visitCompare(Compare node)
  {
  }

  /**
   * @param node the node
   */
  public void visitTableSwitch(TableSwitch node)
  {
  }

  /**
   * @param node the node
   */
  public void visitLookupSwitch(LookupSwitch node)
  {
  }

  /**
   * @param node the node
   */
  public void visitGetArgs(GetArgs node)
  {
  }

  /**
   * @param node the node
   */
  public void visitFieldPut(FieldPut node)
  {
  }

  /**
   * @param node the node
   */
  public void visitFieldStore(FieldStore node)
  {
  }

  /**
   * @param node the node
   */
  public void visitStaticGet(StaticGet node)
  {
  }

  /**
   * @param node the node
   */
  public void visitStaticPut(StaticPut node)
  {
  }

  /**
   * @param node the node
   */
  public void visitGuard(Guard node)
  {
  }

  /**
   * @param node the node
   */
  public void visitInstanceOf(InstanceOf node)
  {
  }

  /**
   * @param node the node
   */
  public void visitInvoke(Invoke node)
  {
  }

  /**
   * @param node the node
   */
  public void visitNewMultiArray(NewMultiArray node)
  {
  }

  /**
   * @param node the node
   */
  public void visitNewArray(NewArray node)
  {
  }

  /**
   * @param node the node
   */
  public void visitNew(Empty node)
  {
  }

  /**
   * @param node the node
   */
  public void visitLoad(Load node)
  {
  }

  /**
   * @param node the node
   */
  public void visitMonitor(Monitor node)
  {
  }

  /**
   * @param node the node
   */
  public void visitThrow(Throw node)
  {
  }

  /**
   * @param node the node
   */
  public void visitNop(Nop node)
  {
  }

  /**
   * @param node the node
   */
  public void visitBreak(Break node)
  {
  }

  /**
   * @param node the node
   */
  public void visitContinue(Continue node)
  {
  }

  /**
   * @param node the node
   */
  public void visitHalt(Halt node)
  {
  }

  /**
   * @param node the node
   */
  public void visitReturn(Return node)
  {
  }

  /**
   * @param node the node
   */
  public void visitUnaryStatement(UnaryStatement node)
  {
  }

  /**
   * @param node the node
   */
  public void visitTempRef(TempRef node)
  {
  }

  /**
   * @param node the node
   */
  public void visitLabel(Label node)
  {
  }

  /**
   * @param node the node
   */
  public void visitIntConstant(IntConstant node)
  {
  }

  /**
   * @param node the node
   */
  public void visitStringConstant(StringConstant node)
  {
  }

  /**
   * @param node the node
   */
  public void visitClassConstant(ClassConstant node)
  {
  }
}
