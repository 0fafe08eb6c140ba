package monitor.architecture.nios2.debugger.instruction;

/**
 * A Nios II R-type instruction.
 */
public class RType extends NInstruction {
	public int getOpCodeExtId() {
		return 0;
	}
}
