package monitor.architecture.generic.debugger.breakpoint;

import java.math.BigInteger;

import monitor.architecture.generic.debugger.expression.Expression;

/**
 * A breakpoint or watchpoint at an address, with an optional condition.
 */
public class Breakpoint {
	public enum TestResult { NO_HIT, HIT_AND_HALT, HIT_AND_CONTINUE }

	public Expression getCondition() {
		return null;
	}

	public BigInteger getAddress() {
		return null;
	}

	public int getType() {
		return 0;
	}
}
