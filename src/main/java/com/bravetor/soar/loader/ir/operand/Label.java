package com.bravetor.soar.loader.ir.operand;

import org.eclipse.jdt.annotation.Nullable;

import com.bravetor.soar.loader.ir.Code;
import com.bravetor.soar.loader.ir.InstructionVisitor;
import com.bravetor.soar.loader.ir.SharedVariable;

/**
 * A local variable of the bytecode at one offset. Its value lives in the plain temp of the local.
 */
public class Label extends TempRef
{
  /** The local variable index. */
  public int number;

  /** The shared variable of a local that a handler reads, else null. */
  @Nullable public SharedVariable sharedVariable;

  private final TempRef temp;

  @Nullable private final byte[] name;

  /**
   * @param number the local variable index
   * @param kind the type code of the value
   * @param owner the code of the method
   * @param offset the bytecode offset where the local is used or defined
   */
  public Label(int number, byte kind, Code owner, int offset)
  {
    // The value lives in the temp that the code gives for this local and kind; the label adds the
    // name at this offset.
    this(number, owner.localTemp(number, kind), owner, offset);
  }

  private Label(int number, TempRef temp, Code owner, int offset)
  {
    // Kind and index are copied from the temp, so the label reads as that temp.
    super(temp.kind, temp.index(), 0);
    this.number = number;
    this.temp = temp;
    // The name is looked up at this offset, since one local index can bear different names at
    // different offsets; it may be null.
    this.name = owner.method.localName(number, offset);
  }

  /**
   * @return the name of the local in the local variable table, or null
   */
  @Nullable
  public byte[] nameBytes()
  {
    return name;
  }

  @Override
  public TempRef temp()
  {
    return temp;
  }

  @Override
  public boolean isDeferred()
  {
    return true;
  }

  @Override
  public boolean isLabel()
  {
    return true;
  }

  @Override
  public void accept(InstructionVisitor v)
  {
    v.visitLabel(this);
  }
}
