package monitor.architecture.generic.debugger.gdb;

import java.math.BigInteger;

import monitor.architecture.generic.debugger.Registers;

/**
 * Registers read over the GDB remote protocol.
 */
public abstract class GDBRegisters extends Registers {
	public void updateAllValues(BigInteger[] values) {
	}
}
