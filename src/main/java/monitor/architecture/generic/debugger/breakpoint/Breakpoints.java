package monitor.architecture.generic.debugger.breakpoint;

import java.math.BigInteger;

import monitor.architecture.generic.debugger.Debugger;

/**
 * The debugger's breakpoints.
 */
public class Breakpoints {

	/**
	 * The outcome of testing the breakpoints at the program counter.
	 */
	public static class BreakpointTestResult {
		public Breakpoint.TestResult testResult = Breakpoint.TestResult.NO_HIT;
		public Breakpoint breakpoint;
	}

	public Breakpoints(Debugger debugger) {
	}

	public BreakpointTestResult testBreakpoints() {
		return new BreakpointTestResult();
	}

	public boolean hasBreakpoint(int type, BigInteger address) {
		return false;
	}
}
