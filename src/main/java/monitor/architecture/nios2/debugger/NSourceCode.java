package monitor.architecture.nios2.debugger;

import monitor.architecture.generic.debugger.SourceCode;

/**
 * The source code of a Nios II program.
 */
public class NSourceCode extends SourceCode {
	public NSourceCode(NDebugger debugger) {
	}
}
