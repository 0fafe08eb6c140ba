package monitor.architecture.generic.debugger.trace;

import java.math.BigInteger;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The instructions the program stopped at in this session, oldest first. The subclass adds an
 * entry after each debug action that stops the program; the ChangeListeners are told of each.
 */
public class Trace {

	/**
	 * An instruction the program stopped at: its address and its text in assembler syntax (or
	 * why it could not be read).
	 */
	public static class Entry {
		private final BigInteger address;
		private final String text;

		public Entry(BigInteger address, String text) {
			this.address = address;
			this.text = text;
		}

		public BigInteger getAddress() {
			return address;
		}

		public String getText() {
			return text;
		}
	}

	private final List<Entry> entries = new CopyOnWriteArrayList<Entry>();
	private final List<ChangeListener> changeListeners = new CopyOnWriteArrayList<ChangeListener>();

	public List<Entry> getEntries() {
		return entries;
	}

	public void addChangeListener(ChangeListener listener) {
		changeListeners.add(listener);
	}

	public void removeChangeListener(ChangeListener listener) {
		changeListeners.remove(listener);
	}

	protected void add(Entry entry) {
		entries.add(entry);
		ChangeEvent event = new ChangeEvent(this);
		for (ChangeListener listener : changeListeners) {
			listener.stateChanged(event);
		}
	}
}
