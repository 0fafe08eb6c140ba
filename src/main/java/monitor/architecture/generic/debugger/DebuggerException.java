package monitor.architecture.generic.debugger;

/**
 * Thrown when a debugger operation on the target fails.
 */
@SuppressWarnings("serial")
public class DebuggerException extends Exception {
	public DebuggerException(String msg) {
		super(msg);
	}

	public DebuggerException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
