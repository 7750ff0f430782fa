package com.bravetor.soar.loader.classfile;

import org.eclipse.jdt.annotation.Nullable;

import com.bravetor.soar.model.key.TypeKey;

/**
 * An entry of the exception table of a method.
 */
public class ExceptionHandler
{
  /** The range of the covered code, end excluded. */
  public int startPc, endPc;

  /** The bytecode offset of the handler. */
  public int handlerPc;

  /** The internal name of the caught class as written, null for any. */
  @Nullable public byte[] catchName;

  /** The caught class, null for any; set by the method. */
  @Nullable public TypeKey catchType;

  /**
   * @param startPc the first covered offset
   * @param endPc the offset after the covered code
   * @param handlerPc the offset of the handler
   * @param catchName the internal name of the caught class, null for any
   */
  public ExceptionHandler(int startPc, int endPc, int handlerPc, @Nullable byte[] catchName)
  {
    // catchType is left null here. MethodInfo resolves it from catchName, and a null catchName
    // (type index 0) means the handler catches anything.
    this.startPc = startPc;
    this.endPc = endPc;
    this.handlerPc = handlerPc;
    this.catchName = catchName;
  }
}
