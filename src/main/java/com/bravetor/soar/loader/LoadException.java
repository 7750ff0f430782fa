package com.bravetor.soar.loader;

import com.is2t.product.error.ProductError;

/**
 * An internal error of the loaders, by code.
 */
public class LoadException extends ProductError
{
  /**
   * @param code the error code
   * @return this error
   */
  public LoadException withCode(int code)
  {
    message("error " + code);
    return this;
  }
}
