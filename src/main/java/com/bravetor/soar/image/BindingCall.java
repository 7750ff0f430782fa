package com.bravetor.soar.image;

import com.bravetor.soar.model.StaticInvokeInstruction;
import com.bravetor.soar.model.key.MethodKey;

/**
 * A call bound to a native, at its opcode.
 */
public class BindingCall extends StaticInvokeInstruction implements Relocation
{
  /** The symbol of the native. */
  public final String nativeSymbol;

  /** The position in the encoded method. */
  private final int position;

  /**
   * @param position the position in the encoded method
   * @param method the method
   * @param nativeSymbol the symbol of the native
   */
  public BindingCall(int position, MethodKey method, String nativeSymbol)
  {
    super(method);
    this.position = position;
    this.nativeSymbol = nativeSymbol;
  }

  @Override
  public int position()
  {
    return position;
  }
}
