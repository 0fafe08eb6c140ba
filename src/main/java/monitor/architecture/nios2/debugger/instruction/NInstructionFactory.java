package monitor.architecture.nios2.debugger.instruction;

/**
 * Decodes Nios II instruction words.
 */
public class NInstructionFactory {
}
