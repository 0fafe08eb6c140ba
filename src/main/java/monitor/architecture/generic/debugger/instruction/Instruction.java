package monitor.architecture.generic.debugger.instruction;

import java.math.BigInteger;

/**
 * A decoded instruction: the machine word read at an address and its text in assembler syntax.
 */
public abstract class Instruction {
	private BigInteger address;
	private BigInteger value;

	public Instruction(BigInteger address, BigInteger value) {
		this.address = address;
		this.value = value;
	}

	public BigInteger getAddress() {
		return address;
	}

	/** The machine word as read from memory. */
	public BigInteger getValue() {
		return value;
	}

	/** The instruction in assembler syntax, for example "ldw r2, 8(sp)". */
	public abstract String getAssemblyString();
}
