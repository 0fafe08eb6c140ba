package monitor.architecture.generic.debugger.trace;

/**
 * The instructions the program stopped at.
 */
public class Trace {
}
