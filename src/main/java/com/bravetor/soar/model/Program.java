package com.bravetor.soar.model;

import com.bravetor.soar.model.data.DataBlock;
import com.bravetor.soar.model.data.SymbolDefinition;
import com.bravetor.soar.model.key.MethodKey;
import com.bravetor.util.IndexedMap;

import java.util.List;

/**
 * The loaded program that the linker links: its types, entry points, code relocations, natives and immutables.
 */
public class Program
{
  /** The types. */
  private final TypeDef[] types;

  /** The virtual methods, which get selectors. */
  private final MethodDef[] selectorMethods;

  /** The entry points. */
  private final MethodKey[] entryPoints;

  /** The relocations of the code of each method. */
  private final IndexedMap<MethodDef, Instruction[]> relocations;

  /** The native methods. */
  private final MemberRef[] references;

  /** The immutable objects. */
  private final List<DataBlock> blocks;

  /** The names given to the immutable objects. */
  private final List<SymbolDefinition> symbols;

  /** The class files. */
  private final ClassDefinition[] classes;

  /** The names of the native symbols. */
  private final String[] nativeSymbols;

  /** The explicit initialization dependencies. */
  private final DependencyGraph dependencyGraph;

  /**
   * Create a program.
   *
   * @param types the types
   * @param selectorMethods the virtual methods
   * @param entryPoints the entry points
   * @param relocations the relocations of the code of each method
   * @param references the native methods
   * @param blocks the immutable objects
   * @param symbols the names given to the immutable objects
   * @param classes the class files
   * @param nativeSymbols the names of the native symbols
   * @param dependencyGraph the explicit initialization dependencies
   */
  public Program(TypeDef[] types, MethodDef[] selectorMethods, MethodKey[] entryPoints, IndexedMap<MethodDef, Instruction[]> relocations, MemberRef[] references,
      List<DataBlock> blocks, List<SymbolDefinition> symbols, ClassDefinition[] classes, String[] nativeSymbols, DependencyGraph dependencyGraph)
  {
    this.types = types;
    this.selectorMethods = selectorMethods;
    this.entryPoints = entryPoints;
    this.relocations = relocations;
    this.references = references;
    this.blocks = blocks;
    this.symbols = symbols;
    this.classes = classes;
    this.nativeSymbols = nativeSymbols;
    this.dependencyGraph = dependencyGraph;
  }

  /**
   * @return the types
   */
  public TypeDef[] getTypes()
  {
    return types;
  }

  /**
   * @return the types that get selector tables: all of them
   */
  public TypeDef[] getSelectorTypes()
  {
    return types;
  }

  /**
   * @return the virtual methods
   */
  public MethodDef[] getSelectorMethods()
  {
    return selectorMethods;
  }

  /**
   * @return the entry points
   */
  public MethodKey[] getEntryPoints()
  {
    return entryPoints;
  }

  /**
   * @return the relocations of the code of each method
   */
  public IndexedMap<MethodDef, Instruction[]> getRelocations()
  {
    return relocations;
  }

  /**
   * @return the native methods
   */
  public MemberRef[] getReferences()
  {
    return references;
  }

  /**
   * @return the immutable objects
   */
  public List<DataBlock> getBlocks()
  {
    return blocks;
  }

  /**
   * @return the names given to the immutable objects
   */
  public List<SymbolDefinition> getSymbols()
  {
    return symbols;
  }

  /**
   * @return the class files
   */
  public ClassDefinition[] getClasses()
  {
    return classes;
  }

  /**
   * @return the names of the native symbols
   */
  public String[] getNativeSymbols()
  {
    return nativeSymbols;
  }

  /**
   * @return the explicit initialization dependencies
   */
  public DependencyGraph getDependencyGraph()
  {
    return dependencyGraph;
  }
}
