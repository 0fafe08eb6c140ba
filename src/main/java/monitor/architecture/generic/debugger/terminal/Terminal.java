package monitor.architecture.generic.debugger.terminal;

/**
 * The target's terminal device.
 */
public class Terminal {
}
