package monitor.architecture.nios2.debugger;

import monitor.architecture.generic.debugger.terminal.Terminal;

/**
 * The Nios II system's JTAG UART terminal.
 */
public class NTerminal extends Terminal {
	public NTerminal(NDebugger debugger) {
	}
}
