package com.bravetor.soar.loader.ir;

import com.bravetor.soar.loader.ir.operand.StringConstant;
import com.bravetor.soar.loader.ir.operand.Literal;

/**
 * Visitor that renders a tree of nodes as indented text.
 */
public class NodePrinter extends InstructionVisitor
{
  public int depth=0;
  public StringBuilder buffer=new StringBuilder(1000);

  @Override
  public String toString()
  {
    return buffer.toString();
  }

  protected void appendNodeHeader(Node node)
  {
    buffer.append("\n");
    for (int i=1; i<=depth; i++) buffer.append("\t");
    buffer.append(node.getClass().getName());
  }

  @Override public void visit(com.bravetor.soar.loader.ir.stmt.ArrayLoad node)
  {
    appendNodeHeader(node);
    depth++;
    node.result.accept(this); // result
    node.index.accept(this); // index
    node.array.accept(this); // array
    depth--;
  }

  @Override public void visit(com.bravetor.soar.loader.ir.stmt.ArrayLength node)
  {
    appendNodeHeader(node);
  }

  @Override public void visit(com.bravetor.soar.loader.ir.stmt.Assign node)
  {
    appendNodeHeader(node);
    depth++;
    node.result.accept(this); // result
    node.value.accept(this); // value
    depth--;
  }

  @Override public void visit(com.bravetor.soar.loader.ir.stmt.ArrayStore node)
  {
    appendNodeHeader(node);
    depth++;
    node.index.accept(this);  // index
    node.array.accept(this);  // array
    node.value.accept(this);  // value
    depth--;
  }

  public void appendLabel(BasicBlock label)
  {
    appendNodeHeader(label);
    buffer.append("  id="+label.id);
  }

  @Override public void visit(BasicBlock label)
  {
    appendLabel(label);

    BasicBlock implicitGoto = label.implicitGoto;
    if (implicitGoto != null)
    {
      buffer.append(" implicitGoto = ");
      buffer.append(implicitGoto.id);
    }

    com.bravetor.soar.loader.ir.stmt.Goto branch = label.branch;

    if (branch != null)
    {
      buffer.append(" branch=");
      buffer.append(branch.getTarget().id);
    }

    BasicBlock implicitPrevious = label.implicitPrevious;
    if (implicitPrevious != null)
    {
      buffer.append(" implicitPrevious = ");
      buffer.append(implicitPrevious.id);
    }

    BasicBlock[] blocksPreviousBranch = label.blocksPreviousBranch;
    if (blocksPreviousBranch != null)
    {
      buffer.append(" blocksPreviousBranch=");
      for (int i=0; i<blocksPreviousBranch.length; i++)
        buffer.append(blocksPreviousBranch[i].id + ", ");
    }

    depth++;
    label.prologue.accept(this);  // prologue
    if (branch!=null) branch.accept(this);  // branch
    depth--;
  }

  @Override public void visit(com.bravetor.soar.loader.ir.stmt.Goto node)
  {
    appendNodeHeader(node);
    depth++;
    appendLabel(node.getTarget());
    depth--;
  }

  @Override public void visit(com.bravetor.soar.loader.ir.stmt.Cast node)
  {
    appendNodeHeader(node);
    depth++;
    node.operand.accept(this);
    depth--;
  }

  @Override public void visit(com.bravetor.soar.loader.ir.stmt.Compare node)
  {
    appendNodeHeader(node);
    buffer.append( " operator = "+node.operator);
    depth++;
    node.left.accept(this);
    node.right.accept(this);
    appendLabel(node.getTarget());
    depth--;
  }

  @Override public void visit(com.bravetor.soar.loader.ir.operand.IntConstant node)
  {
    appendNodeHeader(node);
    buffer.append(" value=").append(node.value);
    buffer.append("(").append(node.type).append(")");
  }

  @Override public void visit(com.bravetor.soar.loader.ir.stmt.FieldPut node)
  {
    appendNodeHeader(node);
    depth++;
    node.receiver.accept(this);
    node.value.accept(this);
    depth--;
  }

  @Override public void visit(com.bravetor.soar.loader.ir.stmt.Break m) {
    appendNodeHeader(m);
  }

  @Override public void visit(com.bravetor.soar.loader.ir.stmt.Continue m) {
    appendNodeHeader(m);
  }

  @Override public void visit(StringConstant node)
  {
    appendNodeHeader(node);
    buffer.append(" str=").append(node.string);
    buffer.append("(").append(node.type).append(")");
  }

  @Override public void visit(com.bravetor.soar.loader.ir.operand.ClassConstant node)
  {
    appendNodeHeader(node);
    buffer.append(" class=").append(node.className);
    buffer.append("(").append(node.type).append(")");
  }

  @Override public void visit(com.bravetor.soar.loader.ir.stmt.Invoke node)
  {
    appendNodeHeader(node);
    if (node.kind!=null) buffer.append(node.kind.toString());
    buffer.append(" ").append(node.method.getSignature());
    depth++;
    if (node.receiver!=null) node.receiver.accept(this);
    if (node.result!=null) node.result.accept(this);
    for (int i=0; i<node.arguments.length; i++) node.arguments[i].accept(this);
    depth--;
  }

  @Override public void visit(com.bravetor.soar.loader.ir.operand.Label node)
  {
    appendNodeHeader(node);
    buffer.append(" L").append(node.blockId).append('_').append(node.getIndex());
    buffer.append(" (").append(node.type).append(")");
  }

  @Override public void visit(com.bravetor.soar.loader.ir.stmt.LookupSwitch node)
  {
    appendNodeHeader(node);
    buffer.append("\nkey = )");
    depth++;
    node.key.accept(this);         // key
    depth--;
    buffer.append("\ndefault = )");
    depth++;
    node.getTarget().accept(this);       // default
    depth--;
    for (int i=0; i<node.cases.length; i++)
    {
      buffer.append("\ncase )"+i);
      depth++;
      appendLabel(node.cases[i]); // case
      depth--;
    }
  }

  @Override public void visit(com.bravetor.soar.loader.ir.Code node)
  {
    buffer.append(node.method.name);
    buffer.append("\nvariables ");
    buffer.append(node.variables);
    depth++;
    for (int i=0; i<node.blocks.length; i++) node.blocks[i].accept(this);
    depth--;
  }

  @Override public void visit(com.bravetor.soar.loader.ir.stmt.Monitor node)
  {
    appendNodeHeader(node);
    depth++;
    node.object.accept(this); // object
    depth--;
  }

  @Override public void visit(com.bravetor.soar.loader.ir.stmt.Empty node)
  {
    appendNodeHeader(node);
  }

  @Override public void visit(com.bravetor.soar.loader.ir.stmt.NewArray node)
  {
    appendNodeHeader(node);
  }


  @Override public void visit(com.bravetor.soar.loader.ir.stmt.NewMultiArray node)
  {
    appendNodeHeader(node);
  }

  @Override public void visit(com.bravetor.soar.loader.ir.stmt.BinaryAssign node)
  {
    appendNodeHeader(node);
    buffer.append(" "+node.operator);
    depth++;
    node.result.accept(this);  // result
    node.right.accept(this);  // right
    Literal left=node.left;
    assert left!=null;
    left.accept(this);
    depth--;
  }

  @Override public void visit(com.bravetor.soar.loader.ir.stmt.FieldStore node)
  {
    depth++;
    appendNodeHeader(node);
    node.receiver.accept(this);    // receiver
    node.value.accept(this);   // value
    depth--;
  }

  @Override public void visit(com.bravetor.soar.loader.ir.stmt.Throw node)
  {
    appendNodeHeader(node);
  }

  @Override public void visit(com.bravetor.soar.loader.ir.stmt.Guard node)
  {
    appendNodeHeader(node);
    depth++;
    if (node.condition!=null) node.condition.accept(this);
    depth--;
  }

  @Override public void visit(com.bravetor.soar.loader.ir.stmt.Body node)
  {
    appendNodeHeader(node);
    depth++;
    com.bravetor.soar.loader.ir.Statement[] statements=node.statements;
    // last is the index of the last used slot, inclusive
    for (int i=0;i<=node.last; i++)
      statements[i].accept(this);
    depth--;
  }

  @Override public void visit(com.bravetor.soar.loader.ir.stmt.TableSwitch node)
  {
    appendNodeHeader(node);
    buffer.append("\ndefault = )");
    depth++;
    appendLabel(node.getTarget());
    depth--;
    for (int i=0; i<node.cases.length; i++)
    {
      buffer.append("\ncase )"+i);
      depth++;
      appendLabel(node.cases[i]);
      depth--;
    }
  }

  @Override public void visit(com.bravetor.soar.loader.ir.stmt.UnaryStatement m)
  {
    appendNodeHeader(m);
    depth++;
    m.operand.accept(this);
    depth--;
  }

  @Override public void visit(com.bravetor.soar.loader.ir.operand.TempRef d)
  {
    appendNodeHeader(d);
    buffer.append(" T").append(d.getIndex());
    buffer.append(" (").append(d.type).append(")");
  }

  @Override public void visit(com.bravetor.soar.loader.ir.stmt.Load node)
  {
    appendNodeHeader(node);
    depth++;
    node.source.accept(this);
    depth--;
  }

  @Override public void visit(com.bravetor.soar.loader.ir.stmt.GetArgs node)
  {
    appendNodeHeader(node);
    depth++;
    com.bravetor.soar.loader.ir.operand.TempRef target=node.target;
    assert target!=null;
    target.accept(this);
    for (int i=0; i<node.arguments.length; i++) node.arguments[i].accept(this);
    depth--;
  }

  @Override
  public void visit(com.bravetor.soar.loader.ir.stmt.Catch node)
  {
    appendNodeHeader(node);
    depth++;
    node.exception.accept(this);
    depth--;
  }
}
