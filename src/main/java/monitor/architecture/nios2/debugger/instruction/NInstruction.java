package monitor.architecture.nios2.debugger.instruction;

import monitor.architecture.generic.debugger.instruction.Instruction;

/**
 * A decoded Nios II instruction.
 */
public class NInstruction extends Instruction {
	public String getOpCodeAsString() {
		return "";
	}
}
