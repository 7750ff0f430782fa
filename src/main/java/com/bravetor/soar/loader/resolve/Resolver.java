package com.bravetor.soar.loader.resolve;

import com.bravetor.soar.model.key.MethodKey;

import java.nio.charset.StandardCharsets;

/**
 * Gives the symbol of the native that a native method is bound to.
 */
public class Resolver
{
  /**
   * @param method a native method
   * @return its JNI short name: <code>Java_</code>, the mangled class name, <code>_</code>, the mangled method name
   */
  public String resolve(MethodKey method)
  {
    StringBuilder symbol = new StringBuilder("Java_");
    mangle(symbol, method.getOwner().getName());
    symbol.append('_');
    mangle(symbol, method.getName());
    return symbol.toString();
  }

  private static void mangle(StringBuilder out, byte[] name)
  {
    for (char c : new String(name, StandardCharsets.UTF_8).toCharArray())
    {
      if (c == '/')
        out.append('_');
      else if (c == '_')
        out.append("_1");
      else if (c == ';')
        out.append("_2");
      else if (c == '[')
        out.append("_3");
      else if (c < 128 && Character.isLetterOrDigit(c))
        out.append(c);
      else
        out.append(String.format("_0%04x", (int) c));
    }
  }
}
