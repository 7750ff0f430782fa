/*
 * Walks a method's marked statements and records on each one the kinds of effect its instructions
 * have, such as uses, definitions, allocation, static access, synchronization or throwing.
 * visitBlock stores the statement being visited in current. Each effect-bearing visit method then
 * passes itself and a kind from the context's constants to that statement's record method. After
 * all marked statements, visitCode closes every range still open and runs a CopyInserter over the
 * same code. rangesFor reports which of the code's ranges cover a statement and needs method to be
 * set by visitCode first.
 */
package com.bravetor.soar.loader.ir;

import org.eclipse.jdt.annotation.Nullable;

import com.bravetor.soar.util.Constants;
import com.bravetor.soar.model.key.TypeKey;
import com.bravetor.soar.loader.LoaderContext;
import com.bravetor.soar.loader.ir.instr.ArrayLength;
import com.bravetor.soar.loader.ir.instr.ArrayLoad;
import com.bravetor.soar.loader.ir.instr.ArrayStore;
import com.bravetor.soar.loader.ir.instr.Assign;
import com.bravetor.soar.loader.ir.instr.BinaryAssign;
import com.bravetor.soar.loader.ir.instr.Body;
import com.bravetor.soar.loader.ir.instr.Catch;
import com.bravetor.soar.loader.ir.instr.Cast;
import com.bravetor.soar.loader.ir.instr.Empty;
import com.bravetor.soar.loader.ir.instr.FieldPut;
import com.bravetor.soar.loader.ir.instr.FieldStore;
import com.bravetor.soar.loader.ir.instr.Invoke;
import com.bravetor.soar.loader.ir.instr.Monitor;
import com.bravetor.soar.loader.ir.instr.NewArray;
import com.bravetor.soar.loader.ir.instr.NewMultiArray;
import com.bravetor.soar.loader.ir.instr.StaticGet;
import com.bravetor.soar.loader.ir.instr.StaticPut;
import com.bravetor.soar.loader.ir.instr.Step;
import com.bravetor.soar.loader.ir.instr.Throw;

/**
 * Visits the marked statements of a method code and records on each
 * statement the effects of its instruction, then closes the open
 * ranges of the code and runs a {@link CopyInserter} on it.
 */

public class RangeComputer extends InstructionVisitor {

    private final LoaderContext context;
    /**
     * Taken once from the context; its effect kinds are the values passed to record.
     */
    private final Constants constants;
    /**
     * The statement whose instructions are being visited; each recording visit asserts it is
     * non-null, so these visits must run under visitBlock.
     */
    @Nullable public Statement current;
    @Nullable public Code method;

    public RangeComputer(LoaderContext context) {
        this.context = context;
        this.constants = context.constants();
    }

    @Override
    public void visitBlock(Statement in) {
        // Set before the body and jump are visited, so their instructions record on this
        // statement.
        current = in;
        in.body.accept(this);
        if (in.jump != null) {
            in.jump.accept(this);
        }
    }

    @Override
    public void visitArrayLoad(ArrayLoad these) {
        Statement s = current;
        assert s != null;
        s.record(this, constants.USE);
        s.record(this, constants.DEF);
    }

    @Override
    public void visitArrayLength(ArrayLength these) {
        Statement s = current;
        assert s != null;
        s.record(this, constants.USE);
    }

    @Override
    public void visitArrayStore(ArrayStore these) {
        Statement s = current;
        assert s != null;
        s.record(this, constants.USE);
        s.record(this, constants.DEF);
    }

    @Override
    public void visitCast(Cast these) {
        Statement s = current;
        assert s != null;
        s.record(this, constants.CAST);
    }

    @Override
    public void visitFieldPut(FieldPut these) {
        Statement s = current;
        assert s != null;
        s.record(this, constants.USE);
    }

    @Override
    public void visitStaticGet(StaticGet these) {
        Statement s = current;
        assert s != null;
        s.record(this, constants.STATIC);
    }

    @Override
    public void visitInvoke(Invoke these) {
        Statement s = current;
        assert s != null;
        // Calls pass a null kind to record instead of one of the constants.
        s.record(this, null);
    }

    /**
     * Returns the ranges of the current method that cover the given
     * statement. When both the range's binding and the given name are
     * non-null, the range is kept only if they match.
     */
    public Range[] rangesFor(Statement stt, @Nullable byte[] nameBytes) {
        Code m = method;
        assert m != null;
        int index = stt.id;

        Range[] src = m.ranges;
        Range[] res = new Range[src.length];
        int count = 0;
        // Scans from lastRange down to 0, so matching ranges come out in reverse order; entries
        // past lastRange are ignored.
        for (int i = m.lastRange + 1; --i >= 0; ) {
            Range range = src[i];
            // Coverage is half-open: a range from statement 3 to statement 8 covers ids 3 through
            // 7 but not 8.
            if (index < range.start.id || index >= range.end.id) {
                continue;
            }

            // the range covers the statement. Now we must be sure it
            // matches the specified name
            TypeKey binding = range.binding;

            // When either the binding or the name is missing, no filtering happens and the range
            // is kept.
            if (binding != null && nameBytes != null) {
                byte[] rangeName = binding.getName();

                if (!context.matches(rangeName, nameBytes)) {
                    continue; // do not take it
                }
            }
            res[count++] = range;

        }
        // res was sized for the case where every range matches; it is trimmed to the count found,
        // which gives an empty array when no range covers the statement.
        src = res;
        res = new Range[count];
        System.arraycopy(src, 0, res, 0, count);
        return res;
    }

    @Override
    public void visitCode(Code in) {
        // Set first, so rangesFor works while statements are recording.
        method = in;
        Statement[] statements = in.statements;
        int last = statements.length;

        for (int i = 0; i < last; i++) {
            // Unmarked statements are skipped entirely, so they record nothing and do not become
            // current.
            if (statements[i].marked) {
                statements[i].accept(this);
            }
        }

        // Ranges are closed only after all recording is done, and copy insertion runs last on the
        // fully recorded code.
        closeRanges(in);
        CopyInserter copy = new CopyInserter();
        copy.visitCode(in);
    }

    public void closeRanges(Code in) {
        Range[] ranges = in.ranges;
        for (int i = in.lastRange + 1; --i >= 0; ) {
            Range range = ranges[i];
            // The closed flag keeps each range from being closed a second time through its start
            // statement.
            if (!range.closed) {
                range.start.closeRange(range.variable);
                range.closed = true; // should be reached only once per range.
            }
        }
    }

    @Override
    public void visitMonitor(Monitor these) {
        Statement s = current;
        assert s != null;
        s.record(this, constants.USE);
        // Monitor entry and monitor exit record the same three kinds.
        s.record(this, constants.SYNC);
        s.record(this, constants.SYNC_EXIT);
    }

    @Override
    public void visitNew(Empty these) {
        Statement s = current;
        assert s != null;
        s.record(this, constants.ALLOC);
    }

    @Override
    public void visitNewArray(NewArray these) {
        Statement s = current;
        assert s != null;
        s.record(this, constants.ARRAY_SIZE);
        s.record(this, constants.ALLOC);
    }

    @Override
    public void visitNewMultiArray(NewMultiArray these) {
        Statement s = current;
        assert s != null;
        s.record(this, constants.ARRAY_SIZE);
        s.record(this, constants.ALLOC);
    }

    @Override
    public void visitBinaryAssign(BinaryAssign in) {
        Statement s = current;
        assert s != null;
        int op = in.op;
        // division or remainder
        if (op == 4 || op == 5) {
            byte type = in.left.kind;
            // ARITH is recorded only for these two operators, and only when the left operand's
            // kind is neither 6 nor 7; every other binary operation records nothing.
            if (type != 6 && type != 7) {
                s.record(this, constants.ARITH);
            }
        }
    }

    @Override
    public void visitFieldStore(FieldStore these) {
        Statement s = current;
        assert s != null;
        s.record(this, constants.USE);
    }

    @Override
    public void visitStaticPut(StaticPut these) {
        Statement s = current;
        assert s != null;
        s.record(this, constants.STATIC);
    }

    @Override
    public void visitBody(Body in) {
        int i = -1;
        Step[] steps = in.steps;
        int last = in.last;
        // Visits steps 0 through last inclusive, so a last of -1 visits none.
        while (++i <= last) {
            steps[i].accept(this);
        }
    }

    @Override
    public void visitThrow(Throw these) {
        Statement s = current;
        assert s != null;
        s.record(this, constants.THROW);
    }

    // Do nothing
    @Override
    public void visitMove(Assign in) {}

    /**
     * Catch steps record no effect either.
     */
    @Override
    public void visitCatch(Catch in) {}
}
