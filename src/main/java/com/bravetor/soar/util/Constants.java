package com.bravetor.soar.util;

import com.bravetor.util.Interner;

import java.nio.charset.StandardCharsets;

/**
 * The names that the loader compares by identity, interned once per run.
 */
public class Constants
{
  /** <code>java/lang/String</code>. */
  public final byte[] stringType;
  /** <code>java/lang/Class</code>. */
  public final byte[] classType;
  /** <code>()V</code>. */
  public final byte[] voidMethodDescriptor;
  /** <code>TYPE</code>, the class field of the primitive wrappers. */
  public final byte[] typeField;
  /** The primitive wrapper classes. */
  public final byte[] booleanClass, byteClass, charClass, shortClass, intClass, longClass, floatClass, doubleClass;
  /** The exception kinds of the exception ranges. */
  public final byte[] USE, DEF, CAST, STATIC, SYNC, SYNC_EXIT, ALLOC, ARRAY_SIZE, ARITH, THROW;
  /** The class and method of the intrinsic calls. */
  public final byte[] intrinsicClassName, intrinsicMethodName;
  /** The class and methods of the primitive reflection calls, and their descriptor. */
  public final byte[] reflectClassName, readPrimitiveName, writePrimitiveName, accessPrimitiveName, primitiveDescriptor;
  /** The type query method and its descriptor. */
  public final byte[] ofTypeName, typeDescriptor;

  /** The interner of the names. */
  private final Interner interner;

  /**
   * Create the names.
   *
   * @param interner the interner of the run
   */
  public Constants(Interner interner)
  {
    this.interner = interner;
    stringType = name("java/lang/String");
    classType = name("java/lang/Class");
    voidMethodDescriptor = name("()V");
    typeField = name("TYPE");
    booleanClass = name("java/lang/Boolean");
    byteClass = name("java/lang/Byte");
    charClass = name("java/lang/Character");
    shortClass = name("java/lang/Short");
    intClass = name("java/lang/Integer");
    longClass = name("java/lang/Long");
    floatClass = name("java/lang/Float");
    doubleClass = name("java/lang/Double");
    USE = name("java/lang/NullPointerException");
    DEF = name("java/lang/ArrayIndexOutOfBoundsException");
    CAST = name("java/lang/ClassCastException");
    STATIC = name("java/lang/ExceptionInInitializerError");
    SYNC = name("java/lang/IllegalMonitorStateException");
    SYNC_EXIT = SYNC;
    ALLOC = name("java/lang/OutOfMemoryError");
    ARRAY_SIZE = name("java/lang/NegativeArraySizeException");
    ARITH = name("java/lang/ArithmeticException");
    THROW = name("java/lang/Throwable");
    intrinsicClassName = name("ist/microjvm/Intrinsics");
    intrinsicMethodName = name("newInstance");
    reflectClassName = name("ist/microjvm/Reflect");
    readPrimitiveName = name("readPrimitive");
    writePrimitiveName = name("writePrimitive");
    accessPrimitiveName = name("accessPrimitive");
    primitiveDescriptor = name("(Ljava/lang/Object;I)J");
    ofTypeName = name("ofType");
    typeDescriptor = name("(Ljava/lang/Class;)Ljava/lang/Object;");
  }

  private byte[] name(String name)
  {
    return interner.intern(name.getBytes(StandardCharsets.UTF_8));
  }
}
