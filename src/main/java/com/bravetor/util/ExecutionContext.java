package com.bravetor.util;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.util.HashMap;

/**
 * The runtime of a tool run: the intern tables and the UTF-8 encoder.
 */
public class ExecutionContext implements Interner
{
  /** The interned byte arrays. */
  private final HashMap<ByteBuffer, byte[]> bytes = new HashMap<>();

  /** The interned char arrays. */
  private final HashMap<CharBuffer, char[]> chars = new HashMap<>();

  /** The encoder, which interns through this context. */
  private final Utf8Encoder encoder = new Utf8Encoder(this);

  @Override
  public byte[] intern(byte[] value)
  {
    return bytes.computeIfAbsent(ByteBuffer.wrap(value), k -> value);
  }

  /**
   * Intern a char array.
   *
   * @param value the chars
   * @return the canonical array of the same content
   */
  public char[] intern(char[] value)
  {
    return chars.computeIfAbsent(CharBuffer.wrap(value), k -> value);
  }

  /**
   * @return the UTF-8 encoder
   */
  public Utf8Encoder getEncoder()
  {
    return encoder;
  }
}
