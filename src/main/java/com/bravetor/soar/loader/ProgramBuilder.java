package com.bravetor.soar.loader;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import SOAR2R.annotation.lang.Nullable;

import com.bravetor.soar.image.CodeInfo;
import com.bravetor.soar.loader.classfile.ClassFile;
import com.bravetor.soar.loader.classfile.MethodInfo;
import com.bravetor.soar.loader.ir.BytecodeTranslator;
import com.bravetor.soar.loader.ir.Code;
import com.bravetor.soar.loader.encoder.MethodEncoder;
import com.bravetor.soar.loader.output.GraphConsumer;
import com.bravetor.soar.loader.resolve.Resolver;
import com.bravetor.soar.model.key.MethodKey;
import com.is2t.product.error.ProductError;

/**
 * Builds the program of the inputs: it reads and parses the class files, and translates their methods.
 */
public class ProgramBuilder implements GraphConsumer
{
  /** The loader context, over the inputs. */
  private final LoaderContext context;

  /** The translator of the methods. */
  private final BytecodeTranslator translator;

  /** The encoder of the translated methods. */
  private final MethodEncoder encoder;

  /** The encoded methods, for the linker. */
  private final Map<MethodKey, CodeInfo> codes = new HashMap<>();

  /** The printer of each translated method, in J2 and J3; null otherwise. */
  @Nullable private Function<Code, String> printer;

  /**
   * @param context the loader context, over the inputs
   */
  public ProgramBuilder(LoaderContext context)
  {
    this.context = context;
    this.translator = new BytecodeTranslator(context);
    this.encoder = new MethodEncoder(context, new Resolver());
  }

  /**
   * @return the encoded methods
   */
  public Map<MethodKey, CodeInfo> getCodes()
  {
    return codes;
  }

  /**
   * Translate the methods of every class of the inputs, and print the IR of each on stdout (J2, J3). A class whose
   * parse or translation fails is reported.
   *
   * @param printer the text of the IR of a method
   */
  public void print(Function<Code, String> printer)
  {
    this.printer = printer;
    for (byte[] bytes : context.getResourceLoader().getClassFiles())
    {
      try
      {
        translate(ClassFile.parse(bytes, context), this);
      }
      catch (ProductError e)
      {
        context.getErrorHandler().report(e);
      }
    }
  }

  /**
   * Translate the methods of a class.
   *
   * @param classFile the class
   * @param consumer the receiver of each translated method
   */
  public void translate(ClassFile classFile, GraphConsumer consumer)
  {
    translator.translateMethods(classFile, consumer);
  }

  @Override
  public void accept(MethodInfo method, Code code)
  {
    if (printer != null)
    {
      System.out.print(printer.apply(code));
    }
    else
    {
      codes.put(method.ref(), encoder.encode(code, code.targets));
    }
  }
}
