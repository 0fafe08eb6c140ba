package monitor.architecture.generic.debugger.instruction;

import java.math.BigInteger;

/**
 * Decodes the machine words of one architecture into instructions.
 */
public interface InstructionFactory {
	/** Decodes the word read at the address; a word that is no instruction is decoded as data. */
	public Instruction createInstruction(BigInteger address, BigInteger value);
}
