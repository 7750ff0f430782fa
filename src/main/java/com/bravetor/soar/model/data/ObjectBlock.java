package com.bravetor.soar.model.data;

import com.bravetor.soar.model.key.TypeKey;
import com.is2t.product.error.Location;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * An immutable instance of a class, with the values of its fields.
 */
public class ObjectBlock extends DataBlock
{
  /** The class. */
  private final TypeKey type;

  /** The values of the fields. */
  private final ArrayList<FieldValue> fields;

  /**
   * Create an object.
   *
   * @param location the place of the definition
   * @param name the id
   * @param internal whether the name stays out of the exported tables
   * @param type the class
   * @param fields the values of the fields
   */
  public ObjectBlock(Location location, String name, boolean internal, TypeKey type, FieldValue[] fields)
  {
    super(location, name, internal);
    this.type = type;
    this.fields = new ArrayList<>(Arrays.asList(fields));
  }

  @Override
  public TypeKey getType()
  {
    return type;
  }

  /**
   * @return the values of the fields
   */
  public Iterable<FieldValue> getFields()
  {
    return fields;
  }

  /**
   * Add the value of a field.
   *
   * @param field the value
   */
  public void addField(FieldValue field)
  {
    fields.add(field);
  }

  @Override
  public void accept(BlockVisitor visitor)
  {
    visitor.visitObject(this);
  }
}
