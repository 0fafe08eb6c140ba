package monitor.architecture.generic.ui.instruction;

import java.math.BigInteger;

/**
 * A view that shows instructions.
 */
public interface InstructionDisplay {
	/**
	 * Returns the address of the instruction the program stands at (the program counter), or
	 * null with no session.
	 */
	public BigInteger getCurrentInstructionAddress();
}
