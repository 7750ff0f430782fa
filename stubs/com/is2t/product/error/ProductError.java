/*
 * Stand-in for the IS2T product error library: the base of every error and warning a tool reports.
 */
package com.is2t.product.error;

/**
 * An error or warning of the product, with its position in a source.
 */
public class ProductError extends RuntimeException
{
  /** The line of the error, or 0 when unknown. */
  public int line;

  /** The column of the error, or 0 when unknown. */
  public int column;

  /** The source of the error, or <code>null</code>. */
  public Location location;

  /** The message set by a factory. */
  private String message;

  /**
   * Sets the message of this error.
   *
   * @param message the message
   * @return this error
   */
  protected ProductError message(String message)
  {
    this.message = message;
    return this;
  }

  @Override
  public String getMessage()
  {
    return message;
  }
}
