package monitor.architecture.nios2.debugger.instruction;

import java.math.BigInteger;

import monitor.architecture.generic.debugger.instruction.Instruction;

/**
 * A decoded Nios II instruction word; each encoding's subclass gives the mnemonic and operands.
 */
public abstract class NInstruction extends Instruction {
	/** The general registers as the assembler names them. */
	private static final String[] REGISTER_NAMES = {
		"zero", "at", "r2", "r3", "r4", "r5", "r6", "r7", "r8", "r9", "r10", "r11", "r12", "r13", "r14", "r15",
		"r16", "r17", "r18", "r19", "r20", "r21", "r22", "r23", "et", "bt", "gp", "sp", "fp", "ea", "ba", "ra"
	};

	protected final int word;

	protected NInstruction(BigInteger address, BigInteger value) {
		super(address, value);
		word = value.intValue();
	}

	/** The mnemonic, for example "call". */
	public abstract String getOpCodeAsString();

	/** The operands in assembler syntax; empty when there are none. */
	protected abstract String getOperandsAsString();

	@Override
	public String getAssemblyString() {
		String operands = getOperandsAsString();
		return (operands.length() > 0) ? getOpCodeAsString() + " " + operands : getOpCodeAsString();
	}

	/** The unsigned field of the word starting at bit <code>shift</code>, <code>bits</code> wide. */
	protected int field(int shift, int bits) {
		return (word >>> shift) & ((1 << bits) - 1);
	}

	protected static String reg(int regId) {
		return REGISTER_NAMES[regId];
	}

	/** A 32-bit value in hex as the program shows addresses, for example "0x00000100". */
	protected static String hexString(long value) {
		return String.format("0x%08X", value & 0xFFFFFFFFL);
	}
}
