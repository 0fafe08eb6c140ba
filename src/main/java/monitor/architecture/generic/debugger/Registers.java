package monitor.architecture.generic.debugger;

import java.math.BigInteger;

/**
 * The target's registers.
 */
public abstract class Registers {
	public abstract int getCount();

	public abstract int getProgramCounter();

	public abstract BigInteger getValue(int regId);

	public abstract void setValue(int regId, BigInteger value) throws DebuggerException;

	public abstract void refreshAllValues();

	public abstract void clearChangedFlags();
}
