package monitor.architecture.generic.debugger.breakpoint;

import java.math.BigInteger;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.expression.Expression;

/**
 * The debugger's breakpoints. While the debugger is in session, adding, removing, enabling and
 * disabling a breakpoint inserts or removes it on the target; when a session starts (or the
 * system is reset) the enabled ones are inserted with insertAll. The ChangeListeners are told of
 * every breakpoint added, removed, enabled or disabled and of every condition changed, so each view
 * of them can follow.
 */
public class Breakpoints {

	/**
	 * The outcome of testing the breakpoints at the program counter, and the breakpoint hit.
	 */
	public static class BreakpointTestResult {
		public Breakpoint.TestResult testResult = Breakpoint.TestResult.NO_HIT;
		public Breakpoint breakpoint;
	}

	private final Debugger debugger;
	private final List<Breakpoint> breakpoints = new CopyOnWriteArrayList<Breakpoint>();
	private final List<ChangeListener> changeListeners = new CopyOnWriteArrayList<ChangeListener>();

	public Breakpoints(Debugger debugger) {
		this.debugger = debugger;
	}

	public List<Breakpoint> getBreakpoints() {
		return breakpoints;
	}

	public void addChangeListener(ChangeListener listener) {
		changeListeners.add(listener);
	}

	public void removeChangeListener(ChangeListener listener) {
		changeListeners.remove(listener);
	}

	/**
	 * Adds the breakpoint, inserting it on the target if it is enabled and a session is on.
	 *
	 * @return false if the target refused it (the breakpoint is added all the same)
	 */
	public boolean add(Breakpoint breakpoint) throws DebuggerException {
		breakpoints.add(breakpoint);
		fireChanged();
		return !breakpoint.enabled || setOnTarget(breakpoint, true);
	}

	/**
	 * Removes the breakpoint, and from the target if it is enabled and a session is on.
	 */
	public boolean remove(Breakpoint breakpoint) throws DebuggerException {
		breakpoints.remove(breakpoint);
		fireChanged();
		return !breakpoint.enabled || setOnTarget(breakpoint, false);
	}

	/**
	 * Enables or disables the breakpoint, inserting or removing it on the target.
	 */
	public boolean setEnabled(Breakpoint breakpoint, boolean enabled) throws DebuggerException {
		if (breakpoint.enabled == enabled) {
			return true;
		}
		breakpoint.enabled = enabled;
		fireChanged();
		return setOnTarget(breakpoint, enabled);
	}

	/**
	 * Gives the breakpoint a new condition (an empty expression for none).
	 */
	public void setCondition(Breakpoint breakpoint, Expression condition) {
		breakpoint.condition = condition;
		fireChanged();
	}

	/**
	 * Inserts every enabled breakpoint on the target.
	 *
	 * @return false if the target refused one
	 */
	public boolean insertAll() throws DebuggerException {
		boolean ok = true;
		for (Breakpoint breakpoint : breakpoints) {
			if (breakpoint.enabled) {
				ok &= debugger.setBreakpointEnabledState(breakpoint, true);
			}
		}
		return ok;
	}

	/**
	 * Tests the enabled instruction breakpoints at the program counter.
	 */
	public BreakpointTestResult testBreakpoints() {
		final BreakpointTestResult result = new BreakpointTestResult();
		final BigInteger pc = debugger.getRegisters().getValue(debugger.getRegisters().getProgramCounter());
		for (Breakpoint breakpoint : breakpoints) {
			if (breakpoint.enabled && breakpoint.getType() == 0 && breakpoint.getAddress().equals(pc)) {
				result.breakpoint = breakpoint;
				if (breakpoint.getCondition().evaluateCondition()) {
					result.testResult = Breakpoint.TestResult.HIT_AND_HALT;
					break;
				}
				result.testResult = Breakpoint.TestResult.HIT_AND_CONTINUE;
			}
		}
		return result;
	}

	/**
	 * Returns true if an enabled breakpoint of the type is at the address.
	 */
	public boolean hasBreakpoint(int type, BigInteger address) {
		for (Breakpoint breakpoint : breakpoints) {
			if (breakpoint.enabled && breakpoint.getType() == type && breakpoint.getAddress().equals(address)) {
				return true;
			}
		}
		return false;
	}

	private void fireChanged() {
		ChangeEvent event = new ChangeEvent(this);
		for (ChangeListener listener : changeListeners) {
			listener.stateChanged(event);
		}
	}

	private boolean setOnTarget(Breakpoint breakpoint, boolean enabled) throws DebuggerException {
		return !debugger.isInSession() || debugger.setBreakpointEnabledState(breakpoint, enabled);
	}
}
