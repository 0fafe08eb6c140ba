package monitor.architecture.nios2.ui.instruction;

import monitor.architecture.generic.ui.instruction.InstructionDisplayManager;

/**
 * Shows Nios II instructions.
 */
public class NInstructionDisplayManager extends InstructionDisplayManager {
}
