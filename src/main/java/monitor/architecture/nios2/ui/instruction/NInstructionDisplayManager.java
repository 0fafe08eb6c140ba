package monitor.architecture.nios2.ui.instruction;

import monitor.architecture.generic.debugger.instruction.Instruction;
import monitor.architecture.generic.ui.instruction.InstructionDisplayManager;
import monitor.architecture.nios2.debugger.instruction.NInstruction;

/**
 * Shows Nios II instructions as an assembler listing does: the mnemonic, then the operands in a
 * column of their own, for example "call    0x00000014".
 */
public class NInstructionDisplayManager extends InstructionDisplayManager {

	/** The width of the mnemonic column, in characters. */
	private static final int MNEMONIC_WIDTH = 8;

	@Override
	public String getInstructionText(Instruction instruction) {
		String text = instruction.getAssemblyString();
		String mnemonic = ((NInstruction) instruction).getOpCodeAsString();
		String operands = text.substring(mnemonic.length()).trim();
		if (operands.length() == 0) {
			return mnemonic;
		}
		StringBuilder sb = new StringBuilder(mnemonic);
		do {
			sb.append(' ');
		} while (sb.length() < MNEMONIC_WIDTH);
		return sb.append(operands).toString();
	}
}
