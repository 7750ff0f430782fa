package com.bravetor.soar.loader.flow;

import com.bravetor.soar.loader.format.TypeCodes;
import com.bravetor.soar.util.Writable;
import com.bravetor.soar.loader.LoadException;
import com.bravetor.soar.loader.model.Operation;
import com.bravetor.soar.loader.LoaderContext;
import com.bravetor.soar.loader.ir.CallInfo;
import com.bravetor.soar.loader.ir.Code;
import com.bravetor.soar.loader.ir.InstructionVisitor;
import com.bravetor.soar.loader.ir.Statement;
import com.bravetor.soar.loader.ir.operand.ClassConstant;
import com.bravetor.soar.loader.ir.operand.IntConstant;
import com.bravetor.soar.loader.ir.operand.Label;
import com.bravetor.soar.loader.ir.operand.Literal;
import com.bravetor.soar.loader.ir.operand.StringConstant;
import com.bravetor.soar.loader.ir.operand.TempRef;
import com.bravetor.soar.loader.ir.instr.ArrayLength;
import com.bravetor.soar.loader.ir.instr.ArrayLoad;
import com.bravetor.soar.loader.ir.instr.ArrayStore;
import com.bravetor.soar.loader.ir.instr.Assign;
import com.bravetor.soar.loader.ir.instr.BinaryAssign;
import com.bravetor.soar.loader.ir.instr.Body;
import com.bravetor.soar.loader.ir.instr.Break;
import com.bravetor.soar.loader.ir.instr.Cast;
import com.bravetor.soar.loader.ir.instr.Catch;
import com.bravetor.soar.loader.ir.instr.Compare;
import com.bravetor.soar.loader.ir.instr.Continue;
import com.bravetor.soar.loader.ir.instr.Empty;
import com.bravetor.soar.loader.ir.instr.Expression;
import com.bravetor.soar.loader.ir.instr.FieldPut;
import com.bravetor.soar.loader.ir.instr.FieldStore;
import com.bravetor.soar.loader.ir.instr.GetArgs;
import com.bravetor.soar.loader.ir.instr.Goto;
import com.bravetor.soar.loader.ir.instr.Guard;
import com.bravetor.soar.loader.ir.instr.Halt;
import com.bravetor.soar.loader.ir.instr.Invoke;
import com.bravetor.soar.loader.ir.instr.Load;
import com.bravetor.soar.loader.ir.instr.LookupSwitch;
import com.bravetor.soar.loader.ir.instr.Monitor;
import com.bravetor.soar.loader.ir.instr.NewArray;
import com.bravetor.soar.loader.ir.instr.Return;
import com.bravetor.soar.loader.ir.instr.Step;
import com.bravetor.soar.loader.ir.instr.TableSwitch;
import com.bravetor.soar.loader.ir.instr.Throw;

/**
 * The {@code FlowAnalyzer} class determines when local variables are
 * live, i.e., assigned to, referenced, and still alive beyond the assignment.
 * It creates a {@code Graph} out of co-existences discovered.
 */
@SOAR2R.config.meta.Option(enabled = false)
public class FlowAnalyzer extends InstructionVisitor implements Writable {
    /**
     * The loader context used for type compatibility checks.
     */
    protected final LoaderContext environment;

    /**
     * The graph produced by the analysis.
     */
    public Graph graph;

    /**
     * The set of temps live at entry of each block.
     * Indexed by block number [0:N].
     */
    public TempRef[][] blockDefs;

    /**
     * The set of temps live at the current program point.
     */
    public TempRef[] liveDefs;

    /**
     * The pending result range at the current program point.
     */
    public PendingRef pendingRef;

    /**
     * The pending result range at entry of each block.
     * Indexed by block number [0:N].
     */
    public PendingRef[] blockRefs;

    /**
     * The loop depth of the current statement being analyzed.
     */
    public int loopDepth;

    /**
     * The current analysis mode: true for add; false for remove.
     */
    public boolean addMode;

    /**
     * The negated counts for the current context.
     */
    public int[] negatedCounts;

    /**
     * The block visit status array; indexed by block number.
     */
    public int[] visitState;

    /**
     * Whether to collect move instruction information.
     */
    public boolean recordEdges;

    /**
     * The current context.
     */
    public Code context;

    // values of visitState elements
    public static final int UNVISITED = 0;
    public static final int VISITING = 1;
    public static final int REVISITING = 2;
    public static final int DONE = 3;

    /**
     * Construct a FlowAnalyzer for the given loader context.
     * 
     * @param environment the loader context
     */
    public FlowAnalyzer(LoaderContext environment) {
        this.environment = environment;
    }

    /**
     * Analyze the local variable interference and construct a graph for a
     * register allocator.
     * 
     * @param ctx the code to analyze
     */
    @Override
    public void visitCode(Code ctx) {
        int nstmt = ctx.statements.length;

        this.context = ctx;
        this.graph = new Graph(ctx);
        // Cleared per code so negated() recomputes from this context's counts instead of reusing
        // another method's array.
        this.negatedCounts = null;

        // allocate tables
        allocateTables(ctx);
        visitState = new int[nstmt];

        Statement[] exits = ctx.exits;
        Statement stmt;

        // Exits are seeded first, each with a fresh entry set, because the walk runs backward from
        // them; initBlock discards whatever an exit had already gathered.
        for (int index = ctx.lastExit + 1; --index >= 0;) {
            stmt = exits[index];
            initBlock(stmt);
            visitBlock(stmt);
        }

        // Statements that no exit walk reached are then seeded the same way, so that verify can
        // demand DONE for every statement.
        for (int index = nstmt; --index >= 0;) {
            if (visitState[index] == UNVISITED) {
                stmt = ctx.statements[index];
                initBlock(stmt);
                visitBlock(stmt);
            }
        }

        reset();
    }

    /**
     * Verify that no statements are unprocessed (once analyze() has completed).
     * 
     * @param ctx the analyzed code
     */
    public void verify(Code ctx) {
        int nstmt = ctx.statements.length;
        int[] blkState = visitState;

        assert blkState != null;

        for (int index = nstmt; --index >= 0;) {
            if (blkState[index] != DONE) {
                throw new LoadException().withCode(20);
            }
        }
    }

    /**
     * Connect two temps in the graph.
     * 
     * @param t1 the first temp to connect
     * @param t2 the second temp to connect
     */
    public void connect(TempRef t1, TempRef t2) {
        graph().connect(t1.index(), t2.index());
    }

    /**
     * Get the graph; used for safety.
     * 
     * @return the graph
     */
    private Graph graph() {
        Graph g = graph;

        assert g != null;

        return g;
    }

    /**
     * Connect a temp with a range of other temps.
     * 
     * @param temp the temp to connect
     * @param offset the beginning offset
     * @param count the number of elements
     * @param slot the slot
     */
    public void connectRange(TempRef temp, int offset, int count, int slot) {
        graph().connectRange(temp.index(), offset, count, slot);
    }

    // -------------------------------------------------------------------------
    // Visit* methods in execution order
    // -------------------------------------------------------------------------

    /**
     * Visit a block.
     * 
     * @param stmt the first and last statement in a block
     */
    @Override
    public void visitBlock(Statement stmt) {
        int[] blkState = visitState;
        Statement[] next;
        Statement succ;

        assert blkState != null;

        do {
            loopDepth = stmt.loopDepth();
            // Moves are recorded only on the first pass over a block, so that loop retraversals
            // never add the same Move twice.
            recordEdges = (blkState[stmt.id] == UNVISITED);
            loadBlock(stmt);
            // Set to VISITING on every pass, which clears an earlier REVISITING; only a change
            // merged during this pass forces another pass.
            blkState[stmt.id] = VISITING;

            if (stmt.jump != null) {
                stmt.jump.accept(this);
            }

            if (stmt.pre != null) {
                stmt.pre.accept(this);
            }

            stmt.body.accept(this);

            // Saved because visiting a neighbour calls loadBlock, which replaces liveDefs and
            // pendingRef; each neighbour must merge this block's outgoing state.
            PendingRef ref0 = pendingRef;
            TempRef[] def0 = liveDefs;

            // merge live vars into next and visit block if needed
            if (((succ = stmt.previous) != null) && mergeInto(succ)) {
                visitBlock(succ);
            }

            // merge live vars into successors and visit blocks if needed
            if ((next = stmt.predecessors) != null) {
                for (int length = next.length; --length >= 0;) {
                    pendingRef = ref0;
                    liveDefs = def0;
                    succ = next[length];
                    int args = blkState[succ.id];

                    // A block still on the visit stack is not entered again, which would recurse
                    // forever around a loop; it is flagged so its own do-while runs again.
                    if (args == VISITING || args == REVISITING) {
                        if (mergeInto(succ)) {
                            blkState[succ.id] = REVISITING;
                        }
                        continue;
                    }
                    if (mergeInto(succ)) {
                        visitBlock(succ);
                    }
                }
            }
        }
        while (blkState[stmt.id] == REVISITING); // retraverse if loop

        blkState[stmt.id] = DONE;
    }

    /**
     * Visit a sequence.
     * 
     * @param body a block
     */
    @Override
    public void visitBody(Body body) {
        Step[] steps;
        int count;

        steps = body.steps;
        // Steps run last to first, so each instruction ends liveness at its definition before the
        // uses that start it.
        for (count = body.last + 1; --count >= 0;) {
            steps[count].accept(this);
        }
    }

    /**
     * Add a temp reference, storing it into live array and adding edge
     * to all existing members of live set.
     * 
     * @param temp the temp to add
     */
    private void addLive(TempRef temp) {
        TempRef[] defs = liveDefs;

        assert defs != null;

        boolean notFound = true;
        int index = -1;
        int length = defs.length;

        // The downward scan leaves index at the lowest free slot; a full array is doubled, e.g. 4
        // entries grow to 8 with the new temp at 4.
        while (--length >= 0) {
            TempRef def = defs[length];

            if (def == null) {
                index = length;
            }
            if (def == temp) {
                notFound = false;
                break;
            }
        }

        if (notFound) {
            if (index == -1) {
                index = defs.length;
                TempRef[] newDefs = new TempRef[defs.length << 1];
                System.arraycopy(defs, 0, newDefs, 0, defs.length);
                liveDefs = newDefs;
                defs = newDefs;
            }
            defs[index] = temp;
        }
    }

    /**
     * Remove a temp reference from the live set.
     * Side effect: connect it to the remaining live variables and to the
     * pending result range.
     * 
     * @param temp the temp to remove
     */
    private void removeLive(TempRef temp) {
        TempRef[] defs = liveDefs;

        assert defs != null;

        int index = -1;

        // The temp is connected to every other live temp even when it was not live itself, so an
        // unused definition still cannot share storage with live values.
        for (int length = defs.length; --length >= 0;) {
            TempRef def = defs[length];

            if (def == temp) {
                index = length;
            }
            else if (def != null) {
                connect(temp, def);
            }
        }

        PendingRef pend = pendingRef;

        // A definition inside a pending result range must avoid that range, unless it is the very
        // temp that range belongs to.
        if ((pend != null) && (temp != pend.temp)) {
            connectRange(temp, pend.start, pend.width, pend.slot);
        }

        // Only the slot is cleared; the array never shrinks, and addLive reuses the free slot.
        if (index != -1) {
            defs[index] = null;
        }
    }

    /**
     * Connect all live variables with a temp reference; when the killed temp
     * was the last use of a variable, assigning over the variable with any
     * value helps us discover a co-existence of the kill temp with all
     * currently live variables.
     * 
     * @param temp the temp to kill
     */
    private void killLive(TempRef temp) {
        // Unlike removeLive, this connects only when the temp is already live and leaves it in the
        // set.
        TempRef[] defs = liveDefs;
        int tx = -1;

        assert defs != null;

        for (int length = defs.length; --length >= 0;) {
            if (defs[length] == temp) {
                tx = length;
                break;
            }
        }

        if (tx == -1) {
            return;
        }

        // connect temp to all other live variables
        TempRef def;
        int length = defs.length;

        while (--length >= 0) {
            if (length != tx) {
                if ((def = defs[length]) != null) {
                    connect(temp, def);
                }
            }
        }
    }

    /**
     * Visit a temp.
     * 
     * @param temp the temp
     */
    @Override
    public void visitTempRef(TempRef temp) {
        // Each occurrence adds the loop depth, so temps used inside deeper loops weigh more.
        graph().nodes[temp.index()].weight += loopDepth;

        if (addMode) {
            addLive(temp);
        }
        else {
            removeLive(temp);
        }
    }

    /**
     * Visit a label.
     * 
     * @param label the label
     */
    @Override
    public void visitLabel(Label label) {
        label.temp().accept(this);
    }

    /**
     * Visit an immediate integral value.
     * 
     * @param literalConstant the int value
     */
    @Override
    public void visitIntConstant(IntConstant literalConstant) {
        // empty
    }

    /**
     * Visit an immediate string value.
     * 
     * @param literalConstant the string
     */
    @Override
    public void visitStringConstant(StringConstant literalConstant) {
        // empty
    }

    /**
     * Visit an immediate class value.
     * 
     * @param literalConstant the class
     */
    @Override
    public void visitClassConstant(ClassConstant literalConstant) {
        // empty
    }

    /**
     * Create and initialize merge in/out tables.
     * 
     * @param ctx the code
     */
    public void allocateTables(Code ctx) {
        blockDefs = new TempRef[ctx.statements.length][];
        blockRefs = new PendingRef[ctx.statements.length];
    }

    /**
     * Initialize context table for a block.
     * 
     * @param stmt the first and/or last statement in a block
     */
    public void initBlock(Statement stmt) {
        blockDefs[stmt.id] = new TempRef[4];
        // When the method's result is outside the reference slot, the result label's temp is live
        // at the start of every block.
        if (isCrossing(context.method)) {
            Label label = context.resultLabel;

            assert label != null;

            blockDefs[stmt.id][0] = label.temp();
        }
    }

    /**
     * Prepare context for traversing a block.
     * 
     * @param stmt the first or last statement in a block
     */
    public void loadBlock(Statement stmt) {
        TempRef[] defs = blockDefs[stmt.id];
        int size = defs.length;

        liveDefs = new TempRef[size];
        // Copied so that work on the block does not alter its recorded entry set, which later
        // merges compare against.
        System.arraycopy(defs, 0, liveDefs, 0, size);

        pendingRef = blockRefs[stmt.id];
    }

    /**
     * Merge the context to a block with its predecessor's live set.
     * 
     * @param stmt the first or last statement in a block
     * @return true if the context of this block changed
     */
    public boolean mergeInto(Statement stmt) {
        boolean flag = false;
        TempRef[] src = liveDefs;
        TempRef[] dst = blockDefs[stmt.id];

        // The first merge into a block takes a copy of the incoming set and always reports a
        // change, so the block gets visited.
        if (dst == null) {
            TempRef[] newDefs = new TempRef[src.length];

            System.arraycopy(src, 0, newDefs, 0, src.length);
            blockDefs[stmt.id] = newDefs;
            flag = true;
        }
        else {
            TempRef ref;

            outer:
            for (int length = src.length; --length >= 0;) {
                if ((ref = src[length]) != null) {
                    int index = -1;

                    for (int rx = dst.length; --rx >= 0;) {
                        TempRef def = dst[rx];

                        if (def == null) {
                            index = rx;
                        }
                        else if (def == ref) {
                            continue outer;
                        }
                    }

                    // No free slot left: the entry set doubles and its blockDefs entry points at
                    // the new array.
                    if (index == -1) {
                        TempRef[] newDefs = new TempRef[dst.length << 1];
                        System.arraycopy(dst, 0, newDefs, 0, dst.length);
                        index = dst.length;
                        dst = newDefs;
                        blockDefs[stmt.id] = newDefs;
                    }
                    dst[index] = ref;
                    flag = true;
                }
            }
        }

        PendingRef ref0 = pendingRef;
        PendingRef ref1 = blockRefs[stmt.id];

        // A block adopts the first pending range that reaches it; a later differing range must be
        // compatible, or the load fails with code 65.
        if (ref0 != null) {
            if (ref1 == null) {
                ref1 = ref0;
            }
            else if (ref0.isCompatible(ref1)) {
                //empty
            }
            else {
                throw new LoadException().withCode(65);
            }
        }

        boolean bool = (ref1 != blockRefs[stmt.id]);

        if (bool) {
            blockRefs[stmt.id] = ref1;
        }

        // True when either the entry set gained a temp or the block took on a pending range; this
        // is what drives further visits.
        return flag || bool;
    }

    /**
     * Destroy context.
     */
    public void reset() {
        // visitState is kept, so verify can still run after this.
        blockDefs = null;
        blockRefs = null;
    }

    /**
     * Visit an array load.
     * 
     * @param ariload the array load
     */
    @Override
    public void visitArrayLoad(ArrayLoad ariload) {
        addMode = false;
        ariload.dest.accept(this);
        addMode = true;
        ariload.index.accept(this);
        ariload.array.accept(this);
    }

    /**
     * Visit an array length.
     * 
     * @param arilen the array length
     */
    @Override
    public void visitArrayLength(ArrayLength arilen) {
        addMode = false;
        arilen.dest.accept(this);
        addMode = true;
        arilen.array.accept(this);
    }

    /**
     * Visit an assignment operation.
     * 
     * @param assign the assignment
     */
    @Override
    public void visitMove(Assign assign) {
        // check is this is a widening move; if so, don't kill source
        Literal src = assign.src;
        TempRef dst = assign.dest;
        boolean coalesce = environment.isAssignable(dst.kind, src.kind);
        // The kind pair 10 and 11 counts as assignable when the environment does not allow
        // widening.
        if (!coalesce && !environment.allowsWidening() && dst.kind == 10 && src.kind == 11) {
            coalesce = true;
        }

        int ix = -1;
        TempRef sdef = null;

        // Only in the non-assignable case is the source hidden while the destination is removed,
        // so the two are not connected, and a Move is recorded.
        if ((!src.isConstant()) && (!coalesce)) {
            sdef = ((TempRef) src).temp();

            // temporarily kill the source so we don't connect source to dest
            TempRef def;

            // If the source is not live, ix ends at -1 and nothing is hidden or restored.
            for (ix = liveDefs.length; --ix >= 0;) {
                if (((def = liveDefs[ix]) != null) && (def == sdef)) {
                    break;
                }
            }
            if (ix >= 0) {
                liveDefs[ix] = null;
            }
        }

        addMode = false;
        dst.accept(this);

        // unkill the source before recording its liveness
        if (ix >= 0) {
            // Restored before the source is added, so addLive finds it again instead of storing a
            // second copy.
            liveDefs[ix] = sdef;
        }

        addMode = true;
        src.accept(this);

        if ((recordEdges) && (!src.isConstant()) && (!coalesce)) {
            Move move = new Move();
            move.setSource(((TempRef) src).index());
            move.setDest(dst.index());
            move.depth = loopDepth;
            graph.addMove(move);
        }
    }

    /**
     * Visit an array store.
     * 
     * @param arist the array store instruction
     */
    @Override
    public void visitArrayStore(ArrayStore arist) {
        addMode = true;
        arist.array.accept(this);
        arist.index.accept(this);
        arist.value.accept(this);
    }

    /**
     * Visit a goto statement.
     * 
     * @param jmp the goto
     */
    @Override
    public void visitGoto(Goto jmp) {
        // empty
    }

    /**
     * Visit a catch instruction.
     * 
     * @param catc the catch
     */
    @Override
    public void visitCatch(Catch catc) {
        if (recordEdges) {
            // add a move for the catch point to hold the exception
            Move move = new Move();
            // The caught exception arrives at offset 0 of its kind's slot.
            int slot = Code.slotOf(catc.dest.kind);
            move.setSource(0, slot);
            move.setDest(catc.dest.index());
            move.depth = loopDepth;
            graph.addMove(move);
        }
        addMode = false;
        catc.dest.accept(this);

        // Flush live regions using weightings of zero;
        int[] stuff = new int[2];
        for (int index = stuff.length; --index >= 0;) {
            stuff[index] = 0;
        }
        // With zero counts every live temp is connected from offset 0 in its slot.
        flushLive(stuff);
    }

    /**
     * Visit a cast.
     * 
     * @param cast the cast instruction
     */
    @Override
    public void visitCast(Cast cast) {
        addMode = true;
        cast.operand.accept(this);
    }

    /**
     * Visit a compare.
     * 
     * @param cmp the compare instruction
     */
    @Override
    public void visitCompare(Compare cmp) {
        addMode = true;
        cmp.left.accept(this);
        cmp.right.accept(this);
    }

    /**
     * Visit a load.
     * 
     * @param load the load instruction
     */
    @Override
    public void visitLoad(Load load) {
        // empty
    }

    /**
     * Visit a put field instruction.
     * 
     * @param putf the put field instruction
     */
    @Override
    public void visitFieldPut(FieldPut putf) {
        addMode = false;
        putf.dest.accept(this);
        addMode = true;
        putf.object.accept(this);
    }

    /**
     * Visit a break.
     * 
     * @param jmp the break instruction
     */
    @Override
    public void visitBreak(Break jmp) {
        addMode = false;
        jmp.value.accept(this);
    }

    /**
     * Visit a continue.
     * 
     * @param jmp the continue instruction
     */
    @Override
    public void visitContinue(Continue jmp) {
        addMode = false;
        jmp.target.accept(this);
        addMode = true;
        jmp.value.accept(this);
    }

    /**
     * Visit an invoke instruction.
     * 
     * @param invc the invoke instruction
     */
    @Override
    public void visitInvoke(Invoke invc) {
        TempRef dst = invc.result;
        // A copy of the call's slot counts, advanced below as the receiver and each argument take
        // an outgoing position.
        int[] sums = collectCounts(invc);

        if (dst != null) {
            addMode = false;
            dst.accept(this);

            int slot = Code.slotOf(dst.kind);
            int width = Code.widthOf(dst.kind);

            // Temps live after the call must not share the result's range starting at sums[slot]
            // for its width.
            connectOthers(dst, sums[slot], width, slot);

            if (recordEdges) {
                Move move2 = new Move();
                move2.setDest(dst.index());
                move2.setSource(sums[slot], slot);
                move2.depth = loopDepth;
                graph.addMove(move2);
            }
        }
        addMode = true;
        // Every temp live across the call is connected to its slot from that slot's current count.
        flushLive(sums);

        TempRef result = invc.receiver;

        if (result != null) {
            result.accept(this);
            if (invc.keepPending) {
                int slotX = Code.slotOf(result.kind);
                int widthX = Code.widthOf(result.kind);

                // The pending range starts at the receiver's own outgoing position, taken before
                // sums is advanced; it stays in force for earlier instructions until another call
                // replaces or clears it.
                pendingRef = new PendingRef(result, sums[slotX], widthX, slotX);
            }
            else {
                pendingRef = null;
            }
        }

        visitArguments(invc);

        TempRef result2 = invc.receiver;

        if (result2 != null) {
            int slot = Code.slotOf(result2.kind);
            int width = Code.widthOf(result2.kind);

            // Runs after visitArguments, so the arguments are live here and get connected to the
            // receiver's position.
            connectOthers(result2, sums[slot], width, slot);

            if (recordEdges) {
                Move move = new Move();
                move.setDest(sums[slot], slot);
                move.setSource(result2.index());
                graph.addMove(move);
            }

            // Positions are given out in order within each slot: if sums[slot] is 2, a width-1
            // receiver takes 2, and a following width-2 argument in that slot takes 3 and 4,
            // leaving 5.
            sums[slot] += Code.widthOf(result2.kind);
        }

        Literal[] args = invc.args;

        for (Literal arg : args) {
            int slot = Code.slotOf(arg.kind);
            int width = Code.widthOf(arg.kind);

            // Constants also take a position and are connected to live temps, though no Move is
            // recorded for them.
            connectOthers(arg, sums[slot], width, slot);

            if ((!arg.isConstant()) && recordEdges) {
                Move move = new Move();
                move.setDest(sums[slot], slot);
                move.setSource(((TempRef) arg).index());
                graph.addMove(move);
            }

            sums[slot] += Code.widthOf(arg.kind);
        }
    }

    /**
     * Visit arguments.
     * 
     * @param invc the invoke
     */
    protected void visitArguments(Invoke invc) {
        Literal[] args = invc.args;

        for (Literal arg : args) {
            arg.accept(this);
        }
    }

    /**
     * Flush live regions off the list and compute live regions for each live
     * var.
     * 
     * @param counts weighting for each slot
     */
    private void flushLive(int[] counts) {
        TempRef[] defs = liveDefs;
        TempRef t;

        for (int ix = defs.length; --ix >= 0;) {
            if ((t = defs[ix]) != null) {
                int slot = Code.slotOf(t.kind);

                graph.connectSlot(counts[slot], t.index(), slot);
            }
        }
    }

    /**
     * Connect all live elements to the new definition or start of a stretch
     * of arguments.
     * 
     * @param arg the literal
     * @param offset offset of live temp
     * @param width the width of the range
     * @param slot slot access
     */
    private void connectOthers(Literal arg, int offset, int width, int slot) {
        Literal argument = arg;
        if (arg.isLabel()) {
            argument = ((Label) arg).temp();
        }

        TempRef def;

        for (int length = liveDefs.length; --length >= 0;) {
            if (((def = liveDefs[length]) != null) && (def != argument)) {
                connectRange(def, offset, width, slot);
            }
        }
    }

    /**
     * Visit a lookup switch.
     * 
     * @param swit the lookup switch
     */
    @Override
    public void visitLookupSwitch(LookupSwitch swit) {
        addMode = true;
        swit.key.accept(this);
    }

    /**
     * Visit a monitor instruction.
     * 
     * @param mon the monitor instruction
     */
    @Override
    public void visitMonitor(Monitor mon) {
        addMode = true;
        mon.object.accept(this);
    }

    /**
     * Visit an object allocation.
     * 
     * @param alloc the allocation
     */
    @Override
    public void visitNew(Empty alloc) {
        addMode = false;
        alloc.dest.accept(this);
    }

    /**
     * Visit a new array creation.
     * 
     * @param newa the new array creation
     */
    @Override
    public void visitNewArray(NewArray newa) {
        addMode = false;
        newa.dest.accept(this);
        addMode = true;
        newa.length.accept(this);
    }

    /**
     * Visit a table switch.
     * 
     * @param swit the table switch
     */
    @Override
    public void visitTableSwitch(TableSwitch swit) {
        addMode = true;
        swit.key.accept(this);

    }

    /**
     * Visit an assignment calculation.
     * 
     * @param assign the assignment operation
     */
    @Override
    public void visitBinaryAssign(BinaryAssign assign) {
        addMode = false;
        assign.dest.accept(this);
        addMode = true;
        if (assign.right != null) {
            assign.right.accept(this);
        }
        assign.left.accept(this);
    }

    /**
     * Visit a put static.
     * 
     * @param putf the local put static
     */
    @Override
    public void visitFieldStore(FieldStore putf) {
        addMode = true;
        putf.object.accept(this);
        putf.value.accept(this);
    }

    /**
     * Visit a halt.
     * 
     * @param halt the halt instruction
     */
    @Override
    public void visitHalt(Halt halt) {
        addMode = true;
        halt.value.accept(this);
    }

    /**
     * Visit an entry.
     * 
     * @param entr the entry instruction
     */
    @Override
    public void visitGetArgs(GetArgs entr) {
        TempRef[] args = entr.args;
        int length = args.length;
        Graph g = graph;
        int[] args1;

        // kill arguments
        addMode = false;
        // Parameters are connected to the other live temps but stay in the live set.
        for (int ix = 0; ix < length; ix++) {
            killLive(args[ix].temp());
        }

        // Parameter positions depend only on the signature, so they are recorded on the first
        // visit alone.
        if (!recordEdges) {
            return;
        }

        // negated parameter counts
        args1 = context.countsFor(false);
        // Negated counts place incoming parameters at negative offsets; with a slot count of 3,
        // the first parameter in that slot arrives at -3.
        for (int ix = args1.length; --ix >= 0;) {
            args1[ix] = -args1[ix];
        }
        int[] sums1 = args1.clone();

        // connect each parameter with its incoming range
        TempRef arg;
        int slot;
        int width;

        if ((arg = entr.receiver) != null) {
            slot = Code.slotOf(arg.kind);

            Move move = new Move();
            move.initial = true;
            int ix = arg.index();
            move.setDest(ix);
            move.setSource(args1[slot], slot);
            move.depth = loopDepth;
            g.addMove(move);

            // Connects the receiver to the positions of parameters already placed in its slot,
            // from the slot's start up to its own.
            g.connectRange(ix, sums1[slot], args1[slot] - sums1[slot], slot);

            args1[slot] += Code.widthOf(arg.kind);

            if (args1[slot] > 0) {
                g.connectRange(ix, args1[slot], -args1[slot], slot);
            }
        }

        for (int ix = 0; ix < length; ix++) {
            arg = args[ix];
            slot = Code.slotOf(arg.kind);

            int ix1 = arg.index();
            Move move = new Move();
            move.setDest(ix1);
            move.setSource(args1[slot], slot);
            g.addMove(move);

            // For example, widths 1 and 2 with a count of 3: the first arrives at -3 with an empty
            // range, the second at -2 covering [-3, -2), and the counter ends at 0.
            g.connectRange(ix1, sums1[slot], args1[slot] - sums1[slot], slot);

            width = Code.widthOf(arg.kind);
            args1[slot] += width;
            if (args1[slot] > 0) {
                g.connectRange(ix1, args1[slot], -args1[slot], slot);
            }
        }
    }

    /**
     * Visit a guard instruction.
     * 
     * @param guar the guard
     */
    @Override
    public void visitGuard(Guard guar) {
        addMode = true;
        TempRef result = guar.value;
        if (result != null) {
            result.accept(this);
            if (recordEdges) {
                // add an assign for the temp to hold the exception
                int[] sums = negated();
                int slot = Code.slotOf(result.kind);
                Move move = new Move();
                move.setSource(result.index());
                move.setDest(sums[slot], slot);
                move.depth = loopDepth;
                graph.addMove(move);
            }
        }
    }

    /**
     * Visit a return.
     * 
     * @param retu the return
     */
    @Override
    public void visitReturn(Return retu) {
        addMode = true;
        retu.value.accept(this);
    }

    /**
     * Visit a throw instruction.
     * 
     * @param thro the throw instruction
     */
    @Override
    public void visitThrow(Throw thro) {
        addMode = true;
        thro.value.accept(this);
    }

    /**
     * Get a working collating sum array for a context.
     * 
     * @param expr the expression
     * @return a collating sum array
     */
    public int[] collectCounts(Expression expr) {
        CallInfo info = expr.info;
        // Cloned because visitInvoke advances the array; without call info both slot counters
        // start at 0.
        int[] ret = (info == null) ? new int[2] : info.slots.clone();
        return ret;
    }

    /**
     * Get the negated counts for the current context.
     * 
     * @return the negated counts
     */
    public int[] negated() {
        // Negated once and cached, so repeated calls do not flip the sign back.
        if (negatedCounts == null) {
            negatedCounts = context.countsFor(true);
            int index = negatedCounts.length;
            while (--index >= 0) {
                negatedCounts[index] = -negatedCounts[index];
            }
        }
        return negatedCounts;
    }

    /**
     * Indicate whether the result of an operation lies outside the
     * reference slot.
     * 
     * @param op the operation
     * @return false for a void operation or a result in the reference slot
     */
    public static boolean isCrossing(Operation op) {
        if (op.isVoid()) {
            return false;
        }
        // True only when the return type's slot differs from the reference slot.
        return Code.slotOf(TypeCodes.REFERENCE) != Code.slotOf(op.returnType.type);
    }

}
