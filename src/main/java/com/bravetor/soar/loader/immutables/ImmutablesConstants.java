package com.bravetor.soar.loader.immutables;

/**
 * The names of the immutables format.
 */
public interface ImmutablesConstants
{
  /** The element of a field given by a literal. */
  String ELEMENT_MEMBER = "field";

  /** The element of a field given by a reference. */
  String ELEMENT_REFMEMBER = "refField";
}
