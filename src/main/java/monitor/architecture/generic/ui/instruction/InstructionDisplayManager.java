package monitor.architecture.generic.ui.instruction;

/**
 * Formats instructions for the instruction displays.
 */
public class InstructionDisplayManager {
}
