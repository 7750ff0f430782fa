package com.bravetor.soar.loader;

import com.bravetor.soar.loader.format.TypeCodes;
import com.bravetor.soar.model.key.ArrayType;
import com.bravetor.soar.model.key.Origin;
import com.bravetor.soar.model.key.TypeKey;
import com.bravetor.soar.model.key.TypeRef;
import com.bravetor.soar.support.DescriptorParser;
import com.bravetor.util.ExecutionContext;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Maps type names to interned keys.
 */
public class TypeRegistry
{
  /** The Java names of the primitive types, by type code. */
  private static final List<String> PRIMITIVES = Arrays.asList(null, null, null, null, "boolean", "char", "float",
      "double", "byte", "short", "int", "long");

  /** The runtime that interns the names. */
  private final ExecutionContext runtime;

  /** The interned keys. */
  private final HashMap<TypeRef, TypeRef> keys = new HashMap<>();

  /**
   * Create a registry.
   *
   * @param runtime the runtime that interns the names
   */
  public TypeRegistry(ExecutionContext runtime)
  {
    this.runtime = runtime;
  }

  /**
   * Resolve a type name: a Java name (<code>a.b.C</code>, <code>int[]</code>, <code>a.B[][]</code>), an internal
   * name (<code>a/b/C</code>) or an array descriptor (<code>[I</code>).
   *
   * @param name the name
   * @param origin the cause, kept by a new key
   * @return the interned key
   */
  public TypeRef resolve(byte[] name, Origin origin)
  {
    TypeRef key;
    if (TypeCodes.isArrayDescriptor(name))
      key = DescriptorParser.parse(name, runtime.getEncoder(), TypeCodes.REFERENCE);
    else
    {
      // Dots become slashes so that a.b.C and a/b/C intern to the same key.
      String text = new String(name, StandardCharsets.UTF_8).replace('.', '/');
      int dimensions = 0;
      while (text.endsWith("[]"))
      {
        text = text.substring(0, text.length() - 2);
        dimensions++;
      }
      // PRIMITIVES is indexed by type code, so a match gives the code directly; its first entries
      // are null and never match, and class names give -1. A bare "int" without brackets still
      // becomes a TypeKey named int.
      int code = PRIMITIVES.indexOf(text);
      if (dimensions > 0 && code > 0)
        key = new ArrayType((byte) code, dimensions, origin);
      else
      {
        key = new TypeKey(runtime.intern(text.getBytes(StandardCharsets.UTF_8)), origin);
        if (dimensions > 0)
          key = new ArrayType((TypeKey) intern(key), dimensions, origin);
      }
    }
    return intern(key);
  }

  private TypeRef intern(TypeRef key)
  {
    // The first key that is equal wins, and its origin is kept; a later equal key is dropped.
    return keys.computeIfAbsent(key, k -> key);
  }
}
