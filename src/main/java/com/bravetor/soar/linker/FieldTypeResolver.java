package com.bravetor.soar.linker;

import org.eclipse.jdt.annotation.Nullable;
import com.bravetor.soar.loader.format.TypeCodes;
import com.bravetor.soar.model.key.FieldKey;
import com.bravetor.soar.model.key.TypeKey;
import com.bravetor.soar.model.key.TypeRef;
import com.bravetor.soar.support.DescriptorParser;

import java.util.Arrays;

/**
 * Gives the type of a field from its descriptor.
 */
public class FieldTypeResolver
{
  private final LinkerBase linker;

  /**
   * Create a resolver.
   *
   * @param linker the linker
   */
  public FieldTypeResolver(LinkerBase linker)
  {
    this.linker = linker;
  }

  /**
   * @param field a field
   * @return its class or array type, or null for a primitive
   */
  @Nullable
  public TypeRef resolve(FieldKey field)
  {
    byte[] descriptor = field.getDescriptor();
    // The descriptor must hold at least one byte. An array descriptor is parsed whole, with the
    // reference type code.
    if (descriptor[0] == '[')
    {
      return DescriptorParser.parse(descriptor, linker.getEncoder(), TypeCodes.REFERENCE);
    }
    if (descriptor[0] == 'L')
    {
      // The leading 'L' and the trailing ';' are dropped: "Ljava/lang/String;" gives the interned
      // name "java/lang/String".
      byte[] name = linker.getRuntime().intern(Arrays.copyOfRange(descriptor, 1, descriptor.length - 1));
      return new TypeKey(name, field.getOrigin());
    }
    // Any other first byte is a one-letter primitive descriptor.
    return null;
  }
}
