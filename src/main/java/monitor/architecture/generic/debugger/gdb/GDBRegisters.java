package monitor.architecture.generic.debugger.gdb;

import java.math.BigInteger;

import monitor.Logger;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.DebuggerOutput;
import monitor.architecture.generic.debugger.Registers;

/**
 * Registers read over the GDB remote protocol: all at once with the "g" packet, or from the
 * values of a stop reply.
 */
public abstract class GDBRegisters extends Registers {

	protected GDBRegisters(GDBDebugger debugger, String[] names, int programCounter) {
		super(debugger, names, programCounter);
	}

	/**
	 * Takes the values of all registers, indexed by register id; a null entry keeps its value.
	 */
	public void updateAllValues(BigInteger[] values) {
		for (int i = 0; i < values.length && i < getCount(); i++) {
			if (values[i] != null) {
				storeValue(i, values[i]);
			}
		}
	}

	@Override
	public boolean refreshAllValues() {
		try {
			updateAllValues(((GDBDebugger) debugger).readAllRegisterValues());
			return true;
		} catch (DebuggerException e) {
			Logger.log(DebuggerOutput.ERROR, "GDB ERROR: " + e.getMessage());
			return false;
		}
	}
}
