package monitor.architecture.generic.debugger;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * The target's registers: their names, the values last read or written, and a changed flag for
 * each (set when a new value differs from the one before, cleared by clearChangedFlags).
 */
public abstract class Registers {
	protected final Debugger debugger;
	private final String[] names;
	private final int programCounter;
	private final BigInteger[] values;
	private final boolean[] changed;

	/**
	 * @param names the register names, indexed by register id
	 * @param programCounter the register id of the program counter
	 */
	protected Registers(Debugger debugger, String[] names, int programCounter) {
		this.debugger = debugger;
		this.names = names;
		this.programCounter = programCounter;
		this.values = new BigInteger[names.length];
		this.changed = new boolean[names.length];
		Arrays.fill(values, BigInteger.ZERO);
	}

	public int getCount() {
		return names.length;
	}

	public int getProgramCounter() {
		return programCounter;
	}

	public String getName(int regId) {
		return names[regId];
	}

	public BigInteger getValue(int regId) {
		return values[regId];
	}

	public boolean hasChanged(int regId) {
		return changed[regId];
	}

	/**
	 * Writes the value to the target's register, then keeps it.
	 */
	public void setValue(int regId, BigInteger value) throws DebuggerException {
		debugger.writeRegisterValue(regId, value);
		storeValue(regId, value);
	}

	/**
	 * Reads all values from the target again.
	 *
	 * @return false (and the error logged) if they could not be read
	 */
	public abstract boolean refreshAllValues();

	public void clearChangedFlags() {
		Arrays.fill(changed, false);
	}

	/**
	 * Keeps a value read from or written to the target and sets its changed flag.
	 */
	protected void storeValue(int regId, BigInteger value) {
		changed[regId] = !value.equals(values[regId]);
		values[regId] = value;
	}
}
