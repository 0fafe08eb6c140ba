/*
 * Message-type keys and colours for the debugger's log messages; Logger.log sends each message to
 * the outputs registered under its key.
 */
package monitor.architecture.generic.debugger;

import java.awt.Color;

/**
 * The message types the debugger logs, with their default colours.
 */
public class DebuggerOutput {
	/**
	 * Each key is a plain Object, matched by identity in Logger's map, so a key with no output
	 * registered prints to the console.
	 */
	public static final Object INFO = new Object();
	public static final Object WARNING = new Object();
	public static final Object ERROR = new Object();
	public static final Object FORCED_HALT = new Object();
	public static final Object BREAKPOINT = new Object();
	public static final Object COMMAND = new Object();
	public static final Object RESPONSE = new Object();

	public static final Color DEFAULT_INFO_COLOR = Color.BLACK;
	public static final Color DEFAULT_WARNING_COLOR = new Color(0xFF, 0x80, 0);
	public static final Color DEFAULT_ERROR_COLOR = Color.RED;
	public static final Color DEFAULT_FORCED_HALT_COLOR = new Color(0x80, 0, 0x80);
	public static final Color DEFAULT_BREAKPOINT_COLOR = Color.BLUE;
	public static final Color DEFAULT_COMMAND_COLOR = Color.BLUE;
	public static final Color DEFAULT_RESPONSE_COLOR = Color.BLACK;
}
