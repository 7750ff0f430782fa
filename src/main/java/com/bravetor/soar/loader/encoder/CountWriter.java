package com.bravetor.soar.loader.encoder;

import com.bravetor.soar.loader.ir.operand.IntConstant;
import com.bravetor.soar.loader.ir.operand.Literal;
import com.bravetor.soar.loader.ir.operand.TempRef;
import com.bravetor.soar.util.ByteWriter;

/**
 * Writes counts and lengths in a compact form.
 */
public final class CountWriter
{
  private CountWriter()
  {
  }

  /**
   * Write a value: zigzag, then an unsigned LEB128 varint.
   *
   * @param out the buffer
   * @param value the value
   */
  public static void write(ByteWriter out, long value)
  {
    long rest = (value << 1) ^ (value >> 63);
    while ((rest & ~0x7FL) != 0)
    {
      out.writeByte((byte) (rest | 0x80));
      rest >>>= 7;
    }
    out.writeByte((byte) rest);
  }

  /**
   * Write an operand: its kind, then the temp index + 1; for a constant, the kind tagged with 0x80, then the value.
   * The first byte is never 0.
   *
   * @param out the buffer
   * @param operand the operand
   */
  public static void writeOperandTo(ByteWriter out, Literal operand)
  {
    if (operand.isConstant())
    {
      out.writeByte((byte) (operand.kind | 0x80));
      write(out, ((IntConstant) operand).value);
    }
    else
    {
      out.writeByte(operand.kind);
      write(out, ((TempRef) operand).index() + 1);
    }
  }
}
