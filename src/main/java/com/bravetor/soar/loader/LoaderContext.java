package com.bravetor.soar.loader;

import com.bravetor.soar.Soar;
import com.bravetor.soar.loader.classfile.ClassFile;
import com.bravetor.soar.loader.classfile.MethodInfo;
import com.bravetor.soar.loader.ir.Code;
import com.bravetor.soar.loader.ir.Layout;
import com.bravetor.soar.loader.support.ResourceLoader;
import com.bravetor.soar.model.key.MethodKey;
import com.bravetor.soar.model.DependencyGraph;
import com.bravetor.soar.model.refs.ConstantPool;
import com.bravetor.soar.support.ByteStrings;
import com.bravetor.soar.util.Constants;
import com.bravetor.soar.util.NameEncoder;
import com.bravetor.util.ExecutionContext;
import com.bravetor.util.Utf8Encoder;
import com.is2t.product.error.ErrorCollector;

import ist.microjvm.MachineSpec;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The shared state of the loaders: the runtime, the reports, the names, the type registry and the clinit
 * dependencies.
 */
public class LoaderContext
{
  /** The SOAR instance: its reports and its log switch. */
  private final Soar soar;

  /** The runtime of the run. */
  private final ExecutionContext runtime;

  /** The interned names. */
  private final Constants constants;

  /** The type registry. */
  private final TypeRegistry typeRegistry;

  /** The Java names of the keys. */
  private final NameEncoder nameEncoder = new NameEncoder();

  /** The explicit clinit dependencies. */
  private final DependencyGraph dependencyGraph = new DependencyGraph();

  /** The reader of the inputs. */
  private final ResourceLoader resourceLoader;

  /** The target machine. */
  private final MachineSpec spec;

  /** The key registry of the encoded code. */
  private final ConstantPool constantPool = new ConstantPool("encoded code");

  /** The parsed methods. */
  private final Map<MethodKey, MethodInfo> parsedMethods = new HashMap<>();

  /**
   * Create a loader context over inputs.
   *
   * @param soar the SOAR instance: its reports and its log switch
   * @param runtime the runtime of the run
   * @param spec the target machine
   * @param resourceLoader the reader of the inputs
   */
  public LoaderContext(Soar soar, ExecutionContext runtime, MachineSpec spec, ResourceLoader resourceLoader)
  {
    this.soar = soar;
    this.resourceLoader = resourceLoader;
    this.runtime = runtime;
    this.spec = spec;
    this.constants = new Constants(runtime);
    this.typeRegistry = new TypeRegistry(runtime);
  }

  /**
   * @return the reporter of the errors
   */
  public ErrorCollector getErrorHandler()
  {
    return soar.getReports();
  }

  /**
   * @return the reader of the inputs
   */
  public ResourceLoader getResourceLoader()
  {
    return resourceLoader;
  }

  /**
   * @return the encoder of the runtime
   */
  public Utf8Encoder getUtf8Encoder()
  {
    return runtime.getEncoder();
  }

  /**
   * @return the class loader that holds the XML schemas
   */
  public ClassLoader getXmlContext()
  {
    // The schemas are looked up through the class loader of this class.
    return LoaderContext.class.getClassLoader();
  }

  /**
   * @return the explicit clinit dependencies
   */
  public DependencyGraph getDependencyGraph()
  {
    return dependencyGraph;
  }

  /**
   * @return the Java names of the keys
   */
  public NameEncoder getNameEncoder()
  {
    return nameEncoder;
  }

  /**
   * @return the type registry
   */
  public TypeRegistry typeRegistry()
  {
    return typeRegistry;
  }

  /**
   * @return the runtime, which interns the names and the string literals
   */
  public ExecutionContext stringTable()
  {
    return runtime;
  }

  /**
   * @return the interned names
   */
  public Constants constants()
  {
    return constants;
  }

  /**
   * @param name a name
   * @return its interned UTF-8 bytes
   */
  public byte[] encode(String name)
  {
    // Interning must return one array per name, because ProgramBuilder compares names with ==.
    return runtime.intern(ByteStrings.fromString(name));
  }

  /**
   * Print a log line when verbose.
   *
   * @param message the message
   */
  public void log(String message)
  {
    // The log line is written at level 1 only.
    if (soar.isLogEnabled(1, false))
      soar.log(1, "[SOAR-S] " + message);
  }

  /**
   * @return the target machine, which encodes the floating-point constants
   */
  public MachineSpec constantEncoder()
  {
    return spec;
  }

  /**
   * @return the type code of an array length: int
   */
  public byte arrayLengthType()
  {
    return 10;
  }

  /**
   * @return the value of the null reference
   */
  public long nullReference()
  {
    return 0;
  }

  /**
   * Whether a handler of a class may catch an exception of a kind. Only the kinds of {@link Constants} are told
   * apart; any other caught class may be a superclass of the kind.
   *
   * @param caught the name of the caught class
   * @param kind the name of the exception kind
   * @return false when the handler cannot catch the kind
   */
  public boolean matches(byte[] caught, byte[] kind)
  {
    // The same class, or the THROW kind, may always be caught.
    if (Arrays.equals(caught, kind) || Arrays.equals(kind, constants.THROW))
      return true;
    for (byte[] known : new byte[][] { constants.USE, constants.DEF, constants.CAST, constants.STATIC, constants.SYNC,
        constants.ALLOC, constants.ARRAY_SIZE, constants.ARITH })
    {
      // A caught class that is one of these kinds, and differs from the kind, cannot catch it. For
      // example, a handler of USE cannot catch DEF.
      if (Arrays.equals(caught, known))
        return false;
    }
    // Any other caught class may be a superclass of the kind, so the answer stays true.
    return true;
  }

  /**
   * Whether a call makes the labels that a handler reads live in place of its own operands: a call with no
   * argument and no result.
   *
   * @param method the called method
   * @return true for a <code>()V</code> method
   */
  public boolean check(MethodKey method)
  {
    // Descriptors are compared by content, not by identity.
    return Arrays.equals(method.getDescriptor(), constants.voidMethodDescriptor);
  }

  /**
   * Whether a move between two kinds changes the representation, so that the two temps are kept apart.
   *
   * @param to the kind of the destination
   * @param from the kind of the source
   * @return true when the size or the float-ness differs
   */
  public boolean isAssignable(byte to, byte from)
  {
    // Kinds 6 and 7 count as one group here. A move between 6 and 7 of equal size gives false,
    // while a move from 6 to a kind outside the group gives true.
    return Code.sizeOf(to) != Code.sizeOf(from) || (to == 6 || to == 7) != (from == 6 || from == 7);
  }

  /**
   * @return true: the target widens an int to a long itself
   */
  public boolean allowsWidening()
  {
    return true;
  }

  /**
   * @return the target, which gives the slot sizes
   */
  public MachineSpec options()
  {
    return spec;
  }

  /**
   * @return the key registry of the encoded code
   */
  public ConstantPool constantPool()
  {
    return constantPool;
  }

  /**
   * @return the methods of the parsed class files
   */
  public Map<MethodKey, MethodInfo> parsedMethods()
  {
    return parsedMethods;
  }

  /**
   * @param layout the writer of the frame layouts
   * @param code an allocated method
   * @return the meta of the method: the frame layout of its temps
   */
  public byte[] createMeta(Layout layout, Code code)
  {
    return layout.write(code);
  }

  /**
   * @param source the class of the method
   * @param method a method
   * @return whether the method needs a handler frame: it has exception handlers or is synchronized
   */
  public boolean hasFrames(ClassFile source, MethodInfo method)
  {
    return method.exceptionHandlers.length > 0 || method.isSynchronized();
  }

  /**
   * @param method a called method
   * @return whether it is a parsed native method, whose call is bound to its native
   */
  public boolean isNative(MethodKey method)
  {
    MethodInfo info = parsedMethods.get(method);
    // A method that was not parsed gives false.
    return info != null && info.isNative();
  }

  /**
   * @param method a called method
   * @return whether it is a parsed constructor whose code is only a return, which the target skips without linking
   */
  public boolean isDeferred(MethodKey method)
  {
    MethodInfo info = parsedMethods.get(method);
    byte[] code = info == null ? null : info.code();
    // The null checks come before info.name, so info is never read when it is null. A method
    // without code, such as an abstract or native one, gives false. The code must be the single
    // byte 0xB1 (the return opcode).
    return code != null && code.length == 1 && code[0] == (byte) 0xB1 && info.name.equals("<init>");
  }
}
