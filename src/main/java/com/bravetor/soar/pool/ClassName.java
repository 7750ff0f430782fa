package com.bravetor.soar.pool;

import org.eclipse.jdt.annotation.Nullable;

import java.nio.charset.StandardCharsets;

/**
 * The name of a class file of the classes section: its simple name and the name of its package.
 */
public class ClassName extends NameEntry
{
  /** The internal name of the class. */
  final byte[] path;

  /**
   * Create a name.
   *
   * @param bytes the encoded simple name
   * @param parent the name of the package, or null
   * @param path the internal name of the class
   */
  public ClassName(byte[] bytes, @Nullable NameEntry parent, byte[] path)
  {
    super(bytes, parent);
    this.path = path;
  }

  /**
   * @return the name of the symbol of the class entry
   */
  @Override
  public String toString()
  {
    // The symbol is built from the full internal name, not from bytes and parent as the inherited
    // toString would do.
    return "_soar_class_" + new String(path, StandardCharsets.UTF_8);
  }
}
