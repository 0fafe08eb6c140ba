package monitor.ui;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.AbstractTableModel;

import monitor.Globals;
import monitor.architecture.generic.Architecture;
import monitor.architecture.generic.debugger.trace.Trace;
import monitor.architecture.generic.event.SessionListener;
import monitor.misc.NumberFormat;
import monitor.ui.docking.DockableWindow;

import org.jdesktop.layout.GroupLayout;

/**
 * The Trace window: the instructions the program stopped at in this session, after each single
 * step and each continue, newest last. It is cleared when a session starts and keeps the last
 * session's trace after it ends.
 */
@SuppressWarnings("serial")
public class TraceWindow extends DockableWindow implements SessionListener, ChangeListener {
	private static final String[] COLUMNS = {"#", "Address", "Instruction"};

	/** The session's trace, or null when none is followed. */
	private volatile Trace trace;
	private List<Trace.Entry> rows = new ArrayList<Trace.Entry>();

	final AbstractTableModel model = new AbstractTableModel() {
		public int getRowCount() {
			return rows.size();
		}

		public int getColumnCount() {
			return COLUMNS.length;
		}

		@Override
		public String getColumnName(int column) {
			return COLUMNS[column];
		}

		public Object getValueAt(int row, int column) {
			Trace.Entry entry = rows.get(row);
			switch (column) {
				case 0:
					return row + 1;
				case 1:
					return Globals.gArch.convertMemoryAddressValueToString(entry.getAddress(), NumberFormat.UNSIGNED_HEXADECIMAL, true, true);
				default:
					return entry.getText();
			}
		}
	};

	JTable table;

	public TraceWindow(String id) {
		super(id, "Trace", new JPanel());
		JPanel pnl = (JPanel) getContentPane();
		table = new JTable(model);
		table.getColumnModel().getColumn(0).setMaxWidth(60);
		table.getColumnModel().getColumn(2).setPreferredWidth(300);
		JScrollPane scrollPane = new JScrollPane(table);
		GroupLayout layout = new GroupLayout(pnl);
		pnl.setLayout(layout);
		layout.setAutocreateContainerGaps(true);
		layout.setHorizontalGroup(layout.createSequentialGroup().add(scrollPane, 0, 400, Short.MAX_VALUE));
		layout.setVerticalGroup(layout.createSequentialGroup().add(scrollPane, 0, 150, Short.MAX_VALUE));
		if (Globals.gArch != null) {
			Globals.gArch.addSessionListener(this);
		}
	}

	/**
	 * Clears the trace of the last session.
	 */
	public void onSessionPreStart(Architecture arch) {
		detach();
		SwingUtilities.invokeLater(() -> update(new ArrayList<Trace.Entry>()));
	}

	/**
	 * Follows the new session's trace.
	 */
	public void onSessionStart(Architecture arch) {
		trace = arch.getDebugger().getTrace();
		trace.addChangeListener(this);
		stateChanged(null);
	}

	public void onSessionPreEnd(Architecture arch) {
	}

	public void onSessionEnd(Architecture arch) {
		detach();
	}

	public void onSessionClear(Architecture arch) {
		detach();
	}

	/**
	 * The trace has a new entry.
	 */
	public void stateChanged(ChangeEvent e) {
		final Trace current = trace;
		if (current != null) {
			final List<Trace.Entry> entries = new ArrayList<Trace.Entry>(current.getEntries());
			SwingUtilities.invokeLater(() -> update(entries));
		}
	}

	private void detach() {
		Trace current = trace;
		if (current != null) {
			current.removeChangeListener(this);
			trace = null;
		}
	}

	/**
	 * Shows the entries and scrolls to the newest.
	 */
	private void update(List<Trace.Entry> entries) {
		rows = entries;
		model.fireTableDataChanged();
		if (!rows.isEmpty()) {
			table.scrollRectToVisible(table.getCellRect(rows.size() - 1, 0, true));
		}
	}
}
