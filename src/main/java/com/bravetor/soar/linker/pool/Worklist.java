package com.bravetor.soar.linker.pool;

import com.bravetor.soar.linker.LinkerBase;
import com.bravetor.soar.linker.writer.SharedObjectWriter;
import com.bravetor.soar.model.key.ArrayType;
import com.bravetor.soar.model.key.TypeKey;
import com.bravetor.soar.model.key.TypeRef;
import com.bravetor.soar.pool.ClassSection;
import com.bravetor.soar.pool.ConstantPool;
import com.bravetor.soar.pool.DataSink;
import com.bravetor.soar.writer.InstructionWriter;
import com.bravetor.util.ItemList;

/**
 * The items to write: the described types and array types, in the order they were scheduled, and the string literals
 * of the code.
 */
public class Worklist
{
  /** The string literals of the selected code. */
  public final ItemList<Object> literals = new ItemList<>();

  private final ItemList<TypeRef> types = new ItemList<>();
  private final WorkOrder order;
  private final LinkerBase linker;

  /**
   * Create a list.
   *
   * @param linker the linker
   * @param order the schedule counter
   */
  public Worklist(LinkerBase linker, WorkOrder order)
  {
    this.order = order;
    this.linker = linker;
  }

  /**
   * Schedule a described type.
   *
   * @param type the type
   */
  public void scheduleType(TypeKey type)
  {
    schedule(type);
  }

  /**
   * Schedule a described array type.
   *
   * @param array the array type
   */
  public void scheduleArray(ArrayType array)
  {
    schedule(array);
  }

  private void schedule(TypeRef type)
  {
    if (types.add(type))
    {
      order.next();
    }
  }

  /**
   * Write the constant pool of the scheduled types (the types, names and data sections), then the classes section.
   *
   * @param writer the writer
   */
  public void writeAll(SharedObjectWriter writer)
  {
    ConstantPool pool = new ConstantPool(linker, new DataSink());
    for (TypeRef type : types)
    {
      pool.getOrAddTypeEntry(type);
    }
    ClassSection classes = new ClassSection(linker, pool);
    classes.addClasses(linker.getProgram().getClasses());
    pool.writeTo((InstructionWriter) writer);
    classes.writeClassSection((InstructionWriter) writer);
    classes.writeClasses(writer);
  }
}
