package monitor.architecture.generic.debugger.instruction;

/**
 * A decoded instruction.
 */
public class Instruction {
}
