package monitor.architecture.nios2.debugger;

import monitor.architecture.generic.debugger.expression.ExpressionEvaluator;

/**
 * Expression evaluator with the Nios II register names.
 */
public class NExpressionEvaluator extends ExpressionEvaluator {
	public NExpressionEvaluator(NDebugger debugger) {
	}
}
