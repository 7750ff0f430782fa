package com.bravetor.soar.model;

import com.bravetor.soar.model.key.TypeKey;
import com.bravetor.util.ByteKeyMap;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * The explicit class initialization dependencies: for each type, the types whose initializer must run first.
 */
public class DependencyGraph
{
  /** The dependencies of each type. */
  private final ByteKeyMap<TypeKey, ArrayList<TypeKey>> dependencies = new ByteKeyMap<>();

  /**
   * @return the dependencies of each type
   */
  public ByteKeyMap<TypeKey, ArrayList<TypeKey>> getDependencies()
  {
    return dependencies;
  }

  /**
   * @param from a type
   * @param to another type
   * @return whether a path of dependencies leads from the first type to the second (a type leads to itself)
   */
  public boolean dependsOn(TypeKey from, TypeKey to)
  {
    ArrayList<TypeKey> pending = new ArrayList<>();
    HashSet<TypeKey> seen = new HashSet<>();
    pending.add(from);
    while (!pending.isEmpty())
    {
      TypeKey type = pending.remove(pending.size() - 1);
      if (type.equals(to))
        return true;
      ArrayList<TypeKey> next = dependencies.get(type);
      if (seen.add(type) && next != null)
        pending.addAll(next);
    }
    return false;
  }
}
