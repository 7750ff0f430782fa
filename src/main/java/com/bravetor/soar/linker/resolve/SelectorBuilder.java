package com.bravetor.soar.linker.resolve;

import com.bravetor.soar.linker.LinkErrors;
import com.bravetor.soar.model.MethodDef;
import com.bravetor.soar.model.TypeDef;
import com.is2t.product.error.ErrorCollector;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * Numbers the selectors: one per distinct name and descriptor of the virtual methods.
 */
public class SelectorBuilder
{
  /** The number of selectors that 16 bits hold. */
  private static final int MAX_SELECTORS = 0x10000;

  /** Where errors go. */
  private final ErrorCollector reports;

  /**
   * @param reports where errors go
   */
  public SelectorBuilder(ErrorCollector reports)
  {
    this.reports = reports;
  }

  /**
   * Number the selectors; report an error when there are more than 16 bits hold.
   *
   * @param types the types
   * @param methods the virtual methods
   * @return the selector number of each name and descriptor
   */
  public HashMap<String, Integer> build(TypeDef[] types, MethodDef[] methods)
  {
    HashMap<String, Integer> selectors = new HashMap<>();
    for (MethodDef method : methods)
    {
      String signature = new String(method.getKey().getName(), StandardCharsets.UTF_8) + new String(method.getKey().getDescriptor(), StandardCharsets.UTF_8);
      selectors.putIfAbsent(signature, selectors.size());
    }
    if (selectors.size() > MAX_SELECTORS)
      reports.report(new LinkErrors().tooManySelectors(selectors.size()));
    return selectors;
  }
}
