package com.bravetor.soar.image;

import com.bravetor.soar.loader.classfile.MethodInfo;
import com.bravetor.soar.model.key.MethodKey;
import com.bravetor.soar.model.refs.ConstantPool;

/**
 * An encoded method: its key, name, payload, class-file method and meta.
 */
public class CodeInfo
{
  /** The method. */
  public final MethodKey caller;

  /** The simple name. */
  public final String name;

  /** The encoded bytes and their relocations. */
  public final Payload payload;

  /** The method of the class file, or null. */
  public final MethodInfo info;

  /** The frame layout of the temps. */
  public final byte[] meta;

  /**
   * @param caller the method
   * @param name the simple name
   * @param payload the encoded bytes and their relocations
   * @param info the method of the class file, or null
   * @param meta the frame layout of the temps
   */
  public CodeInfo(MethodKey caller, String name, Payload payload, MethodInfo info, byte[] meta)
  {
    this.caller = caller;
    this.name = name;
    this.payload = payload;
    this.info = info;
    this.meta = meta;
  }

  /**
   * The encoded bytes of a method and their relocations.
   */
  public static class Payload
  {
    /** The key registry of the keys that the relocations refer to. */
    public final ConstantPool pool;

    /** The encoded bytes. */
    public final byte[] code;

    /** The relocations. */
    public final Relocation[] links;

    /**
     * @param pool the key registry of the keys that the relocations refer to
     * @param code the encoded bytes
     * @param links the relocations
     */
    public Payload(ConstantPool pool, byte[] code, Relocation[] links)
    {
      this.pool = pool;
      this.code = code;
      this.links = links;
    }
  }
}
