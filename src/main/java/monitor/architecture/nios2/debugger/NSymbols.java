package monitor.architecture.nios2.debugger;

import monitor.architecture.generic.debugger.Symbols;

/**
 * The symbols of a Nios II program.
 */
public class NSymbols extends Symbols {
	public NSymbols(NDebugger debugger) {
	}
}
