package monitor.architecture.generic.debugger.memory;

import java.math.BigInteger;

import monitor.architecture.generic.debugger.Debugger;

/**
 * The target's memory as the debugger reads it.
 */
public class Memory {
	public enum DiffMode { DO_DIFF, NO_DIFF }

	public static final BigInteger UNMAPPED_VALUE = BigInteger.valueOf(-1);
	public static final BigInteger INVALID_VALUE = BigInteger.valueOf(-2);

	public Memory(Debugger debugger, int blockSize, int numBlocks) {
	}

	public void setOperationMode(boolean enabled, DiffMode diffMode) {
	}
}
