package com.bravetor.soar.linker.resolve;

import com.bravetor.soar.linker.LinkerBase;
import com.bravetor.soar.linker.ToSharedAdapter;
import com.bravetor.soar.linker.writer.ElfWriter;
import com.bravetor.soar.model.MethodDef;
import com.bravetor.soar.model.TypeDef;
import com.bravetor.soar.model.selection.SelectorResult;
import com.bravetor.soar.pool.StringTable;
import com.bravetor.util.GrowableList;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;

/**
 * Numbers the selectors (one per name and descriptor of the selected virtual methods) and makes the selector table of
 * each selected class: the implementation of each selector.
 */
public class Resolver
{
  private final LinkerBase linker;
  /**
   * Insertion order sets the selector numbers: the slot of a selector in each table is its
   * position in this map.
   */
  private final LinkedHashMap<String, MethodDef> selectors = new LinkedHashMap<>();
  private final GrowableList<SelectorResult> results = new GrowableList<>();

  /**
   * Create a resolver.
   *
   * @param linker the linker
   * @param strings the string table
   */
  public Resolver(LinkerBase linker, StringTable strings)
  {
    this.linker = linker;
  }

  /**
   * Number the selectors of the methods selected so far.
   */
  public void numberSelectors()
  {
    for (TypeDef type : linker.getProgram().getTypes())
    {
      if (linker.isTypeSelected(type.getKey()))
      {
        for (MethodDef method : type.getMethods())
        {
          if (linker.isMethodSelected(method) && linker.isOverridable(method))
          {
            // The key is the name followed by the descriptor, so run and ()V give "run()V".
            // putIfAbsent keeps the first method, so a selector that is already numbered keeps its
            // number.
            selectors.putIfAbsent(new String(method.getKey().getName(), StandardCharsets.UTF_8)
                + new String(method.getKey().getDescriptor(), StandardCharsets.UTF_8), method);
          }
        }
      }
    }
  }

  /**
   * Number the selectors of the methods selected since, then make the table of each selected class.
   */
  public void resolve()
  {
    // Numbering again adds the methods selected since the last call after the existing selectors,
    // without moving them.
    numberSelectors();
    for (TypeDef type : linker.getProgram().getTypes())
    {
      if (linker.isTypeSelected(type.getKey()) && type.isClass())
      {
        // Every table holds one slot per selector numbered so far.
        MethodDef[] table = new MethodDef[selectors.size()];
        int i = 0;
        for (MethodDef selector : selectors.values())
        {
          MethodDef method = linker.lookupMethod(type, selector.getKey());
          // A slot is null when the lookup finds nothing, or finds a method that is abstract or
          // not selected.
          table[i++] = method != null && !method.isAbstract() && linker.isMethodSelected(method) ? method : null;
        }
        results.add(new SelectorResult(type, table));
      }
    }
  }

  /**
   * Write the tables: at the selector of each class, one word per selector, relocated to the implementation.
   *
   * @param writer the writer
   * @param adapter the object header writer
   */
  public void write(ElfWriter writer, ToSharedAdapter adapter)
  {
    for (SelectorResult result : results)
    {
      // Each table starts at the selector symbol of its class and is aligned on 4 bytes.
      writer.startSection(ElfWriter.SELECTORS, 4, linker.getSelector(result.getType()).getSymbol());
      for (MethodDef method : result.getMethods())
      {
        if (method != null)
        {
          writer.writeRaw(0, writer.getMethodSymbol(method.getKey()));
        }
        // Every slot advances by 4 bytes, whether it is filled or not, so selector n lies at
        // offset 4n. For example, selector 3 lies at offset 12.
        writer.skip(4);
      }
      writer.endBlock();
    }
  }

  /**
   * @return the table of each selected class
   */
  public GrowableList<SelectorResult> getSelectors()
  {
    return results;
  }

  /**
   * @return the number of selectors
   */
  public int getSelectorCount()
  {
    return selectors.size();
  }
}
