package monitor.architecture.generic;

import java.math.BigInteger;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import monitor.Util;
import monitor.architecture.Endianess;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.event.SessionListener;
import monitor.architecture.generic.ui.UserInterface;
import monitor.misc.NumberFormat;

/**
 * A processor architecture: its configuration, program build and load, number formats and the
 * debugging session. A session is started by startSession, which creates the debugger, loads the
 * program and connects; the SessionListeners are told of each stage.
 */
public abstract class Architecture {

	/**
	 * Thrown when a configuration cannot be saved or loaded.
	 */
	@SuppressWarnings("serial")
	public static class ConfigurationSerializeException extends Exception {
		public ConfigurationSerializeException(String msg) {
			super(msg);
		}
	}

	/** The debugger of the current or last session, or null if there is none. */
	protected Debugger debugger;

	/** Whether the user asked to read device memory on the next memory read. */
	private boolean refreshMemorySelected;

	private List<SessionListener> sessionListeners = new CopyOnWriteArrayList<SessionListener>();

	public abstract boolean init(String[] args);

	public abstract void cleanup();

	public abstract String getRecentConfigFilesListPath();

	protected abstract Debugger createDebugger();

	public abstract boolean loadProgrammingFile(String file, String mode);

	public abstract boolean compileProgram();

	/**
	 * Loads the configured program onto the target for the session being started.
	 */
	public abstract boolean loadProgram();

	public abstract boolean hasConfigChanged();

	public abstract void newConfig();

	public abstract void saveConfig(String fileName) throws ConfigurationSerializeException;

	public abstract void loadConfig(String fileName) throws ConfigurationSerializeException;

	public abstract boolean isNonMemoryDevice(BigInteger address);

	public abstract boolean isMemoryDevice(BigInteger address);

	public abstract String getName();

	public abstract int getMemoryWordSize();

	public abstract int getMemoryAddressSize();

	public abstract int[] getMemoryElementSizes();

	public abstract String getMemoryElementSizeName(int elemSize);

	public abstract Endianess getEndianess();

	public abstract UserInterface getUserInterface();

	public Debugger getDebugger() {
		return debugger;
	}

	public void addSessionListener(SessionListener listener) {
		sessionListeners.add(listener);
	}

	/**
	 * Starts a new debugging session: a new debugger is created, the program loaded and the
	 * debugger connected. On a failure the session is cleared.
	 *
	 * @return true if the session started
	 */
	public boolean startSession() {
		if (debugger != null && debugger.isInSession()) {
			throw new IllegalStateException("Attempt to start a new debugging session without ending previous session.");
		}
		clearSession();
		debugger = createDebugger();
		onSessionPreStart();
		if (!loadProgram() || !debugger.startSession()) {
			clearSession();
			return false;
		}
		onSessionStart();
		return true;
	}

	/**
	 * Ends the current session. Returns false while the debugger cannot end it yet (a debug action
	 * is being stopped); the caller tries again.
	 */
	public boolean endSession() {
		if (debugger == null || !debugger.isInSession()) {
			return true;
		}
		for (SessionListener listener : sessionListeners) {
			listener.onSessionPreEnd(this);
		}
		if (!debugger.endSession()) {
			return false;
		}
		for (SessionListener listener : sessionListeners) {
			listener.onSessionEnd(this);
		}
		return true;
	}

	/**
	 * Starts the session again with the settings of the last one.
	 */
	public boolean restartSession() {
		return startSession();
	}

	/**
	 * Resets the target system; the session stays open. On a failure the session is cleared.
	 */
	public boolean resetSystem() {
		if (!debugger.resetSystem()) {
			clearSession();
			return false;
		}
		return true;
	}

	/**
	 * Ends any session and forgets its debugger.
	 */
	public void clearSession() {
		if (debugger != null) {
			endSession();
			debugger = null;
			for (SessionListener listener : sessionListeners) {
				listener.onSessionClear(this);
			}
		}
	}

	public void onSessionPreStart() {
		for (SessionListener listener : sessionListeners) {
			listener.onSessionPreStart(this);
		}
	}

	public void onSessionStart() {
		for (SessionListener listener : sessionListeners) {
			listener.onSessionStart(this);
		}
	}

	public boolean wasRefreshMemorySelected() {
		return refreshMemorySelected;
	}

	public void setRefreshMemorySelected(boolean refreshMemorySelected) {
		this.refreshMemorySelected = refreshMemorySelected;
	}

	/** Size of a register in bytes. */
	public int getRegisterSize() {
		return getMemoryWordSize();
	}

	/** Size of an instruction in bytes. */
	public int getInstructionSize() {
		return getMemoryWordSize();
	}

	public BigInteger getMaxMemoryAddress() {
		return BigInteger.ONE.shiftLeft(8 * getMemoryAddressSize()).subtract(BigInteger.ONE);
	}

	public BigInteger flipRegisterValueBytes(BigInteger value) {
		return Util.flipBytes(value, getRegisterSize());
	}

	public String convertRegisterValueToString(BigInteger value, NumberFormat format, boolean padded, boolean prefixed) {
		return Util.convertToString(value, getRegisterSize(), format, padded, prefixed);
	}

	public BigInteger convertStringToRegisterValue(String str, NumberFormat format) {
		return Util.convertFromString(str, getRegisterSize(), format);
	}

	public String convertMemoryAddressValueToString(BigInteger value, NumberFormat format, boolean padded, boolean prefixed) {
		return Util.convertToString(value, getMemoryAddressSize(), format, padded, prefixed);
	}

	public BigInteger convertStringToMemoryAddressValue(String str, NumberFormat format) {
		return Util.convertFromString(str, getMemoryAddressSize(), format);
	}
}
