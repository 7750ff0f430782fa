package com.bravetor.soar.loader.ir;

import com.bravetor.soar.loader.LoaderContext;
import com.bravetor.soar.loader.encoder.CountWriter;
import com.bravetor.soar.loader.flow.Variable;
import com.bravetor.soar.util.ByteWriter;

/**
 * Writes the frame layout of the temps of a method: the meta of an encoded method.
 */
public class Layout
{
  /** The buffer, reused from one method to the next. */
  private final ByteWriter out;

  /**
   * @param context the loader context
   */
  public Layout(LoaderContext context)
  {
    this.out = new ByteWriter(64, context.constantPool());
  }

  /**
   * @param code an allocated method
   * @return the number of temps, then the slot and the frame index of each one, as counts
   */
  public byte[] write(Code code)
  {
    out.reset();
    Variable[] variables = code.variables == null ? new Variable[0] : code.variables;
    CountWriter.write(out, variables.length);
    for (Variable v : variables)
    {
      CountWriter.write(out, v.slot);
      CountWriter.write(out, v.index);
    }
    return out.toBytes();
  }
}
