package monitor.architecture.generic.ui.instruction;

/**
 * A view that shows instructions.
 */
public interface InstructionDisplay {
}
