package monitor.ui.view.disassembly;

import java.math.BigInteger;

import javax.swing.JPanel;

import monitor.architecture.generic.ui.instruction.InstructionDisplay;

/**
 * Shows the instructions around the program counter.
 */
@SuppressWarnings("serial")
public class DisassemblyView extends JPanel implements InstructionDisplay {
	public static final Object EVENT_GOTO_INSTRUCTION = new Object();

	public BigInteger getCurrentInstructionAddress() {
		return BigInteger.ZERO;
	}
}
