/*
 * Renders a method's intermediate code as indented text in one StringBuilder, using double
 * dispatch: each instruction or operand calls accept with this printer, and the matching visit
 * method appends its own text and recurses into its operands. visitCode writes the method name and
 * stores the code's variable table so temp and label operands can show their variable. It then
 * prints each statement in order. A statement prints as a bracketed id, then its body steps padded
 * to a ten-column margin, then its jump if it has one. The static print method is the usual entry
 * point, and toString returns everything appended so far.
 */
package com.bravetor.soar.loader.ir;

import org.eclipse.jdt.annotation.NonNullByDefault;

import com.bravetor.soar.util.ByteFormatter;
import com.bravetor.soar.loader.flow.Variable;
import com.bravetor.soar.loader.ir.instr.ArrayLength;
import com.bravetor.soar.loader.ir.instr.ArrayLoad;
import com.bravetor.soar.loader.ir.instr.ArrayStore;
import com.bravetor.soar.loader.ir.instr.Assign;
import com.bravetor.soar.loader.ir.instr.BinaryAssign;
import com.bravetor.soar.loader.ir.instr.Body;
import com.bravetor.soar.loader.ir.instr.Catch;
import com.bravetor.soar.loader.ir.instr.Cast;
import com.bravetor.soar.loader.ir.instr.Empty;
import com.bravetor.soar.loader.ir.instr.Expression;
import com.bravetor.soar.loader.ir.instr.FieldPut;
import com.bravetor.soar.loader.ir.instr.FieldStore;
import com.bravetor.soar.loader.ir.instr.GetArgs;
import com.bravetor.soar.loader.ir.instr.Goto;
import com.bravetor.soar.loader.ir.instr.Guard;
import com.bravetor.soar.loader.ir.instr.Compare;
import com.bravetor.soar.loader.ir.instr.InstanceOf;
import com.bravetor.soar.loader.ir.instr.Invoke;
import com.bravetor.soar.loader.ir.instr.Load;
import com.bravetor.soar.loader.ir.instr.LookupSwitch;
import com.bravetor.soar.loader.ir.instr.Monitor;
import com.bravetor.soar.loader.ir.instr.NewArray;
import com.bravetor.soar.loader.ir.instr.NewMultiArray;
import com.bravetor.soar.loader.ir.instr.StaticGet;
import com.bravetor.soar.loader.ir.instr.StaticPut;
import com.bravetor.soar.loader.ir.instr.Step;
import com.bravetor.soar.loader.ir.instr.TableSwitch;
import com.bravetor.soar.loader.ir.instr.Throw;
import com.bravetor.soar.loader.ir.operand.ClassConstant;
import com.bravetor.soar.loader.ir.operand.IntConstant;
import com.bravetor.soar.loader.ir.operand.Label;
import com.bravetor.soar.loader.ir.operand.Literal;
import com.bravetor.soar.loader.ir.operand.StringConstant;
import com.bravetor.soar.loader.ir.operand.TempRef;

@NonNullByDefault(value = false)
public class IrPrinter extends InstructionVisitor implements Visitor {
    /**
     * Ten spaces, the left margin for body steps; a block's label is padded out to this width, so
     * the label must be no longer than ten characters.
     */
    public static final String INDENT = "          ";
    /**
     * Length of the current block's bracketed label; visitBlock sets it and visitBody reads it to
     * pad the first step.
     */
    public int indentWidth;
    /**
     * Collects all output and is never cleared, so visiting several codes with one printer joins
     * their text.
     */
    public StringBuilder out;
    /* @Nullable */ public Variable [] variables;

    public IrPrinter() {
        out = new StringBuilder(1000);
    }

    @Override
    public String toString(){
        return out.toString();
    }
    @Override
    public void visitArrayLoad(ArrayLoad in) {
        in.dest.accept(this);
        out.append(" = ");
        in.array.accept(this);
        out.append('[');
        in.index.accept(this);
        out.append("];");
    }
    @Override
    public void visitArrayLength(ArrayLength in) {
        in.dest.accept(this);
        out.append(" = ");
        in.array.accept(this);
        out.append(".length;");
    }
    @Override
    public void visitMove(Assign in) {
        in.dest.accept(this);
        out.append(" = ");
        in.src.accept(this);
        out.append(';');
        // When the two operands differ in kind, a trailing note such as //destKind<-srcKind
        // records the conversion the move implies.
        if (in.dest.kind != in.src.kind)
            out.append("//" + in.dest.kind + "<-" + in.src.kind);
    }

    @Override
    public void visitArrayStore(ArrayStore in) {
        in.array.accept(this);
        out.append('[');
        in.index.accept(this);
        out.append(']');
        out.append(" = ");
        in.value.accept(this);
        out.append(';');
    }


    @Override
    public void visitBlock(Statement in) {
        // For id 7 the label is "[7]", so indentWidth becomes 3 and visitBody pads the first step
        // with 7 spaces to reach column 10; a repeat suffix is appended after the width is taken,
        // so it is not counted.
        String s = "[" + in.id + "]";
        indentWidth = s.length();
        out.append(s);
        if (in.repeat != 0) {
            out.append("*").append(in.repeat);
        }
        // The body ends with a newline, so the jump, which ends its own line, starts at column 0.
        in.body.accept(this);
        if (in.jump != null) {
            in.jump.accept(this);
        }
    }

    @Override
    public void visitGoto(Goto in) {
        // The newline ends the statement's last line, because a goto is printed as the jump after
        // the body.
        out.append("goto ").append(in.target().id).append(';');
        out.append('\n');
    }

    @Override
    public void visitCast(Cast in) {
        out.append("checkcast (").append(in.type).append(')');
        in.operand.accept(this);
        out.append(';');
    }

    @Override
    public void visitCompare(Compare in) {
        // Prints, for example, "if T1  <  T2 branch 5"; appendOperator supplies its own spaces, so
        // two spaces stand on each side of the operator.
        out.append("if ");
        in.left.accept(this);
        out.append(' ');
        appendOperator(in.op);
        out.append(' ');
        in.right.accept(this);

        out.append(" branch ").append(in.target().id);
        out.append('\n');
    }

    @Override
    public void visitIntConstant(IntConstant in) {
        out.append(in.value);
    }

    @Override
    public void visitFieldPut(FieldPut in) {
        in.dest.accept(this);
        out.append(" = ");
        in.object.accept(this);
        // Field names are held as bytes and are turned into text through ByteFormatter.
        byte[] str = in.field.getName();
        out.append('.').append(formatBytes(str)).append(';');
    }

    @Override
    public void visitStaticGet(StaticGet these) {
        these.dest.accept(this);
        out.append(" = ");
        out.append("getstatic");
        byte[] name = these.field.getName();

        out.append(' ').append(formatBytes(name)).append(';');
    }

    @Override
    public void visitInstanceOf(InstanceOf these) {
        these.dest.accept(this);
        out.append(" = ");
        these.object.accept(this);
        out.append(" instanceof ").append(these.type.toString());
    }

    @Override
    public void visitStringConstant(StringConstant in) {
        out.append('"').append(in.string).append('"');
    }

    @Override
    public void visitClassConstant(ClassConstant in) {
        out.append('"').append(in.key).append('"');
    }

    @Override
    public void visitInvoke(Invoke in) {
        // A call without a result gets no assignment prefix; the receiver and arguments then
        // follow owner.name, each preceded by one space.
        if (in.result != null) {
            in.result.accept(this);
            out.append(" = ");
        }

        byte[] name = in.method.getName();
        out.append(in.method.getOwner()).append('.').append(formatBytes(name));

        if (in.receiver != null) {
            out.append(' ');
            in.receiver.accept(this);
        }

        for (int i = 0; i < in.args.length; i++) {
            out.append(' ');
            in.args[i].accept(this);
        }

        // With call info, two extra lines starting with '*' give the info's count and the
        // expression in info.next, shown as owner.name for an invoke and as the word array
        // otherwise.
        CallInfo info = in.info;
        if (info != null) {
            out.append("\n*            Arg ");
            out.append(info.count);
            out.append("\n*            PreCall ");
            Expression exp = info.next;
            if (exp.isInvoke()) {
                Invoke pre = (Invoke) exp;
                name = pre.method.getName();
                out.append(pre.method.getOwner()).append('.').append(formatBytes(name));
            } else {
                out.append("array");
            }
        }
    }

    /**
     * Uses a fresh ByteFormatter on each call, so no formatter state carries from one name to the
     * next.
     */
    private String formatBytes(byte[] str) {
        return new ByteFormatter().format(str).toString();
    }

    @Override
    public void visitLabel(Label in) {
        // A label prints as L<number>_ followed by its name bytes, or "no name", when it has no
        // shared variable; by "no sharedVariable" when the shared variable has no owner; and by
        // its index otherwise.
        out.append('L').append(in.number).append('_');
        SharedVariable owner = in.sharedVariable;
        if (owner == null) {
            byte[] name = in.nameBytes();
            if (name == null) {
                out.append("no name");
            } else {
                out.append(formatBytes(name));
            }
        } else if (owner.owner == null) {
            out.append("no sharedVariable");
        } else {
            out.append(in.index());
        }

        // The table is present only after visitCode has set it; in.index() must then be a valid
        // index into it, and the Variable is shown through its toString.
        if (variables != null) {
            Variable v = variables[in.index()];
            out.append('(');
            out.append(v);
            out.append(')');
        }
    }

    @Override
    public void visitLookupSwitch(LookupSwitch in) {
        out.append("lookupswitch ");
        in.key.accept(this);
        out.append('\n');
    }
    @Override
    public void visitCode(Code in) {
        // Two blank lines separate methods when one printer prints several of them.
        out.append("\n\n").append(in.method.name).append(":\n");
        // Stored before any statement is visited so operands can look up their variable; it stays
        // in place afterwards.
        variables = in.variables;
        Statement [] statements = in.statements;
        for (int i = 0; i < statements.length; i++) {
            statements[i].accept(this);
        }
    }

    @Override
    public void visitMonitor(Monitor in) {
        if (in.enter) {
            out.append("synchronize enter(");
            in.object.accept(this);
            out.append(");");
        } else {
            out.append("synchronize exit(");
            in.object.accept(this);
            out.append(");");
        }
    }

    @Override
    public void visitNew(Empty in) {
        in.dest.accept(this);
        out.append(" = ").append("new ").append(in.className).append(';');
    }

    @Override
    public void visitNewArray(NewArray in) {
        in.dest.accept(this);
        out.append(" = ").append("newarray ");
        in.length.accept(this);
    }

    @Override
    public void visitNewMultiArray(NewMultiArray in) {
        in.dest.accept(this);
        out.append(" <- new multiarray");
        Literal[] dims = in.dims;
        for (int i = 0, l = dims.length; i < l; i++) {
            out.append('[');
            dims[i].accept(this);
            out.append(']');
        }
    }

    @Override
    public void visitBinaryAssign(BinaryAssign in) {
        in.dest.accept(this);
        out.append(" = ");

        Literal right = in.right;
        // A null right operand marks a unary form, so the operator comes before the single
        // operand; op 2 gives "T1 =  - T2;".
        if (right != null) {
            in.left.accept(this);
            appendOperator(in.op);
            right.accept(this);
        } else {
            appendOperator(in.op);
            in.left.accept(this);
        }

        out.append(';');

    }

    @Override
    public void visitFieldStore(FieldStore in) {
        in.object.accept(this);
        byte[] str = in.field.getName();
        out.append('.').append(formatBytes(str));
        out.append(" = ");
        in.value.accept(this);
        out.append(';');
    }

    @Override
    public void visitStaticPut(StaticPut in) {
        byte[] name = in.field.getName();
        out.append("putstatic ").append(new ByteFormatter().format(name)).append(" = ");
        in.value.accept(this);
    }

    @Override
    public void visitGuard(Guard in) {
        out.append("return ");
        if (in.value != null)
            in.value.accept(this);
    }


    @Override
    public void visitBody(Body in) {
        // Pads the first step out to the ten-column margin, using the width that the enclosing
        // visitBlock recorded.
        out.append(INDENT.substring(indentWidth, INDENT.length()));
        Step[] steps = in.steps;
        int last = in.last;
        // last is the index of the final step, so -1 means an empty body, which prints only the
        // padding and a newline.
        if (0 <= last)
            steps[0].accept(this);
        // Starts at 1 because step 0 is printed above; with last 2, steps 1 and 2 each go on a new
        // line indented by the full INDENT.
        for (int i = 0; ++i <= last; ) {
            out.append('\n').append(INDENT);
            steps[i].accept(this);
        }
        out.append('\n');
    }

    @Override
    public void visitTableSwitch(TableSwitch in) {
        out.append("table switch ");
        in.key.accept(this);
        out.append('\n');
    }

    @Override
    public void visitThrow(Throw in) {
        out.append("throw ");
        in.value.accept(this);
        out.append(';');
    }

    @Override
    public void visitTempRef(TempRef in) {
        out.append('T').append(in.index());

        // As with labels, the variable is appended only when visitCode has supplied a table.
        if (variables != null) {
            Variable v = variables[in.index()];
            out.append('(');
            out.append(v);
            out.append(')');
        }
    }

    @Override
    public void visitLoad(Load in) {
        out.append("load ");
        in.source.accept(this);
    }

    @Override
    public void visitGetArgs(GetArgs in) {
        out.append("get args");
        if (in.receiver != null) {
            in.receiver.accept(this);
        }

        for (int i = 0; i < in.args.length; i++) {
            in.args[i].accept(this);
        }
    }

    @Override
    public void visitCatch(Catch in) {
        out.append("catch ");
        in.dest.accept(this);
    }

    /**
     * Maps an operator code to its symbol with surrounding spaces; a code outside 1 to 20 yields
     * UNKNOWN OPERATOR instead of failing.
     */
    public void appendOperator(int op) {
        switch (op) {
            case 1:
                out.append(" + ");
                break;
            case 2:
                out.append(" - ");
                break;
            case 3:
                out.append(" * ");
                break;
            case 4:
                out.append(" / ");
                break;
            case 5:
                out.append(" % ");
                break;
            case 6:
                out.append(" << ");
                break;
            case 7:
                out.append(" >> ");
                break;
            case 8:
                out.append(" >>> ");
                break;
            case 9:
                out.append(" & ");
                break;
            case 10:
                out.append(" ^ ");
                break;
            case 11:
                out.append(" | ");
                break;
            case 12:
                out.append(" >=< ");
                break;
            case 13:
                out.append(" < ");
                break;
            case 14:
                out.append(" > ");
                break;
            case 15:
                out.append(" <= ");
                break;
            case 16:
                out.append(" >= ");
                break;
            case 17:
                out.append(" == ");
                break;
            case 18:
                out.append(" != ");
                break;
            case 19:
                out.append(" <=> ");
                break;
            case 20:
                out.append(" >=< ");
                break;
            default:
                out.append("UNKNOWN OPERATOR");
                break;
        }
    }

    /**
     * A fresh printer makes the result hold only this code's text.
     */
    public static String print(Code code) {
        IrPrinter printer = new IrPrinter();
        printer.visitCode(code);
        return printer.toString();
    }
}
