package monitor.architecture.nios2.debugger;

import java.math.BigInteger;

import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.gdb.GDBRegisters;

/**
 * The Nios II registers.
 */
public class NRegisters extends GDBRegisters {
	public NRegisters(NDebugger debugger) {
	}

	public int getCount() {
		return 49;
	}

	public int getProgramCounter() {
		return 32;
	}

	public BigInteger getValue(int regId) {
		return BigInteger.ZERO;
	}

	public void setValue(int regId, BigInteger value) throws DebuggerException {
	}

	public void refreshAllValues() {
	}

	public void clearChangedFlags() {
	}
}
