/*
 * Walks an instruction tree as a visitor and appends one line per node to a shared buffer,
 * indenting each line by the current depth. Each visit method writes the node's header through
 * appendNodeHeader and adds node-specific details on the same line. It then raises depth while
 * visiting child operands and lowers it afterwards, so children appear one tab deeper than their
 * parent. Jump targets are printed with appendLabel, which writes only the target's header and id
 * instead of visiting its contents. toString returns everything appended so far.
 */
package com.bravetor.soar.loader.ir;

import com.bravetor.soar.loader.ir.operand.StringConstant;
import com.bravetor.soar.loader.ir.operand.Literal;

/**
 * Visitor that renders a tree of nodes as indented text.
 */
public class NodePrinter extends InstructionVisitor
{
  /**
   * This is the number of tabs put before each header; every visit that raises it must lower it
   * again, or all later lines shift.
   */
  public int depth=0;
  /**
   * Output accumulates here, and nothing in this class clears it, so printing a second tree with
   * the same printer appends to the first.
   */
  public StringBuilder buffer=new StringBuilder(1000);

  @Override
  public String toString()
  {
    return buffer.toString();
  }

  protected void appendNodeHeader(Object node)
  {
    // Every header starts a new line; at depth 2 this writes a newline, two tabs and the node's
    // fully qualified class name.
    buffer.append("\n");
    for (int i=1; i<=depth; i++) buffer.append("\t");
    buffer.append(node.getClass().getName());
  }

  @Override public void visitArrayLoad(com.bravetor.soar.loader.ir.instr.ArrayLoad node)
  {
    appendNodeHeader(node);
    depth++;
    node.dest.accept(this); // result
    node.index.accept(this); // index
    node.array.accept(this); // array
    depth--;
  }

  /**
   * Only the header is printed; none of the node's operands are visited.
   */
  @Override public void visitArrayLength(com.bravetor.soar.loader.ir.instr.ArrayLength node)
  {
    appendNodeHeader(node);
  }

  @Override public void visitMove(com.bravetor.soar.loader.ir.instr.Assign node)
  {
    appendNodeHeader(node);
    depth++;
    node.dest.accept(this); // result
    node.src.accept(this); // value
    depth--;
  }

  @Override public void visitArrayStore(com.bravetor.soar.loader.ir.instr.ArrayStore node)
  {
    appendNodeHeader(node);
    depth++;
    // No destination is printed for a store; index, array and value appear in that order.
    node.index.accept(this);  // index
    node.array.accept(this);  // array
    node.value.accept(this);  // value
    depth--;
  }

  public void appendLabel(Statement label)
  {
    appendNodeHeader(label);
    // The id goes on the header line, for example "  id=4".
    buffer.append("  id="+label.id);
  }

  @Override public void visitBlock(Statement label)
  {
    appendLabel(label);

    // Linked blocks are printed by id only rather than visited, so their contents are not repeated
    // under this block.
    Statement implicitGoto = label.next;
    if (implicitGoto != null)
    {
      buffer.append(" implicitGoto = ");
      buffer.append(implicitGoto.id);
    }

    com.bravetor.soar.loader.ir.instr.Goto branch = label.jump;

    if (branch != null)
    {
      buffer.append(" branch=");
      buffer.append(branch.target().id);
    }

    Statement implicitPrevious = label.previous;
    if (implicitPrevious != null)
    {
      buffer.append(" implicitPrevious = ");
      buffer.append(implicitPrevious.id);
    }

    Statement[] blocksPreviousBranch = label.predecessors;
    if (blocksPreviousBranch != null)
    {
      buffer.append(" blocksPreviousBranch=");
      // Every predecessor id is followed by ", ", including the last, so ids 1 and 3 give "1, 3,
      // ".
      for (int i=0; i<blocksPreviousBranch.length; i++)
        buffer.append(blocksPreviousBranch[i].id + ", ");
    }

    depth++;
    // The body is printed before the branch, and both sit one level deeper than the block line.
    label.body.accept(this);  // prologue
    if (branch!=null) branch.accept(this);  // branch
    depth--;
  }

  @Override public void visitGoto(com.bravetor.soar.loader.ir.instr.Goto node)
  {
    appendNodeHeader(node);
    depth++;
    appendLabel(node.target());
    depth--;
  }

  @Override public void visitCast(com.bravetor.soar.loader.ir.instr.Cast node)
  {
    appendNodeHeader(node);
    depth++;
    node.operand.accept(this);
    depth--;
  }

  @Override public void visitCompare(com.bravetor.soar.loader.ir.instr.Compare node)
  {
    appendNodeHeader(node);
    buffer.append( " operator = "+node.op);
    depth++;
    node.left.accept(this);
    node.right.accept(this);
    // The jump target is shown by id after both operands, not visited.
    appendLabel(node.target());
    depth--;
  }

  @Override public void visitIntConstant(com.bravetor.soar.loader.ir.operand.IntConstant node)
  {
    appendNodeHeader(node);
    // An int constant shows as " value=5" followed by its kind in parentheses, with no space
    // between them.
    buffer.append(" value=").append(node.value);
    buffer.append("(").append(node.kind).append(")");
  }

  @Override public void visitFieldPut(com.bravetor.soar.loader.ir.instr.FieldPut node)
  {
    appendNodeHeader(node);
    depth++;
    node.object.accept(this);
    node.dest.accept(this);
    depth--;
  }

  @Override public void visitBreak(com.bravetor.soar.loader.ir.instr.Break m) {
    appendNodeHeader(m);
  }

  @Override public void visitContinue(com.bravetor.soar.loader.ir.instr.Continue m) {
    appendNodeHeader(m);
  }

  @Override public void visitStringConstant(StringConstant node)
  {
    appendNodeHeader(node);
    buffer.append(" str=").append(node.string);
    buffer.append("(").append(node.kind).append(")");
  }

  @Override public void visitClassConstant(com.bravetor.soar.loader.ir.operand.ClassConstant node)
  {
    appendNodeHeader(node);
    buffer.append(" class=").append(node.key);
    buffer.append("(").append(node.kind).append(")");
  }

  @Override public void visitInvoke(com.bravetor.soar.loader.ir.instr.Invoke node)
  {
    appendNodeHeader(node);
    // The kind follows the class name with no separating space, then the method after one space.
    buffer.append(node.kind);
    buffer.append(" ").append(node.method);
    depth++;
    // Receiver and result are optional and skipped when null, while args must be a non-null array,
    // possibly empty.
    if (node.receiver!=null) node.receiver.accept(this);
    if (node.result!=null) node.result.accept(this);
    for (int i=0; i<node.args.length; i++) node.args[i].accept(this);
    depth--;
  }

  @Override public void visitLabel(com.bravetor.soar.loader.ir.operand.Label node)
  {
    appendNodeHeader(node);
    // A label numbered 3 at index 7 prints as " L3_7" followed by its kind in parentheses.
    buffer.append(" L").append(node.number).append('_').append(node.index());
    buffer.append(" (").append(node.kind).append(")");
  }

  @Override public void visitLookupSwitch(com.bravetor.soar.loader.ir.instr.LookupSwitch node)
  {
    appendNodeHeader(node);
    // Section markers such as "key = )" start a new line with no tabs, so they sit at column zero
    // between the indented entries.
    buffer.append("\nkey = )");
    depth++;
    node.key.accept(this);         // key
    depth--;
    buffer.append("\ndefault = )");
    depth++;
    appendLabel(node.target());       // default
    depth--;
    // Cases are tagged by their position in targets ("case )0", "case )1", and so on), and each is
    // followed by its target label one level deeper.
    for (int i=0; i<node.targets.length; i++)
    {
      buffer.append("\ncase )"+i);
      depth++;
      appendLabel(node.targets[i]); // case
      depth--;
    }
  }

  @Override public void visitCode(com.bravetor.soar.loader.ir.Code node)
  {
    // The method name is written without a leading newline or indentation; the statements go one
    // level deeper.
    buffer.append(node.method.name);
    buffer.append("\nvariables ");
    // Arrays.toString prints the variables as one bracketed, comma-separated list.
    buffer.append(java.util.Arrays.toString(node.variables));
    depth++;
    for (int i=0; i<node.statements.length; i++) node.statements[i].accept(this);
    depth--;
  }

  @Override public void visitMonitor(com.bravetor.soar.loader.ir.instr.Monitor node)
  {
    appendNodeHeader(node);
    depth++;
    node.object.accept(this); // object
    depth--;
  }

  @Override public void visitNew(com.bravetor.soar.loader.ir.instr.Empty node)
  {
    appendNodeHeader(node);
  }

  @Override public void visitNewArray(com.bravetor.soar.loader.ir.instr.NewArray node)
  {
    appendNodeHeader(node);
  }


  @Override public void visitNewMultiArray(com.bravetor.soar.loader.ir.instr.NewMultiArray node)
  {
    appendNodeHeader(node);
  }

  @Override public void visitBinaryAssign(com.bravetor.soar.loader.ir.instr.BinaryAssign node)
  {
    appendNodeHeader(node);
    buffer.append(" "+node.op);
    depth++;
    node.dest.accept(this);  // result
    // right is optional, while left is asserted present and printed last, after dest and right.
    if (node.right!=null) node.right.accept(this);  // right
    Literal left=node.left;
    assert left!=null;
    left.accept(this);
    depth--;
  }

  @Override public void visitFieldStore(com.bravetor.soar.loader.ir.instr.FieldStore node)
  {
    appendNodeHeader(node);
    depth++;
    node.object.accept(this);    // receiver
    node.value.accept(this);   // value
    depth--;
  }

  @Override public void visitThrow(com.bravetor.soar.loader.ir.instr.Throw node)
  {
    appendNodeHeader(node);
  }

  @Override public void visitGuard(com.bravetor.soar.loader.ir.instr.Guard node)
  {
    appendNodeHeader(node);
    depth++;
    if (node.value!=null) node.value.accept(this);
    depth--;
  }

  @Override public void visitBody(com.bravetor.soar.loader.ir.instr.Body node)
  {
    appendNodeHeader(node);
    depth++;
    // Slots are visited from 0 through last, so with last at -1 nothing is printed, and slots
    // after last are skipped.
    com.bravetor.soar.loader.ir.instr.Step[] statements=node.steps;
    // last is the index of the last used slot, inclusive
    for (int i=0;i<=node.last; i++)
      statements[i].accept(this);
    depth--;
  }

  @Override public void visitTableSwitch(com.bravetor.soar.loader.ir.instr.TableSwitch node)
  {
    appendNodeHeader(node);
    buffer.append("\ndefault = )");
    depth++;
    // Only the default and case targets are printed; unlike the lookup switch, no key operand is
    // shown.
    appendLabel(node.target());
    depth--;
    for (int i=0; i<node.targets.length; i++)
    {
      buffer.append("\ncase )"+i);
      depth++;
      appendLabel(node.targets[i]);
      depth--;
    }
  }

  @Override public void visitUnaryStatement(com.bravetor.soar.loader.ir.instr.UnaryStatement m)
  {
    appendNodeHeader(m);
    depth++;
    m.operand.accept(this);
    depth--;
  }

  @Override public void visitTempRef(com.bravetor.soar.loader.ir.operand.TempRef d)
  {
    appendNodeHeader(d);
    // A temporary with index 2 prints as " T2" followed by its kind in parentheses.
    buffer.append(" T").append(d.index());
    buffer.append(" (").append(d.kind).append(")");
  }

  @Override public void visitLoad(com.bravetor.soar.loader.ir.instr.Load node)
  {
    appendNodeHeader(node);
    depth++;
    node.source.accept(this);
    depth--;
  }

  @Override public void visitGetArgs(com.bravetor.soar.loader.ir.instr.GetArgs node)
  {
    appendNodeHeader(node);
    depth++;
    com.bravetor.soar.loader.ir.operand.TempRef target=node.receiver;
    // Without a receiver, only the argument operands are printed under the header.
    if (target!=null)
    target.accept(this);
    for (int i=0; i<node.args.length; i++) node.args[i].accept(this);
    depth--;
  }

  @Override
  public void visitCatch(com.bravetor.soar.loader.ir.instr.Catch node)
  {
    appendNodeHeader(node);
    depth++;
    node.dest.accept(this);
    depth--;
  }
}
