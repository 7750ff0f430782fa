package com.bravetor.soar.model.refs;

import com.bravetor.soar.model.key.Origin;
import com.bravetor.soar.support.NameProvider;

import java.util.HashMap;

/**
 * The key registry of a class or method: the cause of the keys it creates, which it interns.
 */
public class ConstantPool implements Origin
{
  /** The name of the class or method. */
  private final String name;

  /** The interned keys. */
  private final HashMap<Object, Object> keys = new HashMap<>();

  /**
   * Create a key registry.
   *
   * @param name the name of the class or method
   */
  public ConstantPool(String name)
  {
    this.name = name;
  }

  /**
   * Intern a key.
   *
   * @param <K> the key type
   * @param key a key created with this registry as its cause
   * @return the first equal key
   */
  @SuppressWarnings("unchecked")
  public <K> K intern(K key)
  {
    return (K) keys.computeIfAbsent(key, k -> key);
  }

  @Override
  public String describe(NameProvider namer)
  {
    return name;
  }
}
