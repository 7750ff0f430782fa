package com.bravetor.soar.loader.output;

import com.bravetor.soar.loader.classfile.MethodInfo;
import com.bravetor.soar.loader.ir.Code;

/**
 * Receives the IR of each translated method.
 */
public interface GraphConsumer
{
  /**
   * @param method the method
   * @param code its IR
   */
  void accept(MethodInfo method, Code code);
}
