package com.bravetor.soar.model;

/**
 * Visits the instructions of the linker: what the code of a method refers to.
 */
public interface InstructionVisitor
{
  /** Visit a reference to a native symbol. */
  void visitSymbol(SymbolInstruction instruction);

  /** Visit a literal. */
  void visitLiteral(LiteralInstruction instruction);

  /** Visit a use of an array type. */
  void visitArray(ArrayInstruction instruction);

  /** Visit an access to a field. */
  void visitFieldAccess(FieldInstruction instruction);

  /** Visit a call. */
  void visitInvoke(InvokeInstruction instruction);

  /** Visit a use of a type. */
  void visitType(TypeInstruction instruction);

  /** Visit a call bound to a native. */
  void visitStaticInvoke(StaticInvokeInstruction instruction);

  /** Visit a reference to the class file. */
  void visitClassFile(ClassFileReference instruction);

  /** Visit a reference to a class identifier. */
  void visitClassId(ClassIdReference instruction);
}
