package com.bravetor.soar.support;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.bravetor.soar.loader.format.TypeCodes;
import com.bravetor.soar.model.key.ArrayType;
import com.bravetor.util.ExecutionContext;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class DescriptorParserTest
{
  private final ExecutionContext runtime = new ExecutionContext();
  /**
   * JUnit makes a new instance for each test, so the events start empty every time. A method
   * descriptor adds parentheses around its parameters.
   */
  private final StringBuilder events = new StringBuilder();
  private final DescriptorParser<byte[]> parser = new DescriptorParser<byte[]>(runtime)
  {
    @Override
    protected void onClass(byte[] name)
    {
      events.append("class ").append(new String(name, StandardCharsets.UTF_8)).append(';');
    }

    @Override
    protected void onClassArray(int dimensions, byte[] name)
    {
      events.append("array ").append(dimensions).append(' ').append(new String(name, StandardCharsets.UTF_8)).append(';');
    }

    @Override
    protected void onPrimitive(int code)
    {
      events.append("prim ").append(code).append(';');
    }

    @Override
    protected void onPrimitiveArray(int dimensions, int code)
    {
      events.append("array ").append(dimensions).append(' ').append(code).append(';');
    }

    @Override
    protected void onStart()
    {
      events.append('(');
    }

    @Override
    protected void onEnd()
    {
      events.append(')');
    }
  };

  private static byte[] bytes(String s)
  {
    return s.getBytes(StandardCharsets.UTF_8);
  }

  @Test
  void parsesAClassArray()
  {
    ArrayType type = DescriptorParser.parse(bytes("[[Ljava/lang/String;"), runtime.getEncoder(), TypeCodes.REFERENCE);
    assertEquals(2, type.getDimensions());
    // The element name must be the very instance that the same runtime interns, since assertSame
    // compares identity.
    assertSame(runtime.intern(bytes("java/lang/String")), type.getElementType().getName());
    parser.parseFieldDescriptor(bytes("[La/B;"));
    // The name is given without the L and the semicolon; the trailing ';' comes from the event
    // format.
    assertEquals("array 1 a/B;", events.toString());
  }

  @Test
  void parsesAPrimitiveArray()
  {
    ArrayType type = DescriptorParser.parse(bytes("[J"), runtime.getEncoder(), TypeCodes.REFERENCE);
    // For a primitive array, the primitive type and the element kind are the same code: 11 for J.
    assertEquals(11, type.getPrimitiveType());
    assertEquals(11, type.getElementKind());
    parser.parseFieldDescriptor(bytes("[[I"));
    assertEquals("array 2 10;", events.toString());
  }

  @Test
  void parsesAMethodDescriptor()
  {
    parser.parseMethodDescriptor(bytes("(I[JLa/B;)V"));
    // The return type is reported after onEnd, and V gives 12.
    assertEquals("(prim 10;array 1 11;class a/B;)prim 12;", events.toString());
  }

  @Test
  void givesTheTypeCodeOfEachLetter()
  {
    String letters = "ZCFDBSIJLV[";
    // L and [ both give 3, the reference code. Each letter is read at index i of the whole string.
    int[] codes = { 4, 5, 6, 7, 8, 9, 10, 11, 3, 12, 3 };
    for (int i = 0; i < codes.length; i++)
      assertEquals(codes[i], TypeCodes.of(bytes(letters), i), letters.substring(i, i + 1));
  }
}
