package monitor.architecture.generic.debugger.breakpoint;

import java.math.BigInteger;

import monitor.architecture.generic.debugger.expression.Expression;

/**
 * A breakpoint or watchpoint: its type (one of Debugger.getBreakpointTypes(), for GDB 0 an
 * instruction breakpoint, 1 a read, 2 a write and 3 an access watchpoint), its address, a
 * condition (an empty expression for none) and whether it is enabled. Breakpoints inserts and
 * removes it on the target, and changes its condition and enabled state.
 */
public class Breakpoint {

	/**
	 * What a breakpoint at the program counter means for a running program: no breakpoint there,
	 * a breakpoint whose condition holds (halt), or one whose condition is false (go on).
	 */
	public enum TestResult { NO_HIT, HIT_AND_HALT, HIT_AND_CONTINUE }

	private final int type;
	private final BigInteger address;
	Expression condition;
	boolean enabled = true;

	/**
	 * @param condition the condition, or an empty expression for none
	 */
	public Breakpoint(int type, BigInteger address, Expression condition) {
		this.type = type;
		this.address = address;
		this.condition = condition;
	}

	public Expression getCondition() {
		return condition;
	}

	public BigInteger getAddress() {
		return address;
	}

	public int getType() {
		return type;
	}

	public boolean isEnabled() {
		return enabled;
	}
}
