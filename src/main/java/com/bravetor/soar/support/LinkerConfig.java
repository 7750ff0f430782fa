package com.bravetor.soar.support;

import com.bravetor.util.ExecutionContext;
import com.bravetor.util.MemoryAreas;

import java.nio.charset.StandardCharsets;

/**
 * The configuration of the linker: its runtime and the names it knows, interned in the internal form.
 */
public class LinkerConfig
{
  /** The name of constructors. */
  public final byte[] constructorName;

  /** The name of static initializers. */
  public final byte[] staticInitializerName;

  /** The descriptor of a method without arguments or result. */
  public final byte[] voidDescriptor;

  /** The <code>Object</code> type. */
  public final byte[] objectTypeName;

  /** The root type. */
  public final byte[] rootTypeName;

  /** The type of persistent strings. */
  public final byte[] persistentTypeName;

  /** The type of class objects. */
  public final byte[] stubTypeName;

  /** The type of the uncaught-exception handler. */
  public final byte[] handlerTypeName;

  /** The name of the uncaught-exception handler. */
  public final byte[] handlerMethodName;

  /** The descriptor of the uncaught-exception handler. */
  public final byte[] handlerDescriptor;

  /** The runtime. */
  private final ExecutionContext runtime;

  /** The memory areas. */
  private final MemoryAreas memory;

  /**
   * @param runtime the runtime, which interns the names
   * @param memory the memory areas
   */
  public LinkerConfig(ExecutionContext runtime, MemoryAreas memory)
  {
    this.runtime = runtime;
    this.memory = memory;
    constructorName = intern("<init>");
    staticInitializerName = intern("<clinit>");
    voidDescriptor = intern("()V");
    objectTypeName = intern("java/lang/Object");
    rootTypeName = intern("java/lang/Object");
    persistentTypeName = intern("java/lang/String");
    stubTypeName = intern("java/lang/Class");
    handlerTypeName = intern("java/lang/Thread");
    handlerMethodName = intern("uncaughtException");
    handlerDescriptor = intern("(Ljava/lang/Throwable;)V");
  }

  private byte[] intern(String name)
  {
    return runtime.intern(name.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * @return the runtime
   */
  public ExecutionContext getRuntime()
  {
    return runtime;
  }

  /**
   * @return the memory areas
   */
  public MemoryAreas getMemory()
  {
    return memory;
  }
}
