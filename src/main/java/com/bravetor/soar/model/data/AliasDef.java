package com.bravetor.soar.model.data;

import org.eclipse.jdt.annotation.Nullable;
import com.is2t.product.error.Location;

/**
 * An alias as the immutables loader defines it: a {@link SymbolDefinition}.
 */
public class AliasDef extends SymbolDefinition
{
  /**
   * Create an alias of a block, or of <code>null</code>.
   *
   * @param location the place of the definition
   * @param id the id
   * @param block the block, or <code>null</code>
   * @param isPrivate whether the id stays out of the exported tables
   */
  public AliasDef(Location location, String id, @Nullable DataBlock block, boolean isPrivate)
  {
    // The block is stored at once, so this alias needs no resolving; a null block makes it an
    // alias of the null reference.
    super(location, id, block, isPrivate);
  }

  /**
   * Create an alias of the immutable of another id.
   *
   * @param location the place of the definition
   * @param id the id
   * @param targetId the id of the immutable
   * @param isPrivate whether the id stays out of the exported tables
   */
  public AliasDef(Location location, String id, String targetId, boolean isPrivate)
  {
    // Only the target id is kept, and the block stays null until setBlock is called.
    super(location, id, targetId, isPrivate);
  }
}
