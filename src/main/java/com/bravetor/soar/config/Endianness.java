package com.bravetor.soar.config;

/**
 * The byte orders of the target.
 */
public enum Endianness
{
  /** Least significant byte first. */
  LITTLE_ENDIAN,
  /** Most significant byte first. */
  BIG_ENDIAN
}
