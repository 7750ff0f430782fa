package com.bravetor.soar.loader.ir.instr;

import com.bravetor.soar.loader.ir.InstructionVisitor;
import com.bravetor.soar.loader.ir.Statement;
import com.bravetor.soar.loader.ir.operand.Literal;

/**
 * A switch over sorted keys; its target is the default.
 */
public class LookupSwitch extends Goto
{
  /** The key. */
  public Literal key;

  /** The number of keys. */
  public int count;

  /** The target of each key. */
  public Statement[] targets;

  /** The keys, sorted. */
  public int[] keys;

  /**
   * @param key the key
   * @param dflt the default target
   * @param count the number of keys
   * @param targets the target of each key
   * @param keys the keys, sorted
   * @param pos the bytecode offset
   */
  public LookupSwitch(Literal key, Statement dflt, int count, Statement[] targets, int[] keys, int pos)
  {
    super(pos);
    setTarget(dflt);
    this.key = key;
    this.count = count;
    this.targets = targets;
    this.keys = keys;
  }

  @Override
  public void accept(InstructionVisitor v)
  {
    v.visitLookupSwitch(this);
  }
}
