package com.bravetor.util;

/**
 * Gives one canonical array for each content.
 */
public interface Interner
{
  /**
   * Intern a byte array.
   *
   * @param bytes the bytes
   * @return the canonical array of the same content
   */
  byte[] intern(byte[] bytes);
}
