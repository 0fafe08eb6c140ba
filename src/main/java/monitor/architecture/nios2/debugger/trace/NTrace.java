package monitor.architecture.nios2.debugger.trace;

import monitor.architecture.generic.debugger.trace.Trace;
import monitor.architecture.nios2.debugger.NDebugger;

/**
 * The instructions a Nios II program stopped at.
 */
public class NTrace extends Trace {
	public NTrace(NDebugger debugger) {
	}
}
