package monitor;

import java.awt.Color;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Routes messages by type to the outputs registered for that type. A message whose type has no
 * output registered goes to the console.
 */
public class Logger {

	/**
	 * A destination for log messages, such as a message window.
	 */
	public static interface Output {
		void log(Object msgType, String msg, Color msgCl);
	}

	public static final Object MSG_INFO = new Object();
	public static final Object MSG_WARNING = new Object();
	public static final Object MSG_ERROR = new Object();
	public static final Object MSG_DEBUG = new Object();

	public static final Color MSG_INFO_COLOR = Color.BLACK;
	public static final Color MSG_WARNING_COLOR = new Color(0xFF, 0x80, 0);
	public static final Color MSG_ERROR_COLOR = Color.RED;
	public static final Color MSG_DEBUG_COLOR = Color.GRAY;

	/** Message type to its outputs, each with the colour it was registered with. */
	private static final Map<Object, Map<Output, Color>> outputs = new HashMap<Object, Map<Output, Color>>();

	/**
	 * Registers an output for a message type; registering the same output again only changes its
	 * colour.
	 */
	public static synchronized void registerMessageType(Object msgType, Output output, Color cl) {
		Map<Output, Color> typeOutputs = outputs.get(msgType);
		if (typeOutputs == null) {
			typeOutputs = new LinkedHashMap<Output, Color>();
			outputs.put(msgType, typeOutputs);
		}
		typeOutputs.put(output, cl);
	}

	public static synchronized void unregisterMessageType(Object msgType, Output output) {
		Map<Output, Color> typeOutputs = outputs.get(msgType);
		if (typeOutputs != null) {
			typeOutputs.remove(output);
		}
	}

	/**
	 * Logs a message in the colour each output was registered with.
	 */
	public static void log(Object msgType, String msg) {
		log(msgType, msg, null);
	}

	/**
	 * Logs a message in the given colour; a null colour uses the registered one.
	 */
	public static void log(Object msgType, String msg, Color cl) {
		Map<Output, Color> typeOutputs;
		synchronized (Logger.class) {
			Map<Output, Color> registered = outputs.get(msgType);
			typeOutputs = (registered == null) ? null : new LinkedHashMap<Output, Color>(registered);
		}
		if (typeOutputs == null || typeOutputs.isEmpty()) {
			System.out.println(msg);
			return;
		}
		for (Map.Entry<Output, Color> entry : typeOutputs.entrySet()) {
			entry.getKey().log(msgType, msg, (cl != null) ? cl : entry.getValue());
		}
	}

	public static void info(String msg) {
		log(MSG_INFO, msg);
	}

	public static void info(String msg, Color cl) {
		log(MSG_INFO, msg, cl);
	}

	public static void error(String msg) {
		log(MSG_ERROR, msg);
	}
}
