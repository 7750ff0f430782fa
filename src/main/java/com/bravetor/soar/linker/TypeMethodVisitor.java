package com.bravetor.soar.linker;

import org.eclipse.jdt.annotation.Nullable;
import com.bravetor.soar.model.MethodDef;
import com.bravetor.soar.model.TypeDef;

import java.util.ArrayList;

/**
 * Visits the selected methods of a type that have code.
 */
public abstract class TypeMethodVisitor
{
  private final LinkerBase linker;

  /**
   * Create a visitor.
   *
   * @param linker the linker
   */
  public TypeMethodVisitor(LinkerBase linker)
  {
    this.linker = linker;
  }

  /**
   * Called before the methods of a type.
   *
   * @param type the type
   * @param first the first method, or null if none
   */
  protected void beginMethods(TypeDef type, @Nullable MethodDef first)
  {
  }

  /**
   * Called after the methods of a type.
   *
   * @param last the last method, or null if none
   */
  protected void endMethods(@Nullable MethodDef last)
  {
  }

  /**
   * Visit a selected method that has code.
   *
   * @param method the method
   */
  public abstract void visitMethod(MethodDef method);

  /**
   * Visit the index entry of a method.
   *
   * @param method the method
   */
  protected void visitMethodEntry(MethodDef method)
  {
  }

  /**
   * Visit the selected methods of a type that have code, instance methods first.
   *
   * @param type the type
   */
  protected void visitType(TypeDef type)
  {
    ArrayList<MethodDef> methods = new ArrayList<>();
    // Instance methods are gathered before static methods, so the visiting order follows that
    // grouping.
    for (MethodDef[] group : new MethodDef[][] { type.getMethods(), type.getStaticMethods() })
    {
      for (MethodDef method : group)
      {
        if (method.hasCode() && linker.isMethodSelected(method))
        {
          methods.add(method);
        }
      }
    }
    // beginMethods and endMethods are still called when a type has no selected method with code,
    // and then both get null.
    MethodDef first = methods.isEmpty() ? null : methods.get(0);
    beginMethods(type, first);
    for (MethodDef method : methods)
    {
      visitMethod(method);
    }
    // The last method is the last one visited, so it is a static method whenever the type has one.
    endMethods(methods.isEmpty() ? null : methods.get(methods.size() - 1));
  }
}
