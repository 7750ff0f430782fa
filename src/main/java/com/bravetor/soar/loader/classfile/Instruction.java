package com.bravetor.soar.loader.classfile;

/**
 * One decoded JVM instruction. The operands are read big-endian, counted from the opcode byte: operand 1 is the
 * byte after the opcode. A <code>wide</code> prefix is folded in: {@link #opcode} is the real opcode, and the
 * length counts the prefix.
 */
public class Instruction
{
  /** The opcode, signed. */
  public byte opcode;

  /** The bytecode offset of the instruction (of its prefix when wide). */
  public int offset;

  /** Whether a <code>wide</code> prefix is present. */
  public boolean wide;

  private final byte[] code;

  /** The position of the opcode in the code. */
  private final int base;

  private final int length;

  /**
   * Decode the instruction at an offset.
   *
   * @param code the bytecode of the method
   * @param offset the offset of the instruction
   */
  public Instruction(byte[] code, int offset)
  {
    this.code = code;
    this.offset = offset;
    this.wide = code[offset] == (byte) 0xc4;
    this.base = wide ? offset + 1 : offset;
    this.opcode = code[base];
    this.length = wide ? (opcode == (byte) 0x84 ? 6 : 4) : lengthAt();
  }

  private int lengthAt()
  {
    int op = opcode & 0xff;
    int pad = (offset + 4 & ~3) - offset;
    if (op == 0xaa)
    {
      return pad + 12 + 4 * (readInt(pad + 8) - readInt(pad + 4) + 1);
    }
    if (op == 0xab)
    {
      return pad + 8 + 8 * readInt(pad + 4);
    }
    if (op == 0x10 || op == 0x12 || op >= 0x15 && op <= 0x19 || op >= 0x36 && op <= 0x3a || op == 0xa9
        || op == 0xbc)
    {
      return 2;
    }
    if (op == 0x11 || op == 0x13 || op == 0x14 || op == 0x84 || op >= 0x99 && op <= 0xa8
        || op >= 0xb2 && op <= 0xb8 || op == 0xbb || op == 0xbd || op == 0xc0 || op == 0xc1 || op == 0xc6
        || op == 0xc7)
    {
      return 3;
    }
    if (op == 0xc5)
    {
      return 4;
    }
    if (op == 0xb9 || op == 0xba || op == 0xc8 || op == 0xc9)
    {
      return 5;
    }
    return 1;
  }

  /**
   * @return the length of the instruction in bytes, prefix and padding included
   */
  public int length()
  {
    return length;
  }

  /**
   * @param i the operand position
   * @return the signed byte there
   */
  public byte readByte(int i)
  {
    return code[base + i];
  }

  /**
   * @param i the operand position
   * @return the signed 16-bit value there
   */
  public short readShort(int i)
  {
    return (short) (code[base + i] << 8 | code[base + i + 1] & 0xff);
  }

  /**
   * @param i the operand position
   * @return the unsigned byte there
   */
  public char readUnsignedByte(int i)
  {
    return (char) (code[base + i] & 0xff);
  }

  /**
   * @param i the operand position
   * @return the unsigned 16-bit value there
   */
  public char readUnsignedShort(int i)
  {
    return (char) readShort(i);
  }

  /**
   * @param i the operand position
   * @return the 32-bit value there
   */
  public int readInt(int i)
  {
    return readShort(i) << 16 | readShort(i + 2) & 0xffff;
  }

  /**
   * Call the visit method of the kind of this instruction.
   *
   * @param v the visitor
   */
  public void accept(ClassFileVisitor v)
  {
    int op = opcode & 0xff;
    if (op == 0x00)
      v.visitNop(this);
    else if (op <= 0x14)
      v.visitConstant(this);
    else if (op <= 0x2d)
      v.visitLoad(this);
    else if (op <= 0x35)
      v.visitArrayLoad(this);
    else if (op <= 0x4e)
      v.visitStore(this);
    else if (op <= 0x56)
      v.visitArrayStore(this);
    else if (op <= 0x5f)
      v.visitStackOp(this);
    else if (op >= 0x74 && op <= 0x77 || op == 0x84)
      v.visitIncrementOrNegate(this);
    else if (op >= 0x85 && op <= 0x93)
      v.visitConversion(this);
    else if (op <= 0x98)
      v.visitArithmetic(this);
    else if (op <= 0xa6 || op == 0xc6 || op == 0xc7)
      v.visitConditionalJump(this);
    else if (op == 0xa7 || op == 0xc8)
      v.visitGoto(this);
    else if (op == 0xaa)
      v.visitTableSwitch(this);
    else if (op == 0xab)
      v.visitLookupSwitch(this);
    else if (op >= 0xac && op <= 0xb1)
      v.visitReturn(this);
    else if (op == 0xb2)
      v.visitGetStatic(this);
    else if (op == 0xb3)
      v.visitPutStatic(this);
    else if (op == 0xb4)
      v.visitGetField(this);
    else if (op == 0xb5)
      v.visitPutField(this);
    else if (op >= 0xb6 && op <= 0xb9)
      v.visitInvoke(this);
    else if (op == 0xbb)
      v.visitNew(this);
    else if (op == 0xbc || op == 0xbd)
      v.visitNewArray(this);
    else if (op == 0xbe)
      v.visitArrayLength(this);
    else if (op == 0xbf)
      v.visitThrow(this);
    else if (op == 0xc0)
      v.visitCheckCast(this);
    else if (op == 0xc1)
      v.visitInstanceOf(this);
    else if (op == 0xc2 || op == 0xc3)
      v.visitMonitor(this);
    else if (op == 0xc5)
      v.visitMultiNewArray(this);
    else
      v.visitIgnored(this);
  }
}
