package com.bravetor.soar.loader.ir;

import org.eclipse.jdt.annotation.Nullable;

import com.bravetor.soar.loader.ir.operand.Label;
import com.bravetor.soar.model.key.TypeKey;

/**
 * An exception range: the blocks from start (included) to end (excluded) go to the handler.
 */
public class Range
{
  /** The first block. */
  public Statement start;

  /** The first block after the range. */
  public Statement end;

  /** The handler. */
  public Statement handler;

  /** The caught class, null for any. */
  @Nullable public TypeKey binding;

  /** Whether the range is closed. */
  public boolean closed;

  /** The label shared with the handler, or null. */
  @Nullable public Label variable;

  /**
   * @param start the first block
   * @param end the first block after the range
   * @param handler the handler
   * @param binding the caught class, null for any
   */
  public Range(Statement start, Statement end, Statement handler, @Nullable TypeKey binding)
  {
    // Only the blocks and the caught class are set here; closed stays false and variable stays
    // null until they are set from outside.
    this.start = start;
    this.end = end;
    this.handler = handler;
    this.binding = binding;
  }
}
