package com.bravetor.soar.linker.inlining;

import com.bravetor.soar.linker.LinkErrors;
import com.bravetor.soar.linker.LinkerBase;
import com.bravetor.soar.model.MethodDef;
import com.bravetor.soar.model.TypeDef;
import com.bravetor.soar.model.key.MethodKey;
import com.bravetor.soar.model.key.TypeKey;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Gives the entry methods: the static initializers of the selected types in initialization order (superclass first,
 * then the explicit dependencies), followed by the entry points. It selects each one.
 */
public class InlinerVisitor
{
  private final LinkerBase linker;
  private final HashSet<TypeDef> visited = new HashSet<>();
  private final ArrayList<MethodDef> entries = new ArrayList<>();

  /**
   * Create a visitor.
   *
   * @param linker the linker
   */
  public InlinerVisitor(LinkerBase linker)
  {
    this.linker = linker;
  }

  /**
   * Select the entry points, then collect the entry methods. A missing entry point is reported.
   *
   * @param entryPoints the entry points
   * @return the entry methods
   */
  public MethodDef[] collect(MethodKey[] entryPoints)
  {
    ArrayList<MethodDef> mains = new ArrayList<>();
    try
    {
      for (MethodKey key : entryPoints)
      {
        // A missing class is reported as such, before its method
        linker.getType(key.getOwner());
        MethodDef main = linker.getMethod(key);
        linker.selectMethod(main);
        mains.add(main);
      }
      boolean more = true;
      while (more)
      {
        more = false;
        for (TypeDef type : linker.getProgram().getTypes())
        {
          if (linker.isTypeSelected(type.getKey()) && !visited.contains(type))
          {
            visit(type);
            more = true;
          }
        }
      }
    }
    catch (LinkErrors e)
    {
      linker.getReports().report(e);
    }
    entries.addAll(mains);
    return entries.toArray(new MethodDef[entries.size()]);
  }

  private void visit(TypeDef type)
  {
    if (!visited.add(type))
    {
      return;
    }
    TypeKey superKey = type.getSuperKey();
    if (superKey != null)
    {
      visit(linker.getType(superKey));
    }
    Iterable<TypeKey> dependencies = linker.getProgram().getDependencyGraph().getDependencies().get(type.getKey());
    for (TypeKey dependency : dependencies == null ? new ArrayList<TypeKey>() : dependencies)
    {
      if (linker.isTypeSelected(dependency))
      {
        visit(linker.getType(dependency));
      }
    }
    MethodDef clinit = linker.getStaticInitializer(type);
    if (clinit != null)
    {
      linker.selectMethod(clinit);
      entries.add(clinit);
    }
  }
}
