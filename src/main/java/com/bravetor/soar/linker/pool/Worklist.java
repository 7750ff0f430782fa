package com.bravetor.soar.linker.pool;

import com.bravetor.soar.linker.LinkerBase;
import com.bravetor.soar.linker.writer.SharedObjectWriter;
import com.bravetor.soar.model.key.ArrayType;
import com.bravetor.soar.model.key.TypeKey;
import com.bravetor.soar.model.key.TypeRef;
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

  /**
   * Create a list.
   *
   * @param linker the linker
   * @param order the schedule counter
   */
  public Worklist(LinkerBase linker, WorkOrder order)
  {
    this.order = order;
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
   * Write the type descriptors: one word per scheduled type, relocated to its selector.
   *
   * @param writer the writer
   */
  public void writeAll(SharedObjectWriter writer)
  {
    writer.startSection(SharedObjectWriter.TYPES_SECTION, 4, writer.getTypesStart());
    for (TypeRef type : types)
    {
      writer.writeRaw(0, writer.getReference(type));
      writer.skip(4);
    }
    writer.writeLength(writer.getTypesEnd());
  }
}
