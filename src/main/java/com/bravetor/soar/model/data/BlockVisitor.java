package com.bravetor.soar.model.data;

import org.eclipse.jdt.annotation.Nullable;
import com.bravetor.soar.linker.LinkerBase;
import com.bravetor.soar.model.FieldDef;
import com.bravetor.soar.model.key.TypeKey;

/**
 * A visitor of the immutables. By default it visits the fields of the objects, the elements of the arrays and the
 * references of both, and does nothing else.
 */
public abstract class BlockVisitor
{
  /**
   * Visit blocks, each one between {@link #enterBlock(DataBlock)} and {@link #exitBlock(DataBlock)}.
   *
   * @param blocks the blocks
   */
  public void visitAll(Iterable<DataBlock> blocks)
  {
    // Blocks are visited in the order of the iterable, and the enter and exit hooks bracket each
    // block's own visit, so a subclass can keep state per block.
    for (DataBlock block : blocks)
    {
      enterBlock(block);
      block.accept(this);
      exitBlock(block);
    }
  }

  /**
   * Called before a block of {@link #visitAll(Iterable)} is visited.
   *
   * @param block the block
   */
  protected void enterBlock(DataBlock block)
  {
  }

  /**
   * Called after a block of {@link #visitAll(Iterable)} is visited.
   *
   * @param block the block
   */
  protected void exitBlock(DataBlock block)
  {
  }

  /**
   * Visit an object: its fields.
   *
   * @param block the object
   */
  public void visitObject(ObjectBlock block)
  {
    // Fields are visited in their stored order, and each one picks visitLiteralField or
    // visitPointerField by its own kind.
    for (FieldValue field : block.getFields())
      field.accept(this);
  }

  /**
   * Visit an array: its elements.
   *
   * @param block the array
   */
  public void visitArray(ArrayBlock block)
  {
    for (ArrayElement element : block.getElements())
      element.accept(this);
  }

  /**
   * @param block a string
   */
  public void visitString(StringBlock block)
  {
  }

  /**
   * @param block a class object
   */
  public void visitExternal(ExternalBlock block)
  {
  }

  /**
   * @param field a field given by a literal
   */
  public void visitLiteralField(LiteralField field)
  {
  }

  /**
   * Visit a field given by a reference: its reference.
   *
   * @param field the field
   */
  public void visitPointerField(PointerField field)
  {
    // The default visitReference does nothing, so by default the visitor never follows a reference
    // into the block it names.
    visitReference(field.getReference());
  }

  /**
   * @param element an element given by a literal
   */
  public void visitLiteralElement(LiteralElement element)
  {
  }

  /**
   * Visit an element given by a reference: its reference.
   *
   * @param element the element
   */
  public void visitPointerElement(PointerElement element)
  {
    visitReference(element.getReference());
  }

  /**
   * @param reference a reference
   */
  public void visitReference(Reference reference)
  {
  }

  /**
   * Find the value of a field in an object: the value of the same name whose owner, if given, declares the field.
   *
   * @param linker the linker
   * @param object the object
   * @param field the field
   * @return the value, or null
   */
  @Nullable
  protected FieldValue findFieldValue(LinkerBase linker, ObjectBlock object, FieldDef field)
  {
    for (FieldValue value : object.getFields())
    {
      TypeKey owner = value.getOwner();
      // Names are interned, so comparing by identity is enough. A value with no owner matches a
      // field of that name in any class, and the first match wins.
      if (value.getName() == field.getKey().getName() && (owner == null || owner.equals(field.getKey().getOwner())))
      {
        return value;
      }
    }
    return null;
  }
}
