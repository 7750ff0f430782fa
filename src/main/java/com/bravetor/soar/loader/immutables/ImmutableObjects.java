package com.bravetor.soar.loader.immutables;

import com.bravetor.soar.model.data.AliasDef;
import com.bravetor.soar.model.data.DataBlock;
import com.bravetor.soar.model.data.SymbolDefinition;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * The immutables of all the documents: the blocks and the aliases, in the order of their definitions.
 */
public class ImmutableObjects
{
  /** The receiver of the warnings about the immutables. */
  private final Consumer<String> warningListener;

  /** The blocks. */
  private final List<DataBlock> blocks = new ArrayList<>();

  /** The aliases. */
  private final List<SymbolDefinition> symbols = new ArrayList<>();

  /**
   * @param warningListener the receiver of the warnings about the immutables
   */
  public ImmutableObjects(Consumer<String> warningListener)
  {
    this.warningListener = warningListener;
  }

  /**
   * @param block a block
   */
  public void addObject(DataBlock block)
  {
    blocks.add(block);
  }

  /**
   * @param alias an alias
   */
  public void addAlias(AliasDef alias)
  {
    symbols.add(alias);
  }

  /**
   * @return the blocks
   */
  public List<DataBlock> getBlocks()
  {
    return blocks;
  }

  /**
   * @return the aliases
   */
  public List<SymbolDefinition> getSymbols()
  {
    return symbols;
  }
}
