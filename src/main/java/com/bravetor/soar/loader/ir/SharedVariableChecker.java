package com.bravetor.soar.loader.ir;

import org.eclipse.jdt.annotation.NonNullByDefault;

import com.bravetor.soar.loader.LoaderContext;
import com.bravetor.soar.loader.flow.FlowAnalyzer;
import com.bravetor.soar.loader.ir.instr.Invoke;
import com.bravetor.soar.loader.ir.operand.Label;

/**
 *  Flow analyzer that, on a call to a method accepted by the
 *  environment check, switches to add mode and visits every
 *  shared label of the context.
 */
@NonNullByDefault(value = false)
public class SharedVariableChecker extends FlowAnalyzer {

    public SharedVariableChecker(LoaderContext context) {
        super(context);
    }

    @Override
    public void visitInvoke(Invoke in) {
        if (environment.check(in.method)) {
            addMode = true;

            Label[] sharedLabels = context.sharedLabels;
            // The context's shared labels must be set before any accepted call is visited.
            assert sharedLabels != null;

            for (Label label : sharedLabels) {
                label.accept(this);
            }
        } else {
            super.visitInvoke(in);
        }
    }
}
