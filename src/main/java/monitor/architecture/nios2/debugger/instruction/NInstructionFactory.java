/*
 * Picks the decoded form of a Nios II word by its OP bits. 0x00 and 0x01 give JType, 0x3A gives
 * RType, and every other OP gives IType; a code the chosen class's table leaves undefined gives
 * DataWord.
 */
package monitor.architecture.nios2.debugger.instruction;

import java.math.BigInteger;

import monitor.architecture.generic.debugger.instruction.Instruction;
import monitor.architecture.generic.debugger.instruction.InstructionFactory;

/**
 * Decodes Nios II (R1) instruction words by their OP field (bits 5..0).
 */
public class NInstructionFactory implements InstructionFactory {
	public Instruction createInstruction(BigInteger address, BigInteger value) {
		int word = value.intValue();
		int op = word & 0x3F;
		if (op == 0x00 || op == 0x01) {
			return new JType(address, value);
		}
		// For example 0x0001883A has OP 0x3A and OPX 0x31 ("add"), so it becomes an RType.
		if (op == 0x3A) {
			return RType.isInstruction(word) ? new RType(address, value) : new DataWord(address, value);
		}
		return IType.isInstruction(word) ? new IType(address, value) : new DataWord(address, value);
	}
}
