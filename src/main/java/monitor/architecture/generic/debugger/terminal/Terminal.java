package monitor.architecture.generic.debugger.terminal;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The target's terminal device: a program on the host that connects to it, started when the
 * session starts and stopped when it ends. What the device prints is kept for the session and told
 * to the OutputListeners; what the user types is sent to it.
 */
public abstract class Terminal {

	/**
	 * Told of the text the terminal device prints.
	 */
	public interface OutputListener {
		void onTerminalOutput(Terminal terminal, String text);
	}

	private final StringBuilder output = new StringBuilder();
	private final List<OutputListener> listeners = new CopyOnWriteArrayList<OutputListener>();

	/**
	 * Connects to the terminal device, if the system has one.
	 */
	public abstract void start();

	/**
	 * Disconnects from the terminal device.
	 */
	public abstract void stop();

	/**
	 * Sends the text to the terminal device; nothing is sent when it is not connected.
	 */
	public abstract void send(String text);

	/**
	 * Adds the listener and tells it at once of the text printed so far in this session.
	 */
	public synchronized void addOutputListener(OutputListener listener) {
		listeners.add(listener);
		if (output.length() > 0) {
			listener.onTerminalOutput(this, output.toString());
		}
	}

	public void removeOutputListener(OutputListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Keeps the text the terminal device printed and tells the listeners.
	 */
	protected synchronized void received(String text) {
		output.append(text);
		for (OutputListener listener : listeners) {
			listener.onTerminalOutput(this, text);
		}
	}
}
