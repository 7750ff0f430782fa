package com.bravetor.soar.loader.symbol;

import com.bravetor.soar.loader.LoadErrorFormatter;
import com.bravetor.soar.loader.LoaderContext;

import java.util.Collection;
import java.util.HashMap;

/**
 * The <code>SymbolTable</code> class provides storage for symbols of an application.
 *
 */
public class SymbolTable
{
  /** The current LoaderContext. */
  private final LoaderContext config;

  /** Symbols by name. */
  private final HashMap<String, Symbol> symbols;

  /**
   * Create a symbol table.
   *
   * @param config the current LoaderContext
   */
  public SymbolTable(LoaderContext config)
  {
    this.config = config;
    this.symbols = new HashMap<>();
  }

  /**
   * Define a native symbol.
   *
   * @param name the name of this symbol
   * @param className the class name of this symbol
   * @param address the address of this symbol
   */
  public void define(String name, String className, String address)
  {
    Symbol previous = symbols.get(name);
    if (previous != null)
    {
      config.getErrorHandler().warning(
          new LoadErrorFormatter().duplicateSymbol(name, previous.address, address));
    }
    else
    {
      symbols.put(name, new Symbol(name, className, address));
    }
  }

  /**
   * Look up a symbol by name.
   *
   * @param symbolName the symbol name
   * @return the corresponding native symbol
   */
  @SOAR2R.annotation.Marker
  public Symbol lookup(char[] symbolName)
  {
    return get(new String(symbolName));
  }

  /**
   * Look up a symbol by name.
   *
   * @param symbolName the symbol name
   * @return the corresponding native symbol
   */
  @SOAR2R.annotation.Marker
  public Symbol get(String symbolName)
  {
    return symbols.get(symbolName);
  }

  /**
   * Get the known symbols.
   *
   * @return the symbols
   */
  public Symbol[] values()
  {
    Collection values = symbols.values();
    return (Symbol[]) values.toArray(new Symbol[values.size()]);
  }
}
