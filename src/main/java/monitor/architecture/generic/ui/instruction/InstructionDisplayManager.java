package monitor.architecture.generic.ui.instruction;

import monitor.architecture.generic.debugger.instruction.Instruction;

/**
 * Formats instructions for the instruction displays; each architecture lays out its own
 * instruction text.
 */
public abstract class InstructionDisplayManager {

	/** The instruction in assembler syntax as the displays list it. */
	public abstract String getInstructionText(Instruction instruction);
}
