package com.bravetor.soar.loader.ir;

import java.util.Arrays;

import com.bravetor.soar.loader.LoaderContext;
import com.bravetor.soar.loader.format.TypeCodes;
import com.bravetor.soar.loader.ir.instr.Assign;
import com.bravetor.soar.loader.ir.instr.BinaryAssign;
import com.bravetor.soar.loader.ir.instr.Compare;
import com.bravetor.soar.loader.ir.instr.Invoke;
import com.bravetor.soar.loader.ir.instr.Step;
import com.bravetor.soar.loader.ir.operand.IntConstant;
import com.bravetor.soar.loader.ir.operand.Literal;
import com.bravetor.soar.loader.ir.operand.TempRef;

/**
 * Folds the int and long arithmetic of two constants, and hoists the long and double constants into
 * <code>Code.entries</code>.
 */
public class ConstantPass extends InstructionVisitor
{
  private Code code;

  /**
   * @param context the loader context
   */
  public ConstantPass(LoaderContext context)
  {
  }

  @Override
  public void visitCode(Code code)
  {
    this.code = code;
    // The entries are rebuilt from nothing on every visit.
    code.entries = new TempRef[0];
    code.entryCount = 0;
    for (Statement block : code.statements)
    {
      Step[] steps = block.body.steps;
      for (int i = 0; i <= block.body.last; i++)
      {
        if (steps[i] instanceof BinaryAssign)
        {
          // Folding comes before the visit, so a folded long result is hoisted by visitMove on the
          // new Assign.
          steps[i] = fold((BinaryAssign) steps[i]);
        }
        steps[i].accept(this);
      }
      if (block.jump != null)
      {
        block.jump.accept(this);
      }
    }
  }

  @Override
  public void visitMove(Assign in)
  {
    hoist(in.src);
  }

  @Override
  public void visitBinaryAssign(BinaryAssign in)
  {
    hoist(in.left);
    if (in.right != null)
    {
      hoist(in.right);
    }
  }

  @Override
  public void visitCompare(Compare in)
  {
    hoist(in.left);
    hoist(in.right);
  }

  @Override
  public void visitInvoke(Invoke in)
  {
    for (Literal arg : in.args)
    {
      hoist(arg);
    }
  }

  /** The assignment of the result when both operands are int or long constants, else the step. */
  private static Step fold(BinaryAssign in)
  {
    byte kind = in.dest.kind;
    // Only ops 1 to 11 into an int (10) or long (11), with two non-reference constants, are
    // folded; any other step stays.
    if (in.op < 1 || in.op > 11 || kind != 10 && kind != 11 || !isNumber(in.left) || in.right == null
        || !isNumber(in.right))
    {
      return in;
    }
    long a = ((IntConstant) in.left).value;
    long b = ((IntConstant) in.right).value;
    // The shift count is masked as Java does, 5 bits for int and 6 for long: an int shifted left
    // by 33 shifts by 1.
    int shift = (int) b & (kind == 10 ? 31 : 63);
    // Ops 4 and 5 are the division and remainder below; by zero they are not folded.
    if ((in.op == 4 || in.op == 5) && b == 0)
    {
      return in;
    }
    // For an int unsigned shift the value is first cut to 32 bits, so sign bits do not come in: -1
    // >>> 28 gives 15.
    long[] results = { a + b, a - b, a * b, b == 0 ? 0 : a / b, b == 0 ? 0 : a % b, a << shift, a >> shift,
        kind == 10 ? (a & 0xffffffffL) >>> shift : a >>> shift, a & b, a ^ b, a | b };
    // Int results are cut to 32 bits, so they wrap: 0x7fffffff + 1 gives -2147483648.
    long value = kind == 10 ? (int) results[in.op - 1] : results[in.op - 1];
    return new Assign(in.dest, new IntConstant(kind, value), in.position);
  }

  private static boolean isNumber(Literal operand)
  {
    return operand.isConstant() && operand.kind != TypeCodes.REFERENCE;
  }

  private void hoist(Literal operand)
  {
    // Only double (7) and long (11) constants are hoisted.
    if (!operand.isConstant() || operand.kind != 7 && operand.kind != 11)
    {
      return;
    }
    long value = ((IntConstant) operand).value;
    // Each distinct kind and value gets one entry; the same value as long and as double gets two.
    for (int i = 0; i < code.entryCount; i++)
    {
      if (code.entries[i].kind == operand.kind && code.entries[i].value() == value)
      {
        return;
      }
    }
    code.entries = Arrays.copyOf(code.entries, code.entryCount + 1);
    // The array grows by one, and each entry's index is its position in entries.
    code.entries[code.entryCount] = new TempRef(operand.kind, code.entryCount++, value);
  }
}
