package monitor.architecture.nios2.debugger;

import monitor.architecture.generic.debugger.expression.ExpressionEvaluator;

/**
 * Expression evaluator with the Nios II register names: those of NRegisters, and r0 to r31 for
 * the general-purpose registers.
 */
public class NExpressionEvaluator extends ExpressionEvaluator {
	public NExpressionEvaluator(NDebugger debugger) {
		super(debugger);
		for (int i = 0; i < NRegisters.NAMES.length; i++) {
			addRegisterName(NRegisters.NAMES[i], i);
		}
		for (int i = 0; i < 32; i++) {
			addRegisterName("r" + i, i);
		}
	}
}
