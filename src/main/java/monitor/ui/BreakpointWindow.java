/*
 * Mirrors the debugger's breakpoint list in a Swing table and routes the user's edits back to it.
 * Session callbacks and breakpoint change events only schedule work with invokeLater, so the
 * debugger field and the rows snapshot are changed on the event thread rather than on the thread
 * that sent the event. update() copies the breakpoint list into rows, which the table model reads.
 * Every add, remove or edit first passes canChange() and then calls Breakpoints, whose change
 * event brings the table back in step.
 */
package monitor.ui;

import java.awt.Color;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.AbstractTableModel;

import monitor.Globals;
import monitor.architecture.generic.Architecture;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.breakpoint.Breakpoint;
import monitor.architecture.generic.debugger.breakpoint.Breakpoints;
import monitor.architecture.generic.debugger.expression.Expression;
import monitor.architecture.generic.debugger.expression.ExpressionEvaluator;
import monitor.architecture.generic.event.SessionListener;
import monitor.misc.NumberFormat;
import monitor.ui.docking.DockableWindow;

import org.jdesktop.layout.GroupLayout;

/**
 * The Breakpoints window: the session's breakpoints, one row each (type, address, condition,
 * enabled). The user adds one with the fields below the table, edits a condition or the enabled
 * box in the table, and removes the selected rows; a condition that does not parse, or a change
 * the debugger cannot make now, is refused with a message under the fields. The window follows
 * the debugger's Breakpoints, so breakpoints set elsewhere (the Disassembly window) show here. It
 * is empty with no session.
 */
@SuppressWarnings("serial")
public class BreakpointWindow extends DockableWindow implements SessionListener, ChangeListener {
	/**
	 * The indices matter: 2 (Condition) and 3 (Enabled) are used by getColumnClass,
	 * isCellEditable, setValueAt and the preferred width below, so reordering this array breaks
	 * them.
	 */
	private static final String[] COLUMNS = {"Type", "Address", "Condition", "Enabled"};

	/** The debugger whose breakpoints are shown, or null with no session (event thread only). */
	private Debugger debugger;
	/**
	 * A copy taken by update(), so the row indices the table and removeBreakpoints use refer to
	 * the list as last shown, not to the debugger's live list.
	 */
	private List<Breakpoint> rows = new ArrayList<Breakpoint>();

	/**
	 * Type, Address and Condition call through debugger, so these methods rely on rows being empty
	 * whenever debugger is null, which update() keeps.
	 */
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

		@Override
		public Class<?> getColumnClass(int column) {
			// Reporting Boolean for Enabled makes JTable draw and edit that column as a check box;
			// the other columns show as text.
			return (column == 3) ? Boolean.class : String.class;
		}

		@Override
		public boolean isCellEditable(int row, int column) {
			// Only Condition and Enabled can be edited, so a different type or address means
			// removing the breakpoint and adding a new one.
			return column >= 2;
		}

		public Object getValueAt(int row, int column) {
			Breakpoint breakpoint = rows.get(row);
			switch (column) {
				case 0:
					return debugger.getBreakpointTypeName(breakpoint.getType());
				case 1:
					return addressString(breakpoint.getAddress());
				case 2:
					return breakpoint.getCondition().getSingleLineExpressionString();
				default:
					return breakpoint.isEnabled();
			}
		}

		@Override
		public void setValueAt(Object value, int row, int column) {
			Breakpoint breakpoint = rows.get(row);
			// A refused edit changes nothing, so once editing stops the cell shows the old value
			// again, while canChange has already put the reason in the message line.
			if (!canChange()) {
				return;
			}
			if (column == 2) {
				// A condition that does not parse leaves the breakpoint as it was; parseCondition
				// has already shown the parser's message.
				Expression condition = parseCondition((String) value);
				if (condition != null) {
					debugger.getBreakpoints().setCondition(breakpoint, condition);
				}
			} else {
				try {
					// setEnabled returns false when the target refuses, and report then names the
					// breakpoint; success clears the message line.
					report(debugger.getBreakpoints().setEnabled(breakpoint, (Boolean) value), breakpoint);
				} catch (DebuggerException e) {
					showMessage("Could not change the breakpoint. (" + e.getMessage() + ")");
				}
			}
		}
	};

	JTable table;
	JComboBox<String> cbType;
	JTextField txtAddress;
	JTextField txtCondition;
	JButton btnAdd;
	JButton btnRemove;
	JLabel lblMessage;

	public BreakpointWindow(String id) {
		super(id, "Breakpoints", new JPanel());
		initComponents((JPanel) getContentPane());
		// debugger is still null here, so the table starts empty and the controls disabled.
		update();
		// Without an architecture no session listener is registered, so the window stays empty and
		// disabled.
		if (Globals.gArch != null) {
			Globals.gArch.addSessionListener(this);
		}
	}

	public void onSessionPreStart(Architecture arch) {
	}

	/**
	 * Shows the new session's breakpoints and follows their changes.
	 */
	public void onSessionStart(Architecture arch) {
		final Debugger sessionDebugger = arch.getDebugger();
		// The listener is added before the task below sets debugger. A change event in between
		// only queues an update, and the task ends with its own update() anyway.
		sessionDebugger.getBreakpoints().addChangeListener(this);
		SwingUtilities.invokeLater(() -> {
			debugger = sessionDebugger;
			cbType.removeAllItems();
			// The types are added in the order getBreakpointTypes returns them, which
			// addBreakpoint relies on to turn the selected index back into a type code.
			for (int type : debugger.getBreakpointTypes()) {
				cbType.addItem(debugger.getBreakpointTypeName(type));
			}
			// Clears any message left over from the last session.
			showMessage(" ");
			update();
		});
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
	 * A breakpoint was added, removed or changed.
	 */
	public void stateChanged(ChangeEvent e) {
		SwingUtilities.invokeLater(() -> update());
	}

	/**
	 * The null check inside the task makes a clear after an end, or an end without a start, do
	 * nothing.
	 */
	private void detach() {
		SwingUtilities.invokeLater(() -> {
			if (debugger != null) {
				// The listener is removed before debugger is set to null, because the Breakpoints
				// object is reached through it.
				debugger.getBreakpoints().removeChangeListener(this);
				debugger = null;
				cbType.removeAllItems();
				update();
			}
		});
	}

	/**
	 * Shows the breakpoints of the session (none without one) and enables the controls with a
	 * session.
	 */
	private void update() {
		// A fresh list is made even without a session, so rows is never the debugger's own list.
		// The whole table is refreshed because the count of rows may have changed.
		rows = (debugger == null) ? new ArrayList<Breakpoint>() : new ArrayList<Breakpoint>(debugger.getBreakpoints().getBreakpoints());
		model.fireTableDataChanged();
		// Enabling follows only whether a debugger is attached; canChange still checks, when an
		// action runs, that the session is live and idle.
		for (java.awt.Component comp : new java.awt.Component[] {cbType, txtAddress, txtCondition, btnAdd, btnRemove}) {
			comp.setEnabled(debugger != null);
		}
	}

	/**
	 * Adds a breakpoint of the chosen type at the hexadecimal address, with the condition typed.
	 */
	void addBreakpoint() {
		if (!canChange()) {
			return;
		}
		Architecture arch = debugger.getArchitecture();
		BigInteger address;
		try {
			// A parse failure is treated like a null result, so unreadable text and an
			// out-of-range address get the same message.
			address = arch.convertStringToMemoryAddressValue(txtAddress.getText(), NumberFormat.UNSIGNED_HEXADECIMAL);
		} catch (NumberFormatException e) {
			address = null;
		}
		// For example, if getMaxMemoryAddress were 0xFFFFFFFF, then "100000000" would parse but be
		// refused here as too large.
		if (address == null || address.signum() < 0 || address.compareTo(arch.getMaxMemoryAddress()) > 0) {
			showMessage("'" + txtAddress.getText().trim() + "' is not a hexadecimal address.");
			return;
		}
		Expression condition = parseCondition(txtCondition.getText());
		if (condition == null) {
			return;
		}
		// The combo box index maps into getBreakpointTypes, because onSessionStart filled the
		// combo box in that same order.
		int type = debugger.getBreakpointTypes()[cbType.getSelectedIndex()];
		Breakpoints breakpoints = debugger.getBreakpoints();
		// Duplicates are judged by type and address only, with BigInteger.equals. A different
		// condition does not allow a second breakpoint, but the same address with another type is
		// accepted.
		for (Breakpoint other : breakpoints.getBreakpoints()) {
			if (other.getType() == type && other.getAddress().equals(address)) {
				showMessage("There is already a " + debugger.getBreakpointTypeName(type) + " at " + addressString(address) + ".");
				return;
			}
		}
		Breakpoint breakpoint = new Breakpoint(type, address, condition);
		try {
			// add returns false when the target refuses; a DebuggerException instead shows the
			// debugger's own message.
			report(breakpoints.add(breakpoint), breakpoint);
		} catch (DebuggerException e) {
			showMessage("Could not insert the breakpoint. (" + e.getMessage() + ")");
		}
	}

	/**
	 * Removes the selected breakpoints.
	 */
	void removeBreakpoints() {
		if (!canChange()) {
			return;
		}
		if (table.getSelectedRowCount() == 0) {
			showMessage("Select the breakpoints to remove.");
			return;
		}
		List<Breakpoint> selected = new ArrayList<Breakpoint>();
		// Selected row indices are turned into Breakpoint objects through the rows snapshot, so
		// the breakpoints removed are the ones the user saw selected.
		for (int row : table.getSelectedRows()) {
			selected.add(rows.get(row));
		}
		try {
			// A failure stops the loop at that breakpoint; the ones removed before it stay
			// removed.
			for (Breakpoint breakpoint : selected) {
				debugger.getBreakpoints().remove(breakpoint);
			}
			showMessage(" ");
		} catch (DebuggerException e) {
			showMessage("Could not remove the breakpoint. (" + e.getMessage() + ")");
		}
	}

	/**
	 * Breakpoints change on the target, which cannot be done while the program runs.
	 */
	private boolean canChange() {
		// Both the buttons and the table edits go through here, and each refusal puts its reason
		// in the message line.
		if (debugger == null || !debugger.isInSession()) {
			showMessage("Breakpoints can be changed only during a debugging session.");
			return false;
		}
		if (debugger.areDebugActionsInProgress()) {
			showMessage("Breakpoints cannot be changed while the program runs.");
			return false;
		}
		return true;
	}

	/**
	 * Returns the parsed condition, or null (and the reason shown) if it does not parse.
	 */
	private Expression parseCondition(String text) {
		try {
			// The debugger's own evaluator parses the text, so the syntax accepted depends on that
			// debugger; a successful parse also clears an earlier error.
			Expression condition = debugger.getExpressionEvaluator().parse(text);
			showMessage(" ");
			return condition;
		} catch (ExpressionEvaluator.ParseException e) {
			showMessage("Invalid condition: " + e.getMessage());
			return null;
		}
	}

	private void report(boolean done, Breakpoint breakpoint) {
		// A single space rather than an empty string clears the line, matching the label's initial
		// text.
		showMessage(done ? " " : "The target refused the " + debugger.getBreakpointTypeName(breakpoint.getType()) + " at " + addressString(breakpoint.getAddress()) + ".");
	}

	private String addressString(BigInteger address) {
		// Relies on debugger being set, which holds whenever there are rows to show or a change to
		// report.
		return debugger.getArchitecture().convertMemoryAddressValueToString(address, NumberFormat.UNSIGNED_HEXADECIMAL, true, true);
	}

	private void showMessage(String message) {
		lblMessage.setText(message);
	}

	private void initComponents(JPanel pnl) {
		table = new JTable(model);
		JScrollPane scrollPane = new JScrollPane(table);
		JLabel lblType = new JLabel("Type:");
		cbType = new JComboBox<String>();
		JLabel lblAddress = new JLabel("Address:");
		txtAddress = new JTextField(10);
		JLabel lblCondition = new JLabel("Condition:");
		txtCondition = new JTextField(16);
		btnAdd = new JButton("Add");
		btnRemove = new JButton("Remove");
		// A single space keeps the label's height even with no message, so the layout does not
		// jump when a message appears.
		lblMessage = new JLabel(" ");
		lblMessage.setForeground(Color.RED);

		table.getColumnModel().getColumn(2).setPreferredWidth(250);
		// Pressing Enter in the condition field adds the breakpoint, just as the Add button does.
		txtCondition.addActionListener(e -> addBreakpoint());
		btnAdd.addActionListener(e -> addBreakpoint());
		btnRemove.addActionListener(e -> removeBreakpoints());

		GroupLayout layout = new GroupLayout(pnl);
		pnl.setLayout(layout);
		// Automatic gaps come from the shared LayoutStyle, which CustomLayoutStyle.register() can
		// replace.
		layout.setAutocreateGaps(true);
		layout.setAutocreateContainerGaps(true);
		// Horizontally only the table, the condition field and the message line stretch with the
		// window; the other fields keep their preferred width.
		layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.LEADING)
			.add(scrollPane, 0, 400, Short.MAX_VALUE)
			.add(layout.createSequentialGroup()
				.add(lblType)
				.add(cbType, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.add(lblAddress)
				.add(txtAddress, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.add(lblCondition)
				.add(txtCondition, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
				.add(btnAdd)
				.add(btnRemove))
			.add(lblMessage, 0, 0, Short.MAX_VALUE));
		// Vertically the table takes any extra height, and the row of controls lines up on the
		// text baseline.
		layout.setVerticalGroup(layout.createSequentialGroup()
			.add(scrollPane, 0, 150, Short.MAX_VALUE)
			.add(layout.createParallelGroup(GroupLayout.BASELINE)
				.add(lblType)
				.add(cbType, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.add(lblAddress)
				.add(txtAddress, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.add(lblCondition)
				.add(txtCondition, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.add(btnAdd)
				.add(btnRemove))
			.add(lblMessage));
	}
}
