/*
 * Translates the bytecode of a class's methods into an intermediate graph of statements, one Code
 * graph per method, and hands each finished graph to a GraphConsumer. translateMethod builds the
 * graph and argument labels, registers the exception handler ranges, and then walks the blocks in
 * array order. For each instruction it calls accept(this), so the visit methods pop operand
 * literals from currentStack and append statements or a closing jump to currentBlock. The fields
 * currentClass, currentGraph, currentBlock and currentStack carry this per-method state between
 * the calls. A block ending in a return, throw, goto or switch clears currentStack, and a block
 * reached by a jump rebuilds its stack by merging the stacks its predecessors registered. Once
 * translation is done, finishGraph runs the exception, ordering, final, constant and stack-size
 * passes and then writes the code through a flow analyzer and CodeWriter.
 */
package com.bravetor.soar.loader.ir;

import org.eclipse.jdt.annotation.Nullable;

import com.is2t.util.ByteArrays;
import com.bravetor.soar.util.ByteFormatter;
import com.bravetor.soar.util.Constants;
import com.bravetor.soar.util.Writable;
import com.bravetor.soar.loader.LoadException;
import com.bravetor.soar.loader.LoadErrorFormatter;
import com.bravetor.soar.loader.LoaderContext;
import com.bravetor.soar.loader.classfile.Attributes;
import com.bravetor.soar.loader.classfile.ClassFile;
import com.bravetor.soar.loader.classfile.ClassFileVisitor;
import com.bravetor.soar.loader.classfile.ClassHeader;
import com.bravetor.soar.loader.classfile.ConstantReader;
import com.bravetor.soar.loader.classfile.ExceptionHandler;
import com.bravetor.soar.loader.classfile.FieldInfo;
import com.bravetor.soar.loader.classfile.Instruction;
import com.bravetor.soar.loader.classfile.MethodInfo;
import com.bravetor.soar.loader.codegen.CodeWriter;
import com.bravetor.soar.loader.flow.FlowAnalyzer;
import com.bravetor.soar.loader.flow.Graph;
import com.bravetor.soar.loader.ir.instr.BinaryAssign;
import com.bravetor.soar.loader.ir.instr.ArrayLength;
import com.bravetor.soar.loader.ir.instr.ArrayLoad;
import com.bravetor.soar.loader.ir.instr.ArrayStore;
import com.bravetor.soar.loader.ir.instr.Assign;
import com.bravetor.soar.loader.ir.instr.Catch;
import com.bravetor.soar.loader.ir.instr.Cast;
import com.bravetor.soar.loader.ir.instr.Compare;
import com.bravetor.soar.loader.ir.instr.GetArgs;
import com.bravetor.soar.loader.ir.instr.FieldPut;
import com.bravetor.soar.loader.ir.instr.StaticGet;
import com.bravetor.soar.loader.ir.instr.Goto;
import com.bravetor.soar.loader.ir.instr.Guard;
import com.bravetor.soar.loader.ir.instr.InstanceOf;
import com.bravetor.soar.loader.ir.instr.Invoke;
import com.bravetor.soar.loader.ir.instr.Load;
import com.bravetor.soar.loader.ir.instr.LookupSwitch;
import com.bravetor.soar.loader.ir.instr.Monitor;
import com.bravetor.soar.loader.ir.instr.NewMultiArray;
import com.bravetor.soar.loader.ir.instr.NewArray;
import com.bravetor.soar.loader.ir.instr.Empty;
import com.bravetor.soar.loader.ir.instr.FieldStore;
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
import com.bravetor.soar.loader.format.TypeCodes;
import com.bravetor.soar.loader.output.GraphConsumer;
import com.bravetor.soar.model.key.ArrayType;
import com.bravetor.soar.model.key.MethodKey;
import com.bravetor.soar.model.key.TypeRef;
import com.bravetor.soar.model.refs.ConstantPool;
import com.bravetor.soar.model.key.FieldKey;
import com.bravetor.soar.model.key.Origins;
import com.bravetor.soar.model.key.TypeKey;

/**
 * Serves as the instruction visitor for one class at a time. It holds a single set of mutable
 * translation fields, so one instance translates only one method at a time.
 */
public class BytecodeTranslator extends ClassFileVisitor implements Writable
{
    // External services -----------------------------------------------------------------
    
    public LoaderContext environment;
    
    // Translation state -----------------------------------------------------------------
    
    @Nullable public Code currentGraph;
    /**
     * Set by translateMethods before any method is translated, and read through currentClassFile
     * for constant-pool and field or method reference lookups.
     */
    @Nullable public ClassFile currentClass;
    /**
     * The statement that the visit methods append to: first the graph's entry block, then each
     * reachable block as translateBlock reaches it.
     */
    @Nullable public Statement currentBlock;
    /**
     * Set to null by every instruction that ends a block without fall-through, so the next block
     * starts only from its incoming stacks, or from a fresh empty stack when it has none.
     */
    @Nullable public OperandStack currentStack;
    
    // Translation passes ----------------------------------------------------------------
    
    public GraphBuilder graphBuilder;
    /**
     * finishGraph applies these passes in a fixed order: exception ranges, then block positions,
     * then final, constant and stack-size passes.
     */
    public RangeComputer exceptionPass;
    public FinalizationPass finalPass;
    public ConstantPass constantPass;
    public StackSizePass stackSizePass;
    
    /**
     * The passes are built once, here, and every method graph this translator produces is passed
     * through the same instances.
     */
    public BytecodeTranslator(LoaderContext environment)
    {
    	this.environment = environment;
        this.graphBuilder = new GraphBuilder(environment);
        this.exceptionPass = new RangeComputer(environment);
        this.finalPass = new FinalizationPass();
        this.constantPass = new ConstantPass(environment);
        this.stackSizePass = new StackSizePass();
    }
    
    /**
     * This visitor only translates method bodies, so reaching a field here breaks that contract
     * and fails at once.
     */
    @Override
    public void visitField(FieldInfo field)
    {
        throw new AssertionError();
    }
    
    /**
     * Class headers are not handled by this visitor either, and receiving one is treated as a
     * broken call.
     */
    @Override
    public void visitClassHeader(ClassHeader header)
    {
        throw new AssertionError();
    }
    
    // API -------------------------------------------------------------------------------
    
    /**
     * Translate all methods of a class.
     */
    public void translateMethods(ClassFile classFile, GraphConsumer consumer)
    {
        // Must be set before the loop, because translating each method reads the class file
        // through currentClassFile.
        this.currentClass = classFile;
        
        for (MethodInfo eachMethod : classFile.methods)
        {
            // Cleared for each method so a native or abstract method, which returns before a graph
            // is built, leaves null and is not handed to the consumer again with the previous
            // method's graph.
            this.currentGraph = null;
            eachMethod.accept(this);
            
            // Whatever graph translation left in currentGraph after accept returns is the result
            // for this method.
            Code graph = this.currentGraph;
            if (graph != null)
            {
                consumer.accept(eachMethod, graph);
            }
        }
    }
    
    /**
     * Builds the graph, declares the argument labels and the GetArgs entry statement, and adds a
     * Catch for each handler. It then translates every block and, for synchronized methods, wires
     * the monitor release on the exceptional and normal exits before finishGraph runs the passes.
     * The steps must stay in this order, because block translation relies on the handler stacks
     * that are registered here.
     */
    @Override
    public void translateMethod(MethodInfo method)
    {
        // Native and abstract methods don't have bytecodes.
        if (method.isNative() || method.isAbstract())
        {
            return;
        }
        
        // Initialize the graph.
        Code graph = this.currentGraph = this.graphBuilder.build(currentClassFile(), method);
        // argumentTypes has one entry for the receiver of an instance method: the loop then starts
        // at index 1 and labels is one shorter than the array, so entry 0 gets no argument label.
        final MethodInfo.ArgType[] ops = method.argumentTypes;
        final int bcLen = ops.length;
        
        // Create the labels of the arguments.
        final Label[] labels;
        final int first;
        
        if (!method.isStatic())
        {
        	// There is a virtual label for 'this' (reference).
            Label thisLabel = new Label(0, TypeCodes.REFERENCE, graph, 0);
            graph.thisLabel = thisLabel;
            
            first = 1;
            labels = new Label[bcLen - first];
        }
        else
        {
            first = 0;
            labels = new Label[bcLen];
        }
        
        {
            // index counts labels, while slot is the local-variable slot, which advances by
            // sizeOf(type)/4. For example, for an instance method taking (long, int), if sizeOf
            // gives 8 and 4, the labels get slots 1 and 3.
            int index = 0;
            int slot = first;
            
            for (int bcOffset = first; bcOffset < bcLen; bcOffset++)
            {
            	MethodInfo.ArgType eachBC = ops[bcOffset];
            	
                byte type = eachBC.type;
                
                // Byte, boolean, char and short arguments become int arguments.
                if (method.widensSmallTypes() && (type == 8 || type == 4 || type == 5 || type == 9))
                {
                	type = 10;
                }
                labels[index++] = new Label(slot, type, graph, 0);
                
                slot += Code.sizeOf(type) / 4;
            }
        }
        graph.argumentLabels = labels;
        
        // Close initial block, which provides access to the arguments.
        graph.entryBlock.add(new GetArgs(labels, graph.thisLabel));
        // The entry block becomes the current block so later statements that need a block context
        // have one, even though translateBlocks reassigns it per block.
        currentBlock = graph.entryBlock;
        
        // Add missing catch statements.
        Statement[] ranges = graph.blocksByOffset;
        // A handler block with no incoming stack yet gets a Catch that defines a fresh reference
        // temp, plus an incoming stack holding just that temp, which is the stack shape the
        // handler starts with. When several handlers share one handler block, only the first adds
        // the Catch, and the rest see the stack and reuse it.
        for (ExceptionHandler each : method.exceptionHandlers)
        {
            Statement handler = ranges[each.handlerPc];
            
            // add a catch instruction if it is missing
            if (handler.incomingStacks == null)
            {
            	TempRef var = newValue(TypeCodes.REFERENCE);
                
                handler.add(new Catch(var, handler.start));
                
                // also add a stack for the handler label
                OperandStack stack = new OperandStack(this);
                stack.push(var);
                handler.addIncomingStack(stack);
            }
            
            Statement handlerStart = ranges[each.startPc];
            Statement handlerEnd = ranges[each.endPc];
            
            // Each handler range goes from the block at startPc to the block at endPc and carries
            // the catch type read from the class file.
            graph.addRange(new Range(handlerStart, handlerEnd, handler, each.catchType));
        }
        
        // Prepare the translation of the bytecodes.
        
        final Statement[] blocks = graph.statements;
        // A fresh stack sized by maxStack serves as the fall-through stack for the first
        // translated block.
        currentStack = new OperandStack(method.maxStack, this);
        
        translateBlocks();
        
        // Release the monitor of synchronized methods on exceptional and normal exits.
        
        if (method.isSynchronized())
        {
            Statement handler;
            Statement newBlock;
            
            // The shared handler is set up like a regular catch block. It catches into a fresh
            // temp, releases the method's monitor, and rethrows the same temp, and this is only
            // done if no stack has been registered on it yet.
            newBlock = graph.synchronizedHandler;
            assert newBlock != null;
            
            if (newBlock.incomingStacks == null)
            {
            	TempRef var = newValue(TypeCodes.REFERENCE);

                newBlock.add(new Catch(var, newBlock.start));
                
                emitMonitor(newBlock, false, 0);
                newBlock.add(new Throw(var, 0));

                // also add a stack for the handler label
                OperandStack stack = new OperandStack(this);
                stack.push(var);
                newBlock.addIncomingStack(stack);
            }
            
            handler = newBlock;
            // This range has no catch type and uses the handler block as both its end and its
            // target. The handler is then registered as an exit and closed, so no more statements
            // are translated into it.
            graph.addRange(new Range(blocks[2], newBlock, handler, null));
            graph.addExit(handler);
            
            newBlock = handler;
            newBlock.close();
            
            // The lock is taken in blocks[1]. visitReturn sends every return of a synchronized
            // method to exitBlock, and exitBlock releases the lock before its Guard, so the Guard
            // here takes the place of the per-return Guard and uses offset -1 because it matches
            // no single instruction.
            emitMonitor(blocks[1], true, 0);
            newBlock = graph.exitBlock;
            assert newBlock != null;
            
            emitMonitor(newBlock, false, 0);
            
            TempRef valueReg = graph.resultValue();
            newBlock.add(new Guard(valueReg, method.returnType.type, -1));
            
            graph.addExit(newBlock);
            newBlock.close();
        }
        
        // Run post-translation passes.
        
        finishGraph(graph);
    }
    
    /**
     * Apply all global transformations on the method.
     * 
     * @param graph
     */
    public void finishGraph(Code graph)
    {
        // Exception ranges are processed first. Block positions are stored next, so only the
        // passes applied after assignOffsets can see them, and writeCode runs last on the fully
        // transformed graph.
        graph.apply(this.exceptionPass);
        
        // Compute the order of the blocks.
        assignOffsets(graph);
        
        graph.apply(this.finalPass);
        
        graph.apply(this.constantPass);
        
        graph.apply(this.stackSizePass);
        
        writeCode(graph);
    }
    
    // Code assistants -------------------------------------------------------------------
    
    /**
     * Append a monitor statement on the lock of the current method: 'this', or the
     * class object of static methods.
     * <p>
     * Do not alter {@link #currentStack}.
     *
     * @param current the block where the monitor statement is appended
     * @param enter
     * @param pos
     */
    public void emitMonitor(Statement current, boolean enter, int pos)
    {
        // An instance method locks the receiver label directly. A static method has no receiver,
        // so each call loads the class constant into a new temp and adds two statements (the
        // Assign and the Monitor) to the given block. currentStack is never touched, so the caller
        // can emit monitors while a stack is live.
        final Code graph = currentGraph();
        
        if (!graph.method.isStatic()) {
            Label var = graph.thisLabel;
            assert var != null;
            
            current.add(new Monitor(var, enter, pos));
        }
        else {
        	// Static methods lock the class object.
        	
            TempRef runtimeClass = newValue(TypeCodes.REFERENCE);
            
            // The class constant is bound to a temp because Monitor takes a reference operand, not
            // a constant.
            current.add(new Assign(runtimeClass, new ClassConstant(currentClassFile().thisClass), pos));

            current.add(new Monitor(runtimeClass, enter, pos));
        }
    }
    
    /**
     * Store the computed order of the blocks in the blocks.
     */
    public void assignOffsets(Code graph)
    {
        // The assigner computes one position per statement id. The loop then copies
        // positions[each.id] into every statement, and it runs from the end because each write is
        // independent of order. positions must have an entry for every statement id in the graph.
        final OffsetAssigner client = new OffsetAssigner(graph);
        final Statement[] blocks = graph.statements;
        int eachStatement;
        
        client.run();
        
        int[] positions = client.positions();
        
        // store the block order in the statements
        for (eachStatement = blocks.length; --eachStatement >= 0;)
        {
        	Statement each = blocks[eachStatement];
            each.position = positions[each.id];
        }
    }
    
    /**
     * Write the code of the graph, unless it is empty.
     * 
     * @param graph
     */
    public void writeCode(Code graph)
    {
        // A graph with no statements produces no code, and the flow analyzer and writer are never
        // created for it.
        if (graph.statementCount == 0) {
            return;
        }
        Graph skeleton;
        {
	        // The analyzer is picked by createFlowAnalyzer and applied to the whole graph. Its
	        // control-flow graph and its negated numbering then feed the writer.
	        final FlowAnalyzer analyzer = createFlowAnalyzer();
	        
	        graph.apply(analyzer);
	        
            // Retrieve flow graph.
        	skeleton = analyzer.graph;
            int[] numbers = analyzer.negated();
	        Object temps = null;
            
	        final CodeWriter writer = new CodeWriter(graph, skeleton, environment);
	        
	        // prepare runs on the writer before write, which receives the analyzer's numbering.
	        writer.prepare();
	        
            writer.write(numbers);
        }
    }
    
    protected FlowAnalyzer createFlowAnalyzer() {
    	// Graphs that record shared labels are analyzed by SharedVariableChecker. All others use
    	// the plain FlowAnalyzer.
    	return currentGraph().sharedLabels != null ? new SharedVariableChecker(environment) : new FlowAnalyzer(environment);
    }
    
    /**
     * Translate and copy statements in the prepared basic blocks.
     */
    protected void translateBlocks()
    {
    	// Blocks are translated strictly in array order. A block that falls through leaves
    	// currentStack set, and translateBlock merges that stack into the next block together with
    	// its registered incoming stacks.
    	final Statement[] blocks = currentGraph().statements;
        int zero;
        int index;
        
        for (index = -1, zero = blocks.length; ++index < zero;)
        {
        	final Statement first = blocks[index];
        	
            translateBlock(first);
        }
    }
    
    /**
     * Translate and copy statements in one basic block.
     */
    public void translateBlock(Statement block)
    {
    	// Unreachable blocks are skipped without touching currentStack. A reachable block gets its
    	// stack from the merge of the fall-through stack and its incoming stacks, or a fresh empty
    	// one when both are missing. Its instructions are then visited in bytecode order.
    	final MethodInfo method = currentMethod();

        // return directly if block has a mark that disables its translation
        if (!block.reachable) {
            return;
        }

        // store the block in the context of the current transform
        currentBlock = block;

        // initialize/merge the stack
        if (block.incomingStacks != null)
        {
        	// lastIncoming is the index of the last registered stack, so mergeStacks treats it as
        	// a count minus one.
        	OperandStack[] toMerge = block.incomingStacks;
            int lastInput = block.lastIncoming;
            
            currentStack = mergeStacks(currentStack, toMerge, lastInput);
        }
        else if (currentStack == null) {
            // Neither incoming stacks nor a fall-through stack: start from an empty one.
            currentStack = new OperandStack(method.maxStack, this);
        }
        
        OperandStack stack = currentStack;
        // Marks the block this stack belongs to. mergeSlot appends its reconciling assignments to
        // the source block of each input stack.
        stack.source = block;
        final Instruction[] ops = method.instructions;
        assert ops != null;

        // ops is indexed by bytecode offset, so the walk jumps by each instruction's length and
        // only reads the entries where instructions start.
        for (int offset = block.start, excluded = block.end; offset < excluded; )
        {
        	final Instruction each = ops[offset];
            
            each.accept(this);
            
            offset += each.length();
        }
    }
    
    /**
     * Merge stack inputs of specified input blocks into the specified stack.
     */
    public OperandStack mergeStacks(@Nullable OperandStack stack, final OperandStack[] inputs, int inLen)
    {
        // Create stack to merge.
        
    	OperandStack self;
    	// Gathers every stack reaching the block into upperBounds, with the stack that serves as
    	// the reference at index 0. After this step inLen is the highest index in upperBounds in
    	// both branches. For example, a fall-through stack plus two incoming stacks (lastIncoming
    	// 1) gives upperBounds of length 3, and inLen becomes 2.
    	OperandStack[] upperBounds;
        
        if (stack == null) {
            if (inLen == 0) {
                // A block with exactly one incoming stack and no fall-through takes that stack
                // object as is, with no copy and no checks.
                return inputs[0];
            }
            upperBounds = new OperandStack[inLen + 1];
            
            java.lang.System.arraycopy(inputs, 0, upperBounds, 0, inLen + 1);
            self = upperBounds[0];
            assert self != null;
        }
        else {
        	upperBounds = new OperandStack[inLen + 2];
        	inLen++;
            
            java.lang.System.arraycopy(inputs, 0, upperBounds, 1, inLen);
            upperBounds[0] = stack;
            self = stack;
        }
        
        // Merge stacks.

        int top = self.top;
        
        // Check stack depth.
        
        for (int eachIn = inLen + 1; --eachIn >= 1;)
        {
            // Every input must have the same top index as the reference stack. Any difference in
            // depth aborts translation through failMerge.
            if (top != upperBounds[eachIn].top) {
                failMerge(self);
            }
        }
        
        // The result starts as a copy of the reference stack. A slot is replaced only when some
        // input holds a different Literal object there, since identical objects need no
        // reconciliation.
        OperandStack newStack = new OperandStack(self);
        
        // Check stack content.
        
        for (int slot = top + 1; --slot >= 0;)
        {
        	// Slots are scanned from top down to 0, and one differing input is enough to merge
        	// that slot across all inputs. For example, if two predecessors pushed different temps
        	// in slot 0, slot 0 becomes a fresh merged temp while matching slots above it stay
        	// shared.
        	Literal each = self.slots[slot];
            
            for (int upper = inLen + 1; --upper >= 1;)
            {
            	OperandStack other = upperBounds[upper];
                
                if (each != other.slots[slot])
                {
                    newStack.slots[slot] = mergeSlot(upperBounds, slot);
                    
                    break;
                }
            }
        }
        
        return newStack;
    }
    
    /**
     * Picks the register that holds a merged stack slot, then appends an Assign of each
     * predecessor's value into it at the end of that predecessor's source block, with offset -1.
     * If one input stack has no source, its existing slot value becomes the register, because no
     * block exists where its value could be assigned. Two such stacks make the choice ambiguous
     * and raise a LoadException.
     */
    protected TempRef mergeSlot(OperandStack[] inputStacks, int index)
    {
        OperandStack defStack = null;
        
        int eachInput;
        int abnormalCount = 0;
        
        for (eachInput = inputStacks.length; --eachInput >= 0;)
        {
            if (inputStacks[eachInput].source == null) {
                defStack = inputStacks[eachInput];
                abnormalCount++;
            }
        }
        
        TempRef reg;
        
        if (abnormalCount > 0)
        {
            assert defStack != null;
            
            if (abnormalCount > 1)
            {
                // If there is more than one stack with no explicit predecessor, we cannot tell which stack is the current one.
                throw new LoadException().withCode(46);
            }
            reg = (TempRef) defStack.slots[index];
        }
        else {
        	// When every input has a source block, the register is a new temp typed by combining
        	// the kinds of all the input slots.
        	byte type = mergeType(inputStacks, index);
            
            reg = newValue(type);
        }
        
        for (eachInput = inputStacks.length; --eachInput >= 0;)
        {
        	OperandStack relatedStack = inputStacks[eachInput];

            Statement relatedBlock = relatedStack.source;
            
            if (relatedBlock != null)
            {
                relatedBlock.add(new Assign(reg, relatedStack.slots[index], -1));
            }
        }
        
        return reg;
    }
    
    /**
     * Folds the kinds of one slot across all inputs, starting from the first. References, floats,
     * doubles and longs must match exactly. byte, short and char widen: byte then short gives
     * short, and any mix with char gives int. A boolean only merges with ints that are
     * boolean-like, and the result stays boolean. Any other mix calls failMerge, which throws.
     */
    protected byte mergeType(OperandStack[] inputStacks, int index)
    {
        byte resultType = inputStacks[0].slots[index].kind;
        
        boolean allBooleanLike = isBooleanLike(inputStacks[0].slots[index]);
        
        for (int flow = inputStacks.length; --flow >= 1;)
        {
        	OperandStack each = inputStacks[flow];
            
            Literal constant = each.slots[index];
            // The running flag includes the current input before the switch reads it. For example,
            // boolean then IntConstant 1 stays boolean, while boolean then IntConstant 2 fails.
            allBooleanLike &= isBooleanLike(constant);
            
            switch (constant.kind)
            {
	            // reference, float, double, long
	            case 3:
	            case 6:
	            case 7:
	            case 11:
	            {
	            	if (resultType != constant.kind)
	            	{
	            		failMerge(each);
	            	}
	            	continue;
	            }
	            // boolean
	            case 4:
	            {
	            	if (resultType != 4 && !allBooleanLike)
	            	{
	            		failMerge(each);
	            	}
	            	resultType = 4;
	            	continue;
	            }
	            // char
	            case 5:
	            {
	            	// Example: byte, short, char folds as byte, then short (9), then int (10) when
	            	// char meets the short.
	            	if ((resultType == 8) || (resultType == 9))
	            	{
	            		resultType = 10;
	            	}
	            	else if ((resultType != 10) && (resultType != 5))
	            	{
	            		failMerge(each);
	            	}
	            	continue;
	            }
	            // byte
	            case 8:
	            {
	            	if ((resultType != 8) && (resultType != 9) && (resultType != 10))
	            	{
	            		if (resultType == 5) {
	            			resultType = 10;
	            		}
	            		else {
	            			failMerge(each);
	            		}
	            	}
	            	continue;
	            }
	            // short
	            case 9:
	            {
	            	if (resultType == 8)
	            	{
	            		resultType = 9;
	            	}
	            	else if ((resultType != 9) && (resultType != 10))
	            	{
	            		if (resultType == 5) {
	            			resultType = 10;
	            		}
	            		else {
	            			failMerge(each);
	            		}
	            	}
	            	continue;
	            }
	            // int
	            case 10:
	            {
	            	if ((resultType == 8) || (resultType == 9) || (resultType == 5))
	            	{
	            		resultType = 10;
	            	}
	            	else if ((resultType != 10) && !((resultType == 4) && allBooleanLike))
	            	{
	            		failMerge(each);
	            	}
	            	continue;
	            }
	            default:
	            {
	            	failMerge(each);
	            }
            }
        }
        
        return resultType;
    }
    
    /**
     * Test if a value may be used as a boolean.
     * <p>
     * true: booleans, non-constant ints and the int constants 0 and 1
     * 
     * @param constant
     * @return
     */
    private static boolean isBooleanLike(Literal constant)
    {
        if (constant.kind == 4) {
            return true;
        }
        if (constant.kind == 10) {
            // A constant int is boolean-like only if its value is 0 or 1. A non-constant int
            // cannot be ruled out, so it is accepted.
            if (constant.isConstant())
            {
            	IntConstant top = (IntConstant) constant;
                return top.value == 0L || top.value == 1L;
            }
            return true;
        }
        return false;
    }
    
    /**
     * Reports the mismatch at the end offset of the source block of the offending stack, and
     * always throws. This is why the callers' continue or loop after it is never reached on
     * failure.
     */
    private void failMerge(OperandStack topStack)
    {
    	Statement statement = topStack.source;
        assert statement != null;
        throw new LoadErrorFormatter().stackMismatch(describeMethod(), statement.end);
    }
    
    /**
     * Create a constant.
     */
    protected IntConstant constant(byte repr, long bitPattern)
    {
        // Floats and doubles arrive as raw IEEE bit patterns and are decoded, then re-encoded
        // through the environment's constant encoder. Other kinds keep their bits unchanged.
        if (repr == 6)
        {
        	float intBitsToFloat = Float.intBitsToFloat((int) bitPattern);
            bitPattern = environment.constantEncoder().encodeFloat(intBitsToFloat);
        }
        else if (repr == 7)
        {
        	double longBitsToDouble = Double.longBitsToDouble(bitPattern);
            bitPattern = environment.constantEncoder().encodeDouble(longBitsToDouble);
        }
        
        return new IntConstant(repr, bitPattern);
    }

    // Instruction handling --------------------------------------------------------------
    
    protected Literal loadConstant(final int index, final int offset)
    {
        return loadConstantPool(currentClassFile(), index, offset);
    }
    
    /**
     * The constant's type code picks the path. Class and String entries become reference constants
     * that are assigned into a new temp at the instruction's offset, and that temp is what gets
     * pushed. Numeric entries are returned as constants directly, with no statement added. String
     * contents are also registered with the graph through addString. Any other tag raises an
     * invalid-constant error naming the class file.
     */
    protected Literal loadConstantPool(ClassFile classFile, final int constantNumber, final int offset)
    {
    	byte repr = ConstantReader.typeOf(classFile, constantNumber);
        
        switch (repr)
        {
	        // reference
	        case 3:
	        {
	        	IntConstant value;
	            
	            switch (ConstantReader.tagOf(classFile, constantNumber))
	            {
		            // CONSTANT_Class
		            case 7:
		            {
		                TypeRef key = ConstantReader.classRef(classFile, constantNumber, environment.typeRegistry(), constantPoolOf());
		                value = new ClassConstant(key);
		                break;
		            }

		            // CONSTANT_String
		            case 8:
		            {
		                char[] eachChar = ConstantReader.string(classFile, constantNumber, environment.stringTable());
		                
		                currentGraph().addString(eachChar);
		                value = new StringConstant(eachChar);
		                break;
		            }
	
		            default:
		            {
		                throw new LoadErrorFormatter().invalidConstant(classFile.toString());
		            }
	            }
	            
	            TempRef link = newValue(TypeCodes.REFERENCE);
	            
	            Assign assign = new Assign(link, value, offset);
	            currentBlockOps().add(assign);
	            return link;
	        }
	        // float, int
	        case 6:
	        case 10:
	        {
	            return constant(repr, ConstantReader.intBits(classFile, constantNumber));
	        }
	        // double, long
	        case 7:
	        case 11:
	        {
	            return constant(repr, ConstantReader.longBits(classFile, constantNumber));
	        }
	        default:
	        {
	            throw new LoadErrorFormatter().invalidConstant(classFile.toString());
	        }
        }
    }
    
    /**
     * Create a temporary that holds a value of the given type.
     */
    public TempRef newValue(byte dataSize) {
        // Temps are allocated by the current graph, so this requires currentGraph to be set.
        return currentGraph().newTemp(dataSize);
    }

    @Override
    public void visitNop(Instruction op)
    {
    }
    
    // -----------------------------------------------------------------------------------
    // 0x57-0x5f: pop, pop2, dupN, swap
    
    @Override
    public void visitStackOp(Instruction oper)
    {
        // Stack operations get the current block and the instruction offset, so the operand stack
        // can emit statements when a duplicate needs them. swap only reorders slots.
        final Statement instructions = currentBlockOps();
        final OperandStack stack = currentStackOps();
        switch (oper.opcode)
        {
	        // pop
	        case 87: {
			    // pop keeps the popped value alive by assigning it to a fresh temp of the same
			    // kind, instead of dropping it without a statement.
			    Literal val = stack.pop();
			    TempRef result = newValue(val.kind);
			    instructions.add(new Assign(result, val, oper.offset));
			    break;
		    }
	        // pop2
	        case 88: {
			    stack.pop2(instructions, oper.offset);
			    break;
	        }
	        // dup
	        case 89: {
			    stack.dup(instructions, oper.offset);
			    break;
		    }
	        // dup_x1
	        case 90: {
			    stack.dupX1(instructions, oper.offset);
			    break;
		    }
	        // dup_x2
	        case 91: {
			    stack.dupX2(instructions, oper.offset);
			    break;
		    }
	        // dup2
	        case 92: {
			    stack.dup2(instructions, oper.offset);
			    break;
			}
	        // dup2_x1
	        case 93: {
			    stack.dup2X1(instructions, oper.offset);
			    break;
			}
	        // dup2_x2
	        case 94: {
			    stack.dup2X2(instructions, oper.offset);
			    break;
			}
	        // swap
	        case 95: {
			    stack.swap();
			    break;
			}
	        default:
	            break;
        }
    }
    
    // -----------------------------------------------------------------------------------
    // 0x15-0x19: iload, lload, fload, dload, aload
    // 0x1a-0x2d: iload_n, lload_n, fload_n, dload_n, aload_n
    // 0x84: iinc
    
    @Override
    public void visitLoad(final Instruction op)
    {
        Statement block = currentBlockOps();
        OperandStack stack = currentStackOps();
        Code method = currentGraph();
        
        // The label is looked up at the instruction's own offset, whereas stores look it up just
        // after the instruction. The Load statement is emitted and the label object itself is
        // pushed.
        int score = localIndex(op);

        final Label create = method.localLabel(op.offset, score, op.opcode);
        
        block.add(new Load(create, op.offset));
        stack.push(create);
    }
    
    // -----------------------------------------------------------------------------------
    // 0x01: aconst_null
    // 0x02-0x08: iconst_m1, iconst_n
    // 0x09-0x0a: lconst_n
    // 0x0b-0x0d: fconst_n
    // 0x0e-0x0f: dconst_n
    // 0x10: bipush
    // 0x11: sipush
    // 0x12: ldc
    // 0x13: ldc_w
    // 0x14: ldc2_w

    @Override
    public void visitConstant(Instruction oper) {
		Statement instructions = currentBlockOps();
		OperandStack stack = currentStackOps();
		Literal constant;
		
		switch (oper.opcode)
		{
			// aconst_null
			case 1:
			{
				// aconst_null is bound to a reference temp with an explicit Assign. The other
				// constants below are pushed as bare constants without a statement.
				IntConstant nullConstant = constant(TypeCodes.REFERENCE, 0L);
				TempRef reg = newValue(TypeCodes.REFERENCE);
				instructions.add(new Assign(reg, nullConstant, oper.offset));
				stack.push(reg);
				return;
			}
			case 2:
				constant = constant((byte) 10, -1L);
				break;
			case 3:
				constant = constant((byte) 10, 0L);
				break;
			case 4:
				constant = constant((byte) 10, 1L);
				break;
			case 5:
				constant = constant((byte) 10, 2L);
				break;
			case 6:
				constant = constant((byte) 10, 3L);
				break;
			case 7:
				constant = constant((byte) 10, 4L);
				break;
			case 8:
				constant = constant((byte) 10, 5L);
				break;
			case 9:
				constant = constant((byte) 11, 0L);
				break;
			case 10:
				constant = constant((byte) 11, 1L);
				break;
			case 11:
				constant = constant((byte) 6, Float.floatToIntBits(0.0F));
				break;
			case 12:
				constant = constant((byte) 6, Float.floatToIntBits(1.0F));
				break;
			case 13:
				constant = constant((byte) 6, Float.floatToIntBits(2.0F));
				break;
			case 14:
				constant = constant((byte) 7, Double.doubleToLongBits(0.0));
				break;
			case 15:
				constant = constant((byte) 7, Double.doubleToLongBits(1.0));
				break;
			// bipush
			case 16:
				// bipush and sipush read signed operands and produce byte (8) and short (9)
				// constants, which the merge rules later widen as needed. For example, bipush -1
				// yields a byte constant holding -1.
				constant = constant((byte) 8, oper.readByte(1));
				break;
			// sipush
			case 17:
				constant = constant((byte) 9, oper.readShort(1));
				break;
			// ldc
			case 18:
				constant = loadConstant(oper.readUnsignedByte(1), oper.offset);
				break;
			// ldc_w
			case 19:
				constant = loadConstant(oper.readUnsignedShort(1), oper.offset);
				break;
			// ldc2_w
			case 20:
				// ldc2_w goes through the same lookup as ldc_w, because loadConstantPool picks the
				// long or double path from the pool entry itself.
				constant = loadConstant(oper.readUnsignedShort(1), oper.offset);
				break;
			default:
				throw new LoadException().withCode(46);
		}
		
		stack.push(constant);
	}
    
    // -----------------------------------------------------------------------------------
    // 0x36-0x3a: xstore
    // 0x3b-0x4e: xstore_n
    
    @Override
    public void visitStore(Instruction op)
    {
        // The value is popped and detach is called on the target local before the Assign, the same
        // order iinc uses. The written label is looked up at offset plus length, the point just
        // after the store, while a load of the same local reads its label at the load's own
        // offset.
        Statement block = currentBlockOps();
        OperandStack stack = currentStackOps();
        Code graph = currentGraph();
        int index = localIndex(op);
        Literal value = stack.pop();
        stack.detach(index, block, op.offset);
        Label label = graph.localLabel(op.offset + op.length(), index, op.opcode);
        block.add(new Assign(label, value, op.offset));
    }
    
    // -----------------------------------------------------------------------------------
    // 0x2e-0x35: xaload

    @Override
    public void visitArrayLoad(Instruction op)
    {
		// The index sits above the array reference on the stack, so it is popped first. The
		// element type comes from the opcode, for example 10 for iaload and 5 for caload.
		Statement block = currentBlockOps();
		OperandStack stack = currentStackOps();
		
		byte storeType = typeOfOpcode(op);
		
		Literal index = stack.pop();
		TempRef array = (TempRef) stack.pop();
		TempRef result = newValue(storeType);
		stack.push(result);
		
		block.add(new ArrayLoad(array, index, result, storeType, op.offset));
    }
    
    // -----------------------------------------------------------------------------------
    // 0x4f-0x56: xastore
    
    @Override
    public void visitArrayStore(Instruction op)
    {
        // Pops in reverse push order (value, index, array) and pushes nothing.
        Statement block = currentBlockOps();
        OperandStack stack = currentStackOps();
        
        byte arrayKind = typeOfOpcode(op);
        
        Literal value = stack.pop();
        Literal index = stack.pop();
        TempRef array = (TempRef) stack.pop();
        
        block.add(new ArrayStore(array, index, value, arrayKind, op.offset));
    }
    
    // -----------------------------------------------------------------------------------
    // 0x60-0x73: xadd, xsub, xmul, xdiv, xrem
    // 0x78-0x83: xshl, xshr, xushr, xand, xor, xxor
    // 0x94-0x98: lcmp, fcmpx, dcmpx

    @Override
    public void visitArithmetic(Instruction oper)
    {
        // Maps the opcode to an operator code, types the result temp through typeOfOpcode, and
        // emits one Step. The right operand is popped first. For example, isub with stack [a, b]
        // emits temp = op 2 (a, b), and the temp replaces both on the stack. The comparisons lcmp,
        // fcmpl/g and dcmpl/g are typed int by typeOfOpcode.
        Statement block = currentBlockOps();
        OperandStack stack = currentStackOps();
        int arithmeticOp = 0;
        
        switch (oper.opcode)
        {
	        // ior, lor
	        case -128:
	        // Opcodes at 0x80 and above appear as negative values because Java bytes are signed.
	        // For example, ior (0x80) is -128.
	        case -127:
	            arithmeticOp = 11;
	            break;
	        // ixor, lxor
	        case -126:
	        case -125:
	            arithmeticOp = 10;
	            break;
	        // lcmp
	        case -108:
	            arithmeticOp = 12;
	            break;
	        // fcmpl, dcmpl
	        case -107:
	        case -105:
	            arithmeticOp = 19;
	            break;
	        // fcmpg, dcmpg
	        case -106:
	        case -104:
	            arithmeticOp = 20;
	            break;
	        // xadd
	        case 96:
	        case 97:
	        case 98:
	        case 99:
	            arithmeticOp = 1;
	            break;
	        // xsub
	        case 100:
	        case 101:
	        case 102:
	        case 103:
	            arithmeticOp = 2;
	            break;
	        // xmul
	        case 104:
	        case 105:
	        case 106:
	        case 107:
	            arithmeticOp = 3;
	            break;
	        // xdiv
	        case 108:
	        case 109:
	        case 110:
	        case 111:
	            arithmeticOp = 4;
	            break;
	        // xrem
	        case 112:
	        case 113:
	        case 114:
	        case 115:
	            arithmeticOp = 5;
	            break;
	        // ishl, lshl
	        case 120:
	        case 121:
	            arithmeticOp = 6;
	            break;
	        // ishr, lshr
	        case 122:
	        case 123:
	            arithmeticOp = 7;
	            break;
	        // iushr, lushr
	        case 124:
	        case 125:
	            arithmeticOp = 8;
	            break;
	        // iand, land
	        case 126:
	        case 127:
	            arithmeticOp = 9;
	            break;
	        default:
	            break;
        }
        
        TempRef tempVar = newValue(typeOfOpcode(oper));
        
        Literal last = stack.pop();
        Literal previous = stack.pop();
        
        stack.push(tempVar);
        
        block.add(createStep(arithmeticOp, tempVar, previous, last, oper.offset));
    }
    
    // -----------------------------------------------------------------------------------
    // 0x84: iinc
    // 0x74-0x77: xneg

    @Override
    public void visitIncrementOrNegate(final Instruction oper) {
		// iinc reads the local at this instruction's offset and writes a new label just after it,
		// as load and store do. The result is an operator-1 Step (the code xadd uses) of the old
		// label and the increment. Negation reuses operator 2 (the code xsub uses) with no second
		// operand.
		Statement origin = currentBlockOps();
		OperandStack stack = currentStackOps();
		Code scan = currentGraph();
		final Step step;
		switch (oper.opcode)
		{
			// iinc
			case -124:
			{
				int localIndex = localIndex(oper);
				
				Label useGraph = scan.localLabel(oper.offset, localIndex, oper.opcode);
				Label updated = scan.localLabel(oper.offset + oper.length(), localIndex, oper.opcode);
				
				short minEdge;
				// The increment is a signed byte at operand 2, or a signed short at operand 3 when
				// the instruction is wide. For example, iinc 3, -1 adds the constant -1 typed like
				// the local.
				if (!oper.wide)
				{
					minEdge = oper.readByte(2);
				}
				else
				{
					minEdge = oper.readShort(3);
				}
				IntConstant goalCount = constant(updated.kind, minEdge);
				stack.detach(localIndex, origin, oper.offset);
				origin.add(new Load(useGraph, oper.offset));
				
				step = createStep(1, updated, useGraph, goalCount, oper.offset);
				break;
			}
			
			// ineg, lneg, fneg, dneg
			case 116:
			case 117:
			case 118:
			case 119:
			{
				Literal generate = stack.pop();
				
				TempRef nullTest = newValue(typeOfOpcode(oper));
				step = createStep(2, nullTest, generate, null, oper.offset);
				stack.push(nullTest);
				break;
			}
			
			default:
				throw new AssertionError();
		}
		origin.add(step);
	}

    /**
     * Every arithmetic, increment and negate statement is built here, so a subclass can swap in
     * its own Step type.
     */
    protected Step createStep(int operator, TempRef r, Literal value1, @Nullable Literal value2, int oriJava)
    {
    	return new BinaryAssign(operator, r, value1, value2, oriJava);
    }

    // -----------------------------------------------------------------------------------
    // 0x85-0x93: conversions
    
    @Override
    public void visitConversion(Instruction oper)
    {
		// Each conversion becomes a plain Assign into a temp of the target type. For example, i2l
		// (opcode -123) gets type 11 from typeOfOpcode.
		Statement block = currentBlockOps();
		OperandStack stack = currentStackOps();
		
		Literal differentValue = stack.pop();
		
		TempRef duplicateToPoint = newValue(typeOfOpcode(oper));
		
		Assign s1 = new Assign(duplicateToPoint, differentValue, oper.offset);
		
		stack.push(duplicateToPoint);
		
		block.add(s1);
    }
    
    // -----------------------------------------------------------------------------------
    // 0xac-0xb1: xreturn, return
    
    @Override
    public void visitReturn(Instruction oper)
    {
        Statement block = currentBlockOps();
        OperandStack stack = currentStackOps();
        Code graph = currentGraph();
        
        // return (0xb1) has no value
        if (oper.opcode != -79)
        {
            // A value return stores the popped value in the graph's result temp. Plain return
            // (-79) has no value, and the result temp is left alone.
            Literal value = stack.pop();
            TempRef result = graph.resultValue();
            assert result != null;
            block.add(new Assign(result, value, oper.offset));
        }
        
        // Synchronized methods leave through the exit block that releases the monitor.
        if (graph.method.isSynchronized())
        {
            // A synchronized method jumps to the shared exit block, which releases the lock and
            // adds the Guard, so no Guard or exit is registered here.
            Goto jump = new Goto(oper.offset);
            block.jump = jump;
            block.close();
            Statement exitBlock = graph.exitBlock;
            assert exitBlock != null;
            jump.setTarget(exitBlock);
            exitBlock.addPredecessor(block);
            currentStack = null;
            return;
        }
        
        // Every other return guards the result with the method's return type, closes the block and
        // registers it as an exit. Clearing currentStack keeps the next block from inheriting this
        // stack.
        byte type = graph.method.returnType.type;
        block.add(new Guard(graph.resultValue(), type, oper.offset));
        block.close();
        graph.addExit(block);
        currentStack = null;
    }
    
    // -----------------------------------------------------------------------------------
    // 0xbe: arraylength
    
    @Override
    public void visitArrayLength(Instruction op)
    {
        Statement block = currentBlockOps();
        OperandStack stack = currentStackOps();
        Literal array = stack.pop();
        // The length temp uses the environment's array-length type, not a fixed int code.
        TempRef length = newValue(environment.arrayLengthType());
        ArrayLength statement = new ArrayLength(length, array, op.offset);
        stack.push(length);
        block.add(statement);
    }

    // -----------------------------------------------------------------------------------
    // 0xbf: athrow

    @Override
    public void visitThrow(Instruction op)
    {
		// A throw closes the block as a graph exit, and the next block starts without a
		// fall-through stack.
		Statement throwSt = currentBlockOps();
		OperandStack stack = currentStackOps();
		Code graph = currentGraph();
		
		Literal toThrow = stack.pop();
		
		throwSt.add(new Throw(toThrow, op.offset));
		
		throwSt.close();
		graph.addExit(throwSt);
		
		currentStack = null;
    }
    
    // -----------------------------------------------------------------------------------
    // 0xc2-0xc3: monitorenter, monitorexit
    
    @Override
    public void visitMonitor(Instruction op)
    {
        Statement block = currentBlockOps();
        Literal lock = currentStackOps().pop();
        // monitorenter is 0xc2 (-62 as a signed byte). Every other opcode routed here is treated
        // as an exit.
        boolean enter = op.opcode == -62;
        block.add(new Monitor(lock, enter, op.offset));
    }
    
    // -----------------------------------------------------------------------------------
    // 0x99-0x9e: ifxx
    // 0x9f-0xa6: if_icmpxx, if_acmpxx
    // 0xc6-0xc7: ifnull, ifnonnull
    
    @Override
    public void visitConditionalJump(Instruction op) {
		// Builds a Compare jump from the two operands and attaches it to the block as its jump.
		// The block is not closed and currentStack stays set, so the following block receives this
		// stack as its fall-through input. Only a forward branch (positive offset) registers a
		// copy of the stack on its target, while every branch records the predecessor edge.
		Statement instructions = currentBlockOps();
		OperandStack stack = currentStackOps();
		Code graph = currentGraph();
		
		int cmpType = conditionOf(op);
	
		Literal leftStart;
		Literal nextVirtual;
		switch (op.opcode)
		{
			// ifxx: compare with zero
			case -103:
			// The single-operand comparisons compare against a zero constant of the operand's own
			// kind, and ifnull/ifnonnull compare against the environment's null reference.
			case -102:
			case -101:
			case -100:
			case -99:
			case -98:
				leftStart = stack.pop();
				nextVirtual = constant(leftStart.kind, 0L);
				break;
			// if_icmpxx, if_acmpxx
			case -97:
			case -96:
			case -95:
			case -94:
			case -93:
			case -92:
			case -91:
			case -90:
				nextVirtual = stack.pop();
				leftStart = stack.pop();
				break;
			// ifnull, ifnonnull
			case -58:
			case -57:
				leftStart = stack.pop();
				nextVirtual = constant(TypeCodes.REFERENCE, environment.nullReference());
				break;
			default:
				throw new AssertionError();
		}
		
		// The branch offset is a signed short relative to this instruction. For example, a branch
		// at offset 10 with offset -6 targets the block at 4, and isNow is true for it.
		short previous = op.readShort(1);
		int previousType = op.offset + previous;
		
		Goto result = createCompare(cmpType, leftStart, nextVirtual, previous <= 0, op.offset);
		
		instructions.jump = result;
		Statement leftEnd = graph.blocksByOffset[previousType];
		
		if (previous > 0)
		{
			leftEnd.addIncomingStack(new OperandStack(stack));
		}
		result.setTarget(leftEnd);
		leftEnd.addPredecessor(instructions);
	}

    /**
     * The base version ignores isNow. The flag, true for backward or zero-offset branches, is
     * there for subclasses that override this hook.
     */
    protected Goto createCompare(int oper, Literal next, Literal nextVirtual, boolean isNow, int offset) {
		return new Compare(oper, next, nextVirtual, offset);
    }
    
    // -----------------------------------------------------------------------------------
    // 0xa7: goto
    // 0xc8: goto_w
    
    @Override
    public void visitGoto(Instruction oper) {
		Statement rangeSt = currentBlockOps();
		OperandStack stack = currentStackOps();
		Code graph = currentGraph();
		
		int jumpOffset;
		// goto (-89) carries a 16-bit offset and goto_w a 32-bit one. Both are signed and relative
		// to the instruction.
		if (oper.opcode == -89)
		{
			jumpOffset = oper.readShort(1);
		}
		else
		{
			jumpOffset = oper.readInt(1);
		}
		
		// the goto ends the current block
		Goto nextStatement = new Goto(oper.offset);
		rangeSt.jump = nextStatement;
		rangeSt.close();
		
		final Statement target = graph.blocksByOffset[oper.offset + jumpOffset];
		
		// A forward target receives the live stack object itself rather than a copy, which works
		// because currentStack is cleared below and this block never uses it again.
		if (jumpOffset > 0)
		{
			target.addIncomingStack(stack);
		}
		
		nextStatement.setTarget(target);
		target.addPredecessor(rangeSt);
		
		currentStack = null;
	}

    // -----------------------------------------------------------------------------------
    // 0xb2: getstatic

    @Override
    public void visitGetStatic(Instruction oper)
    {
		Statement block = currentBlockOps();
		OperandStack stack = currentStackOps();
		
		char offset = oper.readUnsignedShort(1);
		
		FieldKey field = ConstantReader.fieldRef(currentClassFile(), offset, environment.typeRegistry());
		
		Constants constants = environment.constants();
		// Detects a read of the type field on one of the eight primitive-related classes by
		// reference comparison of the interned names. This is reported through the error handler,
		// and translation of the getstatic continues.
		if (field.getName() == constants.typeField)
		{
			byte[] foundFile = field.getOwner().getName();
			if (foundFile == constants.booleanClass
					||   foundFile == constants.byteClass
					||   foundFile == constants.charClass
					||   foundFile == constants.shortClass
					||   foundFile == constants.intClass
					||   foundFile == constants.longClass
					||   foundFile == constants.floatClass
					||   foundFile == constants.doubleClass)
			{
				// report with the lowercase simple name of the class
				int ofs = ByteArrays.lastIndexOf(foundFile, (byte) '/') + 1;
				// The reported name is the part after the last '/', in lower case. For example, an
				// owner named a/b/Foo gives offset 4 and the name foo.
				assert ofs > 0;
				
				String fileName = new ByteFormatter().append(foundFile, ofs, 
									              foundFile.length - ofs).
									              toString().toLowerCase();
				
				environment.getErrorHandler().report(new LoadErrorFormatter().primitiveTypeAccess(
						      fileName, describeMethod()));
			}
		}
		
		// The result temp's type code comes from the field descriptor.
		final TempRef var = newValue(TypeCodes.of(field.getDescriptor()));
	
		StaticGet result = new StaticGet(var, field, oper.offset);
		
		stack.push(var);
		
		block.add(result);
    }

    // -----------------------------------------------------------------------------------
    // 0xb4: getfield

    @Override
    public void visitGetField(Instruction oper) {
		// Pops the object reference, reads the field into a new temp typed by the descriptor, and
		// pushes that temp.
		Statement block = currentBlockOps();
		OperandStack stack = currentStackOps();
		
		char offset = oper.readUnsignedShort(1);
		
		Literal valueRef = stack.pop();
	
		FieldKey field = ConstantReader.fieldRef(currentClassFile(), offset, environment.typeRegistry());
	
		TempRef virtualReg = newValue(TypeCodes.of(field.getDescriptor()));
		
		FieldPut load = new FieldPut(virtualReg, valueRef, field, oper.offset);
		stack.push(virtualReg);
		
		block.add(load);
	}
    
    // -----------------------------------------------------------------------------------
    // 0xb3: putstatic
    
    @Override
    public void visitPutStatic(Instruction op)
    {
        Statement current = currentBlockOps();
        OperandStack stack = currentStackOps();
        char index = op.readUnsignedShort(1);
        FieldKey field = ConstantReader.fieldRef(currentClassFile(), index, environment.typeRegistry());
        // Pops only the value, since static fields have no receiver.
        Literal value = stack.pop();
        current.add(new StaticPut(field, value, op.offset));
    }
    
    // -----------------------------------------------------------------------------------
    // 0xb5: putfield
    
    @Override
    public void visitPutField(Instruction op)
    {
        Statement current = currentBlockOps();
        OperandStack stack = currentStackOps();
        char index = op.readUnsignedShort(1);
        // The value sits above the object reference, so it is popped first.
        Literal value = stack.pop();
        Literal object = stack.pop();
        FieldKey field = ConstantReader.fieldRef(currentClassFile(), index, environment.typeRegistry());
        current.add(new FieldStore(object, field, value, op.offset));
    }
    
    // -----------------------------------------------------------------------------------
    // 0xb6-0xb8: invokevirtual, invokespecial, invokestatic
    // 0xb9: invokeinterface
    
    @Override
    public void visitInvoke(Instruction oper) {
			Statement block = currentBlockOps();
			OperandStack stack = currentStackOps();
			
			MethodKey classInfo = ConstantReader.methodRef(currentClassFile(), oper.readUnsignedShort(1), environment.typeRegistry());
			
			// invokevirtual falls to the default nature 4, and only invokestatic skips popping a
			// receiver.
			int isStatic = 0;
			int nature;
			switch (oper.opcode)
			{
				// invokespecial
				case -73:
					nature = 2;
					break;
				// invokestatic
				case -72:
					nature = 3;
					isStatic = 1;
					break;
				// invokeinterface
				case -71:
					nature = 1;
					break;
				default:
					nature = 4;
					break;
			}
			
			// 12 is void
			byte typeCode = classInfo.returnType();
			// Return type code 12 (void) gets no result temp and pushes nothing after the call.
			TempRef result;
			if (typeCode == 12)
			{
				result = null;
			}
			else
			{
				result = newValue(typeCode);
			}
			
			// The argument count is one less than the number of parts splitDescriptor returns.
			// Arguments are popped from last to first, so lowerRank[0] is the first argument. The
			// receiver lies below them and is popped afterwards.
			int eachParam = ConstantReader.splitDescriptor(classInfo.getDescriptor()).length - 1;
			Literal[] lowerRank = new Literal[eachParam];
			while (--eachParam >= 0)
			{
				lowerRank[eachParam] = stack.pop();
			}
			
			TempRef receiver;
			if (isStatic != 0)
			{
				receiver = null;
			}
			else
			{
				receiver = (TempRef) stack.pop();
			}
			
			block.add(new Invoke((byte) nature, classInfo, lowerRank, receiver, result, oper.offset));
		
			if (typeCode != 12)
			{
				assert result != null;
				stack.push(result);
			}
		}

    // -----------------------------------------------------------------------------------
    // 0xc0: checkcast

    @Override
    public void visitCheckCast(Instruction oper) {
		Statement instructions = currentBlockOps();
		OperandStack stack = currentStackOps();
		
		TypeRef klass = ConstantReader.classRef(currentClassFile(), oper.readUnsignedShort(1), environment.typeRegistry(), constantPoolOf());
		
		Literal previous = stack.pop();
	  
		Cast cast2 = new Cast(previous, klass, oper.offset);
		
		// A checkcast creates no new value: the same literal goes back on the stack after the Cast
		// statement is recorded.
		stack.push(previous);
	
		instructions.add(cast2);
	}
    
    // -----------------------------------------------------------------------------------
    // 0xc1: instanceof

    @Override
    public void visitInstanceOf(Instruction oper)
    {
    	Statement block = currentBlockOps();
		OperandStack stack = currentStackOps();
		
		TypeRef userClass = ConstantReader.classRef(currentClassFile(), oper.readUnsignedShort(1), environment.typeRegistry(), constantPoolOf());
		
		Literal lowerRank = stack.pop();
		
		// 4 is boolean
		TempRef dynamicRef = newValue((byte) 4);
		
		// The result temp is typed boolean (4), so the merge rules treat it as boolean-like.
		InstanceOf mn = new InstanceOf(dynamicRef, lowerRank, userClass, oper.offset);
		
		stack.push(dynamicRef);
	
		block.add(mn);
    }
    
    // -----------------------------------------------------------------------------------
    // 0xbb: new

    @Override
    public void visitNew(Instruction op)
    {
    	Statement block = currentBlockOps();
		OperandStack stack = currentStackOps();
		
		// The class reference is used as a TypeKey and the new object goes into a fresh reference
		// temp through an Empty statement.
		TypeKey parseConst = (TypeKey) ConstantReader.classRef(currentClassFile(), op.readUnsignedShort(1), environment.typeRegistry(), constantPoolOf());
	
		TempRef binding = newValue(TypeCodes.REFERENCE);
		
		Empty instr = new Empty(binding, parseConst, op.offset);
		stack.push(binding);
		block.add(instr);
	}
    
    // -----------------------------------------------------------------------------------
    // 0xbc: newarray
    // 0xbd: anewarray
    
    @Override
    public void visitNewArray(Instruction op)
    {
        Statement current = currentBlockOps();
        OperandStack stack = currentStackOps();
        
        Literal size = stack.pop();
        ConstantPool constants = constantPoolOf();
        final ArrayType resultType;
        // newarray
        if (op.opcode == -68)
        {
            // newarray reads a primitive element code from operand 1 and builds a one-dimensional
            // array type.
            byte firstRank = op.readByte(1);
            resultType = new ArrayType(firstRank, 1, constants);
        }
        else 
        {
            TypeRef parseClass = ConstantReader.classRef(currentClassFile(), op.readUnsignedShort(1), environment.typeRegistry(), constants);
            
            // For anewarray, an array element class yields a type built from that existing array
            // type, and any other class yields a one-dimensional array of it.
            if (parseClass.isArray())
            {
                resultType = new ArrayType((ArrayType) parseClass, constants);
            }
            else
            {
                resultType = new ArrayType((TypeKey) parseClass, 1, constants);
            }
        }
        TempRef result = newValue(TypeCodes.REFERENCE);
        NewArray operation = new NewArray(result, size, op.offset, resultType);
        
        stack.push(result);
        
        current.add(operation);
    }
    
    /**
     * Pool lookups for class references go through the current method's constant pool, so a graph
     * must be in progress.
     */
    public ConstantPool constantPoolOf()
    {
    	return currentMethod().constantPool();
    }
    
    // -----------------------------------------------------------------------------------
    // 0xc5: multianewarray
    
    @Override
    public void visitMultiNewArray(Instruction op)
    {
    	Statement block = currentBlockOps();
		OperandStack stack = currentStackOps();
		
		// The dimension count is the unsigned byte at operand 3, and the class index is at operand
		// 1. Lengths are popped from last to first, so lengths[0] is the outermost dimension.
		char dimensions = op.readUnsignedByte(3);
		final Literal[] lengths = new Literal[dimensions];
		for (int index = dimensions; --index >= 0; )
		{
			lengths[index] = stack.pop();
		}
		
		ConstantPool pool = constantPoolOf();
		ArrayType parseClass = ConstantReader.arrayRef(currentClassFile(), op.readUnsignedShort(1), environment.typeRegistry(), pool);
		assert dimensions <= parseClass.getDimensions();
		
		TempRef newObjectRef = newValue(TypeCodes.REFERENCE);
		NewMultiArray statement = new NewMultiArray(newObjectRef, lengths, op.offset, parseClass);
		
		stack.push(newObjectRef);
		
		block.add(statement);
    }
    
    // -----------------------------------------------------------------------------------
    // 0xaa: tableswitch

    @Override
    public void visitTableSwitch(Instruction oper)
    {
		Statement current = currentBlockOps();
		OperandStack stack = currentStackOps();
		Code graph = currentGraph();
		
		int currentOffset = oper.offset;
		Statement[] allBlocks = graph.blocksByOffset;
		
		// the operands are aligned on 4 bytes
		int currentIndex = (currentOffset + 1 + 3 & ~3) - currentOffset;
		
		// currentIndex is the distance from the opcode to the first 4-byte-aligned operand. For
		// example, at offset 5 the aligned position is 8, so currentIndex is 3. The default offset
		// sits there, low at +4, high at +8, and the jump table starts at +12.
		int low = oper.readInt(currentIndex + 4);
		int high = oper.readInt(currentIndex + 8);
		
		Literal key = stack.pop();
	  
		// The default target and each table target get their own copy of the remaining stack and a
		// predecessor edge. A target listed several times receives one stack and one edge per
		// listing.
		Statement defaultBlock = allBlocks[currentOffset + oper.readInt(currentIndex)];
		defaultBlock.addIncomingStack(new OperandStack(stack));
		defaultBlock.addPredecessor(current);
		
		// The table has high - low + 1 entries of 4 bytes each. For example, low 2 and high 4 give
		// 3 targets.
		int length = high - low + 1;
		Statement[] list = new Statement[length];
		currentIndex += 12;
		
		for (int i = 0; i < length; i++)
		{
			Statement handler = allBlocks[currentOffset + oper.readInt(currentIndex)];
			list[i] = handler;
			handler.addIncomingStack(new OperandStack(stack));
			handler.addPredecessor(current);
		
			currentIndex += 4;
		}
		
		current.jump = new TableSwitch(key, defaultBlock, low, high, list, oper.offset);
		
		current.close();
		
		// The switch ends the block, so the next block does not inherit this stack.
		currentStack = null;
    }
    
    // -----------------------------------------------------------------------------------
    // 0xab: lookupswitch
    
    @Override
    public void visitLookupSwitch(Instruction op)
    {
			Statement current = currentBlockOps();
			OperandStack z = currentStackOps();
			Code c = currentGraph();
			
			int j = op.offset;
			Statement[] blocks = c.blocksByOffset;
			
			// the operands are aligned on 4 bytes
			int excluded = (j + 1 + 3 & ~3) - j;
			
			// Uses the same alignment as tableswitch. After the default offset come the pair count
			// at +4 and then 8-byte pairs of key and branch offset.
			Literal key = z.pop();
		  
			Statement defaultTarget = blocks[j + op.readInt(excluded)];
			defaultTarget.addIncomingStack(new OperandStack(z));
			defaultTarget.addPredecessor(current);
			
			int count = op.readInt(excluded + 4);
			Statement[] targets = new Statement[count];
			int[] keys = new int[count];
			excluded += 8;
			for (int i = 0; i < count; i++) {
			    keys[i] = op.readInt(excluded);
			    Statement target = blocks[j + op.readInt(excluded + 4)];
			    targets[i] = target;
			    target.addIncomingStack(new OperandStack(z));
			    target.addPredecessor(current);
			    excluded += 8;
			}
			// The switch keeps the keys in read order alongside their targets, and, like
			// tableswitch, closes the block and clears the stack.
			current.jump = new LookupSwitch(key, defaultTarget, count, targets, keys, op.offset);
			
			current.close();
			
			currentStack = null;
    }
    
    @Override
    public void visitIgnored(Instruction oper)
    {
    }
    
    // -----------------------------------------------------------------------------------

    public int localIndex(final Instruction oper)
    {
        // The explicit forms read the index from operand 1, as an unsigned short when wide and an
        // unsigned byte otherwise, which also covers iinc. The implicit _0 to _3 forms map to
        // their fixed slot. Any other opcode raises a LoadException.
        char save;
        switch (oper.opcode)
        {
	        // iinc, xload, xstore
	        case -124:
	        case 21:
	        case 22:
	        case 23:
	        case 24:
	        case 25:
	        case 54:
	        case 55:
	        case 56:
	        case 57:
	        case 58:
	        {
	            if (oper.wide) {
	                save = oper.readUnsignedShort(1);
	            }
	            else {
	                save = oper.readUnsignedByte(1);
	            }
	            break;
	        }
		
			// xload_0, xstore_0
			case 26:
			case 30:
			case 34:
			case 38:
			case 42:
			case 59:
			case 63:
			case 67:
			case 71:
			case 75:
			{
		    	save = 0;
		    	break;
			}
			
			// xload_1, xstore_1
			case 27:
			case 31:
			case 35:
			case 39:
			case 43:
			case 60:
			case 64:
			case 68:
			case 72:
			case 76:
			{
		   	 save = 1;
		   	 break;
			}
		
			// xload_2, xstore_2
			case 28:
			case 32:
			case 36:
			case 40:
			case 44:
			case 61:
			case 65:
			case 69:
			case 73:
			case 77:
			{
				save = 2;
				break;
			}
	        // xload_3, xstore_3
	        case 29:
	        case 33:
	        case 37:
	        case 41:
	        case 45:
	        case 62:
	        case 66:
	        case 70:
	        case 74:
	        case 78:
	        {
	            save = 3;
	            break;
	        }
	        default:
	        {
	            throw new LoadException().withCode(46);
	        }
        }
        return save;
    }
    
	/**
	 * Maps an opcode to the type code of the value it produces or stores: array loads and stores,
	 * arithmetic, comparisons, negation and conversions. For example, i2b (-111) gives byte 8. Any
	 * opcode not listed returns -1.
	 */
	public byte typeOfOpcode(final Instruction oper)
    {
        switch (oper.opcode)
        {
	        // int
	        case -128:
	        case -126:
	        case -124:
	        case -120:
	        case -117:
	        case -114:
	        case -108:
	        case -107:
	        case -106:
	        case -105:
	        case -104:
	        case 46:
	        case 79:
	        case 96:
	        case 100:
	        case 104:
	        case 108:
	        case 112:
	        case 116:
	        case 120:
	        case 122:
	        case 124:
	        case 126:
	            return 10;
		
			// long
			case -127:
			case -125:
			case -123:
			case -116:
			case -113:
			case 47:
			case 80:
			case 97:
			case 101:
			case 105:
			case 109:
			case 113:
			case 117:
			case 121:
			case 123:
			case 125:
			case 127:
		    	return 11;

	        // float
	        case -122:
	        case -119:
	        case -112:
	        case 48:
	        case 81:
	        case 98:
	        case 102:
	        case 106:
	        case 110:
	        case 114:
	        case 118:
	            return 6;
		
			// double
			case -121:
			case -118:
			case -115:
			case 49:
			case 82:
			case 99:
			case 103:
			case 107:
			case 111:
			case 115:
			case 119:
		    	return 7;
			
			// byte
			case -111:
			case 51:
			case 84:
				return 8;
			
			// char
			case -110:
			case 52:
			case 85:
				return 5;
			
			// short
			case -109:
			case 53:
			case 86:
				return 9;
			
			// reference
			case 50:
			case 83:
				return 3;
	
	        default:
	            return -1;
        }
    }

    /**
     * ifeq, if_icmpeq, if_acmpeq and ifnull share one code, and their negated forms share another.
     * Each remaining zero comparison shares its code with the matching two-operand int comparison.
     * Any other opcode returns -1.
     */
    public int conditionOf(final Instruction oper)
    {
        switch (oper.opcode)
        {
        case -103:
        case -97:
        case -91:
        case -58:
            return 17;
        case -102:
        case -96:
        case -90:
        case -57:
            return 18;
        case -101:
        case -95:
            return 13;
        case -100:
        case -94:
            return 16;
        case -99:
        case -93:
            return 14;
        case -98:
        case -92:
            return 15;
        default:
            return -1;
        }
    }
    
    // Error management ------------------------------------------------------------------
    
    protected String describeMethod()
    {
    	// Builds the encoded class, method name and descriptor used to locate load errors.
    	MethodInfo method = currentMethod();
        return environment.getNameEncoder().encode(
                currentClassFile().thisClass.getName(),
                    method.ref().getName(),
                    method.ref().getDescriptor());
    }
    
    // State accessing and creation ------------------------------------------------------

    protected Code currentGraph() {
    	// The accessors below assert that their state is set. With assertions disabled they return
    	// the null field unchanged.
    	Code graph = this.currentGraph;
		assert graph != null;
		return graph;
	}

    protected MethodInfo currentMethod() {
        return currentGraph().method;
    }
    
    protected ClassFile currentClassFile()
    {
    	ClassFile classFile = this.currentClass;
		assert classFile != null;
		return classFile;
	}
    
    protected Statement currentBlockOps()
    {
    	Statement block = this.currentBlock;
		assert block != null;
		return block;
	}
    
    protected OperandStack currentStackOps() {
		OperandStack stack = this.currentStack;
		assert stack != null;
		return stack;
	}
    
    /**
     * Add a new static method with the given name to the class, and create its graph
     * of two empty blocks.
     * 
     * @param classFile 
     */
    public Code createInitGraph(ClassFile classFile,
                                   byte[] name)
    {
        // fake a method reference with the provided name
        MethodKey cls = new MethodKey(classFile.thisClass, name, 
                    environment.constants().voidMethodDescriptor, Origins.INTERNAL);
        
        // fake the method attributes
        Attributes.MethodAttributes signature = new Attributes.MethodAttributes();
        // 8 is the class-file static access flag, matching the static method that the method
        // comment describes.
        signature.accessFlags = 8;
        
        // fake a method
        MethodInfo method = new MethodInfo(cls, signature, environment.typeRegistry());
        
        int bytecodeOffset = 0;

        // The synthetic method is added to the class before its graph exists, and this graph is
        // not built through translateMethod or finishGraph.
        classFile.addMethod(method);

        // we need to manually construct basic blocks
        Statement[] blocks = {
                new Statement(bytecodeOffset, -1), 
                new Statement(bytecodeOffset + 1, -1) };
        // The two blocks start at offsets 0 and 1, are linked both ways, and are marked reachable,
        // so the first falls through into the second, which is registered below as the only exit.
        blocks[0].next = blocks[1];
        blocks[1].previous = blocks[0];
        blocks[0].reachable = true;
        blocks[1].reachable = true;

        // Initialise the graph.
        Code graph = new Code(classFile, method, blocks,
                                    new Statement[0]);

        // no arguments
        Label[] labels = new Label[0];

        graph.argumentLabels = labels;

        // get args
        graph.entryBlock.add(new GetArgs(labels, null));
        
        // set the return block
        graph.addExit(blocks[1]);

        // Two local-size entries are allocated even though the method declares no arguments and no
        // receiver label.
        graph.localSizes = new int[2];

        // currentGraph is not changed, so the caller owns the returned graph and fills its blocks.
        return graph;
    }
}
