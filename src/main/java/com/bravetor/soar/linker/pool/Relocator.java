package com.bravetor.soar.linker.pool;

import com.bravetor.soar.image.Relocation;
import com.bravetor.soar.linker.LinkerBase;
import com.bravetor.soar.linker.ToSharedAdapter;
import com.bravetor.soar.linker.writer.SharedObjectWriter;
import com.bravetor.soar.model.ArrayInstruction;
import com.bravetor.soar.model.ClassFileReference;
import com.bravetor.soar.model.ClassIdReference;
import com.bravetor.soar.model.FieldDef;
import com.bravetor.soar.model.FieldInstruction;
import com.bravetor.soar.model.Instruction;
import com.bravetor.soar.model.InstructionVisitor;
import com.bravetor.soar.model.InvokeInstruction;
import com.bravetor.soar.model.LiteralInstruction;
import com.bravetor.soar.model.MethodDef;
import com.bravetor.soar.model.StaticInvokeInstruction;
import com.bravetor.soar.model.SymbolInstruction;
import com.bravetor.soar.model.TypeInstruction;
import com.bravetor.soar.model.key.FieldKey;
import com.bravetor.soar.model.key.MethodKey;
import com.bravetor.soar.pool.StringTable;
import com.bravetor.util.IndexedMap;
import com.is2t.asm.reloc.Symbol;

import java.util.Map;

/**
 * Relocates the code of the selected methods: each relocation of their code refers to a type selector, a field, a
 * method, a string or a native symbol.
 */
public class Relocator implements InstructionVisitor
{
  private final LinkerBase linker;
  private final StringTable strings;
  private IndexedMap<MethodDef, Instruction[]> relocations = new IndexedMap<>();
  private SharedObjectWriter writer;
  private Symbol target;
  private int addend;

  /**
   * Create a relocator.
   *
   * @param linker the linker
   * @param strings the string table
   */
  public Relocator(LinkerBase linker, StringTable strings)
  {
    this.linker = linker;
    this.strings = strings;
  }

  /**
   * Keep the relocations of the code of the methods.
   *
   * @param relocations the relocations of each method
   */
  public void collect(IndexedMap<MethodDef, Instruction[]> relocations)
  {
    this.relocations = relocations;
  }

  /**
   * Relocate the code of the selected methods.
   *
   * @param writer the writer
   * @param adapter the object header writer
   */
  public void apply(SharedObjectWriter writer, ToSharedAdapter adapter)
  {
    this.writer = writer;
    for (Map.Entry<MethodDef, Instruction[]> entry : relocations.entrySet())
    {
      MethodDef method = entry.getKey();
      if (!method.hasCode() || !linker.isMethodSelected(method))
      {
        continue;
      }
      for (Instruction instruction : entry.getValue())
      {
        target = null;
        addend = 0;
        instruction.accept(this);
        if (target != null && instruction instanceof Relocation)
        {
          writer.relocateCode(method, ((Relocation) instruction).position(), target, addend);
        }
      }
    }
  }

  @Override
  public void visitSymbol(SymbolInstruction instruction)
  {
    target = writer.getReference(instruction.symbol);
  }

  @Override
  public void visitLiteral(LiteralInstruction instruction)
  {
    target = writer.getStringsStart();
    addend = strings.getIndex((String) instruction.value);
  }

  @Override
  public void visitArray(ArrayInstruction instruction)
  {
    target = writer.getReference(instruction.getArrayType());
  }

  @Override
  public void visitFieldAccess(FieldInstruction instruction)
  {
    FieldKey key = instruction.getFieldKey();
    FieldDef field = linker.lookupField(linker.getType(key.getOwner()), key);
    target = writer.getFieldSymbol(field == null ? key : field.getKey());
  }

  @Override
  public void visitInvoke(InvokeInstruction instruction)
  {
    invoke(instruction.getMethodKey());
  }

  @Override
  public void visitStaticInvoke(StaticInvokeInstruction instruction)
  {
    invoke(instruction.getMethodKey());
  }

  private void invoke(MethodKey key)
  {
    MethodDef method = linker.lookupMethod(linker.getType(key.getOwner()), key);
    target = writer.getMethodSymbol(method == null ? key : method.getKey());
  }

  @Override
  public void visitType(TypeInstruction instruction)
  {
    target = writer.getReference(instruction.getType());
  }

  @Override
  public void visitClassFile(ClassFileReference instruction)
  {
    // The class file is not relocated
  }

  @Override
  public void visitClassId(ClassIdReference instruction)
  {
    // The class id is not relocated
  }
}
