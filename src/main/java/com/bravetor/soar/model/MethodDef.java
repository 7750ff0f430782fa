package com.bravetor.soar.model;

import org.eclipse.jdt.annotation.Nullable;
import com.bravetor.soar.model.key.MethodKey;

/**
 * A method of the program, with its encoded code and the instructions the linker follows.
 */
public class MethodDef implements MemberDef
{
  /** The access flags of the class file. */
  private static final int ACC_PUBLIC = 1, ACC_PRIVATE = 2, ACC_PROTECTED = 4, ACC_STATIC = 8, ACC_ABSTRACT = 0x400;

  /** The key. */
  private final MethodKey key;

  /** The access flags. */
  private final int flags;

  /** The encoded code, or <code>null</code> if the method has none. */
  @Nullable
  private final byte[] code;

  /** The references of the code. */
  private final Instruction[] instructions;

  /** What running the method amounts to. */
  private final SuperLookup superLookup;

  /** Whether the method is kept whatever the selection. */
  private final boolean kept;

  /**
   * Create a method without code.
   *
   * @param key the key
   * @param flags the access flags
   */
  public MethodDef(MethodKey key, int flags)
  {
    // A method without code has no references, runs its own code and is not kept.
    this(key, flags, null, new Instruction[0], SuperLookup.NONE, false);
  }

  /**
   * Create a method.
   *
   * @param key the key
   * @param flags the access flags
   * @param code the encoded code, or <code>null</code>
   * @param instructions the references of the code
   * @param superLookup what running the method amounts to
   * @param kept whether the method is kept
   */
  public MethodDef(MethodKey key, int flags, @Nullable byte[] code, Instruction[] instructions, SuperLookup superLookup, boolean kept)
  {
    this.key = key;
    this.flags = flags;
    // The array is stored and later returned as is, not copied, so a change made by a caller is
    // seen here.
    this.code = code;
    this.instructions = instructions;
    this.superLookup = superLookup;
    this.kept = kept;
  }

  /**
   * @return the key
   */
  public MethodKey getKey()
  {
    return key;
  }

  /**
   * @return the access flags
   */
  public int getFlags()
  {
    return flags;
  }

  /**
   * @return whether the method is kept
   */
  public boolean isKept()
  {
    return kept;
  }

  /**
   * @return whether the method has code
   */
  public boolean hasCode()
  {
    return code != null;
  }

  /**
   * @return the encoded code, or <code>null</code>
   */
  @Nullable
  public byte[] getCode()
  {
    return code;
  }

  /**
   * @return the references of the code
   */
  public Instruction[] getInstructions()
  {
    return instructions;
  }

  /**
   * @return what running the method amounts to
   */
  public SuperLookup getSuperLookup()
  {
    return superLookup;
  }

  /**
   * @return whether the method is static
   */
  public boolean isStatic()
  {
    // Flags 0x9 (public and static) give true.
    return (flags & ACC_STATIC) != 0;
  }

  /**
   * @return whether the method is private
   */
  public boolean isPrivate()
  {
    return (flags & ACC_PRIVATE) != 0;
  }

  /**
   * @return whether the method is neither public, protected nor private
   */
  public boolean isPackagePrivate()
  {
    // True when none of the three access bits is set: flags 0x8 (static only) give true, 0x9 give
    // false.
    return (flags & (ACC_PUBLIC | ACC_PRIVATE | ACC_PROTECTED)) == 0;
  }

  /**
   * @return whether the method is abstract
   */
  public boolean isAbstract()
  {
    // Tests bit 0x400: flags 0x401 give true.
    return (flags & ACC_ABSTRACT) != 0;
  }

  /**
   * What running a method amounts to. The order of the kinds is part of the image format.
   */
  public abstract static class SuperLookup
  {
    /** The kinds. */
    public enum Kind
    {
      /** The method runs its own code. */
      NONE,
      /** The method does nothing. */
      EMPTY,
      /** The method only calls another method, without arguments. */
      DIRECT_SUBCALL_NO_ARGS
    }

    /** A method that runs its own code. */
    public static final SuperLookup NONE = new SuperLookup(Kind.NONE)
    {
    };

    /** A method that does nothing. */
    public static final SuperLookup EMPTY = new SuperLookup(Kind.EMPTY)
    {
    };

    /** The kind. */
    private final Kind kind;

    /**
     * @param kind the kind
     */
    protected SuperLookup(Kind kind)
    {
      // The class is abstract, so NONE and EMPTY are empty anonymous subclasses that only fix the
      // kind.
      this.kind = kind;
    }

    /**
     * @return the kind
     */
    public Kind getKind()
    {
      return kind;
    }
  }

  /**
   * A method that only calls another method, without arguments.
   */
  public static class DirectSubcall extends SuperLookup
  {
    /** The called method. */
    private final MethodKey target;

    /** The invoke kind, 1 to 4. */
    private final int callType;

    /**
     * @param target the called method
     * @param callType the invoke kind, 1 to 4
     */
    public DirectSubcall(MethodKey target, int callType)
    {
      // The kind is always DIRECT_SUBCALL_NO_ARGS; only the target and the call type vary.
      super(Kind.DIRECT_SUBCALL_NO_ARGS);
      this.target = target;
      this.callType = callType;
    }

    /**
     * @return the called method
     */
    public MethodKey getTarget()
    {
      return target;
    }

    /**
     * @return the invoke kind, 1 to 4
     */
    public int getCallType()
    {
      return callType;
    }
  }
}
