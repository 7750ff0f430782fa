package com.bravetor.soar.model.data;

import org.eclipse.jdt.annotation.Nullable;
import com.is2t.product.error.Location;

/**
 * A name for a block, or for <code>null</code>: an alias.
 */
public class SymbolDefinition implements SourceNode
{
  /** The place of the definition. */
  private final Location location;

  /** The name. */
  private final String name;

  /** Whether the name stays out of the exported tables. */
  private final boolean internal;

  /** The block named, or <code>null</code>. */
  @Nullable
  private DataBlock block;

  /** The id of the block named, until it is resolved, or <code>null</code>. */
  @Nullable
  private final String targetName;

  /**
   * Create a name for a block.
   *
   * @param location the place of the definition
   * @param name the name
   * @param block the block, or <code>null</code> for the <code>null</code> reference
   * @param internal whether the name stays out of the exported tables
   */
  public SymbolDefinition(Location location, String name, @Nullable DataBlock block, boolean internal)
  {
    this.location = location;
    this.name = name;
    this.block = block;
    // targetName stays null when the block is given, so getTargetName tells this kind of
    // definition from one made by id.
    this.targetName = null;
    this.internal = internal;
  }

  /**
   * Create a name for the block of another id, resolved later.
   *
   * @param location the place of the definition
   * @param name the name
   * @param targetName the id of the block
   * @param internal whether the name stays out of the exported tables
   */
  public SymbolDefinition(Location location, String name, String targetName, boolean internal)
  {
    this.location = location;
    this.name = name;
    // The block is left null until setBlock is called. Until then getBlock looks the same as for
    // an alias of null, and only getTargetName tells the two apart.
    this.targetName = targetName;
    this.internal = internal;
  }

  @Override
  public Location getLocation()
  {
    return location;
  }

  /**
   * @return the name
   */
  public String getName()
  {
    return name;
  }

  /**
   * @return whether the name stays out of the exported tables
   */
  public boolean isInternal()
  {
    return internal;
  }

  /**
   * @return the block named, or <code>null</code>
   */
  @Nullable
  public DataBlock getBlock()
  {
    return block;
  }

  /**
   * @param block the block named
   */
  public void setBlock(DataBlock block)
  {
    // The target name is final and is kept after the block is set, so getTargetName stays non-null
    // for a definition made by id.
    this.block = block;
  }

  /**
   * @return the id of the block named, or <code>null</code> when the block was given
   */
  @Nullable
  public String getTargetName()
  {
    return targetName;
  }
}
