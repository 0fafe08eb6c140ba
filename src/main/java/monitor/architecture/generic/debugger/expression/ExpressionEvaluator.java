package monitor.architecture.generic.debugger.expression;

import monitor.architecture.generic.debugger.Registers;

/**
 * Parses and evaluates expressions over the target's registers and memory.
 */
public class ExpressionEvaluator {
	public void updateRegisterValues(Registers registers) {
	}

	public void refreshValues() {
	}
}
