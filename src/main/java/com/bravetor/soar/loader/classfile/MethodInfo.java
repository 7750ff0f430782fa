package com.bravetor.soar.loader.classfile;

import java.nio.charset.StandardCharsets;

import org.eclipse.jdt.annotation.Nullable;

import com.bravetor.soar.loader.TypeRegistry;
import com.bravetor.soar.loader.format.TypeCodes;
import com.bravetor.soar.loader.model.Operation;
import com.bravetor.soar.model.key.MethodKey;
import com.bravetor.soar.model.key.TypeKey;
import com.bravetor.soar.model.refs.ConstantPool;
import ist.microjvm.MachineSpec;

/**
 * A method of a class file, with its decoded code.
 */
public class MethodInfo extends Operation
{
  /** The simple name. */
  public String name;

  /** The types of the arguments; [0] is the receiver of an instance method. */
  public ArgType[] argumentTypes;

  /** The exception table, with the caught classes resolved. */
  public ExceptionHandler[] exceptionHandlers;

  /** The largest operand stack. */
  public int maxStack;

  /** The instruction that starts at each bytecode offset, else null; null without code. */
  @Nullable public Instruction[] instructions;

  /** The line numbers, sorted by offset, or null. */
  @Nullable public LineNumber[] lineNumbers;

  /** The attributes other than <code>Code</code>, or null. */
  @Nullable public Attribute[] attributes;

  private final MethodKey ref;

  private final Attributes.MethodAttributes attrs;

  private final ConstantPool constantPool;

  /**
   * @param ref the method
   * @param attrs the flags and attributes read from the class file
   * @param registry the registry that resolves the caught classes
   */
  public MethodInfo(MethodKey ref, Attributes.MethodAttributes attrs, TypeRegistry registry)
  {
    this.ref = ref;
    this.attrs = attrs;
    this.name = new String(ref.getName(), StandardCharsets.UTF_8);
    this.constantPool = new ConstantPool(ref.toString());
    // The last code is the return type and the rest are the argument types in order.
    byte[] types = ConstantReader.splitDescriptor(ref.getDescriptor());
    // isStatic reads attrs, so attrs must be set before this line. Instance methods get one more
    // argument, the receiver reference at [0].
    int first = isStatic() ? 0 : 1;
    argumentTypes = new ArgType[types.length - 1 + first];
    if (first == 1)
    {
      argumentTypes[0] = new ArgType(TypeCodes.REFERENCE);
    }
    for (int i = 0; i < types.length - 1; i++)
    {
      argumentTypes[i + first] = new ArgType(types[i]);
    }
    returnType = new ArgType(types[types.length - 1]);
    exceptionHandlers = attrs.handlers;
    for (ExceptionHandler h : exceptionHandlers)
    {
      if (h.catchName != null)
      {
        // The method's own pool is the origin, so these keys name the method as their cause.
        h.catchType = (TypeKey) registry.resolve(h.catchName, constantPool);
      }
    }
    maxStack = attrs.maxStack;
    lineNumbers = attrs.lineNumbers;
    attributes = attrs.attributes;
    byte[] code = attrs.code;
    if (code != null)
    {
      instructions = new Instruction[code.length];
      // The step reads the instruction just built at at, so only offsets where an instruction
      // starts are filled and the rest stay null.
      for (int at = 0; at < code.length; at += instructions[at].length())
      {
        instructions[at] = new Instruction(code, at);
      }
    }
  }

  /**
   * Call back the visitor with this method.
   *
   * @param v the visitor
   */
  public void accept(ClassFileVisitor v)
  {
    v.translateMethod(this);
  }

  /**
   * @return the method
   */
  public MethodKey ref()
  {
    return ref;
  }

  /**
   * @return the key registry of the method, the origin of the keys that its code makes
   */
  public ConstantPool constantPool()
  {
    return constantPool;
  }

  /**
   * @return the access flags
   */
  public int accessFlags()
  {
    return attrs.accessFlags;
  }

  /**
   * @return the bytecode, or null
   */
  @Nullable
  public byte[] code()
  {
    return attrs.code;
  }

  /**
   * @return the number of local variable slots
   */
  public int localsCount()
  {
    return attrs.maxLocals;
  }

  /**
   * @param local a local variable index
   * @param offset a bytecode offset
   * @return the name of the local at that offset in the local variable table, or null
   */
  @Nullable
  public byte[] localName(int local, int offset)
  {
    int[] locals = attrs.locals;
    for (int i = 0; i < locals.length; i += 3)
    {
      // The scope of an entry is [start, start + length), with the end excluded.
      if (locals[i + 2] == local && offset >= locals[i] && offset < locals[i] + locals[i + 1])
      {
        return attrs.localNames[i / 3];
      }
    }
    return null;
  }

  /**
   * @return whether the method is static
   */
  public boolean isStatic()
  {
    return (attrs.accessFlags & 0x0008) != 0;
  }

  /**
   * @return whether the method is synchronized
   */
  public boolean isSynchronized()
  {
    return (attrs.accessFlags & 0x0020) != 0;
  }

  /**
   * @return whether the method is native
   */
  public boolean isNative()
  {
    return (attrs.accessFlags & 0x0100) != 0;
  }

  /**
   * @return whether the method is abstract
   */
  public boolean isAbstract()
  {
    return (attrs.accessFlags & 0x0400) != 0;
  }

  /**
   * The JVM holds boolean, byte, char and short locals as ints.
   *
   * @return true: small argument types become int
   */
  public boolean widensSmallTypes()
  {
    return true;
  }

  /**
   * @param descriptor a method descriptor
   * @param widen whether boolean, byte, char and short arguments are passed as int
   * @param spec the target, which gives the slot sizes
   * @return the handling of each argument
   */
  public static Handler[] parseHandlers(byte[] descriptor, boolean widen, MachineSpec spec)
  {
    byte[] types = ConstantReader.splitDescriptor(descriptor);
    Handler[] handlers = new Handler[types.length - 1];
    for (int i = 0; i < handlers.length; i++)
    {
      // Codes 4, 5, 8 and 9 are boolean, char, byte and short in PRIMITIVES; with widen they
      // become 10, int. The slot size in bytes divided by 4 gives the words, so an 8-byte slot
      // gives 2.
      byte kind = widen && (types[i] == 4 || types[i] == 5 || types[i] == 8 || types[i] == 9) ? 10 : types[i];
      handlers[i] = new Handler(kind, spec.slotSize(kind) / 4);
    }
    return handlers;
  }

  /**
   * @param handlers the handling of the arguments
   * @return the words of the arguments that are not references
   */
  public static int countSlots(Handler[] handlers)
  {
    int count = 0;
    for (Handler h : handlers)
    {
      // References add no words here; countRefs counts them apart.
      count += h.kind == TypeCodes.REFERENCE ? 0 : h.count;
    }
    return count;
  }

  /**
   * @param handlers the handling of the arguments
   * @return the number of reference arguments
   */
  public static int countRefs(Handler[] handlers)
  {
    int count = 0;
    for (Handler h : handlers)
    {
      count += h.kind == TypeCodes.REFERENCE ? 1 : 0;
    }
    return count;
  }

  /**
   * @param descriptor a method descriptor
   * @param spec the target, which gives the slot sizes
   * @return the handling of the result; its count is 0 for void
   */
  public static Handler parseResult(byte[] descriptor, MachineSpec spec)
  {
    byte[] types = ConstantReader.splitDescriptor(descriptor);
    byte kind = types[types.length - 1];
    // Code 12 is void: it takes no words and slotSize is not asked for it.
    return new Handler(kind, kind == 12 ? 0 : spec.slotSize(kind) / 4);
  }

  /**
   * How a value is passed to a native: its type and its words.
   */
  public static class Handler
  {
    /** The type code. */
    public final byte kind;

    /** The number of 32-bit words. */
    public final int count;

    /**
     * @param kind the type code
     * @param count the number of 32-bit words
     */
    public Handler(byte kind, int count)
    {
      this.kind = kind;
      this.count = count;
    }
  }

  /**
   * The type of an argument or of the result.
   */
  public static class ArgType
  {
    /** The type code. */
    public byte type;

    /**
     * @param type the type code
     */
    public ArgType(byte type)
    {
      this.type = type;
    }
  }
}
