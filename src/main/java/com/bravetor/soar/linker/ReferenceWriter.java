package com.bravetor.soar.linker;

import com.bravetor.soar.codegen.BlockHeader;
import com.bravetor.soar.linker.image.data.BufferView;
import com.bravetor.soar.linker.image.data.Utf8Ref;

/**
 * Writes the headers of the objects at the position of the writer.
 */
public interface ReferenceWriter
{
  /**
   * Write the header of an array.
   *
   * @param view the array
   * @param offset the offset from the position
   * @param count the number of elements
   * @return the size of the header
   */
  int write(BufferView view, int offset, int count);

  /**
   * Write the header of a string object.
   *
   * @param string the string
   * @param offset the offset from the position
   */
  void writeString(Utf8Ref string, int offset);

  /**
   * Write the header of an immutable array.
   *
   * @param header the selector of the array type
   * @param offset the offset from the position
   * @param length the number of elements
   * @return the offset after the header
   */
  int writeHeader(BlockHeader header, int offset, int length);

  /**
   * Write the header of an immutable object.
   *
   * @param header the selector of the type
   * @param offset the offset from the position
   * @return the offset after the header
   */
  int writeHeader(BlockHeader header, int offset);
}
