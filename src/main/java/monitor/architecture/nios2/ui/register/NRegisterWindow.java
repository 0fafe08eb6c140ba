package monitor.architecture.nios2.ui.register;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.KeyEvent;
import java.math.BigInteger;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

import monitor.Globals;
import monitor.architecture.generic.Architecture;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.Registers;
import monitor.architecture.generic.debugger.event.DebugEventListener;
import monitor.architecture.generic.event.SessionListener;
import monitor.architecture.generic.ui.UserInterface;
import monitor.misc.NumberFormat;
import monitor.ui.docking.DockableWindow;

/**
 * The Registers window: the Nios II registers by name with their values in hex, read again when a
 * session starts and after every debug action. The registers the last debug action changed are
 * shown in bold red. A value edited in place is written to the target's register. With no session
 * the window is empty.
 */
@SuppressWarnings("serial")
public class NRegisterWindow extends DockableWindow implements SessionListener, DebugEventListener {
	private static final Color CHANGED_COLOR = Color.RED;

	private final Architecture arch;
	final JTable table;
	private final RegisterTableModel model = new RegisterTableModel();

	public NRegisterWindow(String id) {
		super(id, "Registers", new JPanel(new BorderLayout()));
		arch = Globals.gArch;
		table = new JTable(model);
		table.setFont(new Font("Monospaced", Font.PLAIN, 12));
		table.getTableHeader().setReorderingAllowed(false);
		table.setDefaultRenderer(Object.class, new ChangedRenderer());
		table.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
		// A value is edited after a double click: F2 (Single step) and the other keys go to the menus
		table.putClientProperty("JTable.autoStartsEdit", Boolean.FALSE);
		table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0), "none");
		getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);
		arch.addSessionListener(this);
	}

	/**
	 * Takes the names, values and changed flags of the debugger's registers, or none with no
	 * session; the values read last stay while a debug action runs.
	 */
	private void updateRegisters() {
		final Debugger debugger = arch.getDebugger();
		if (debugger == null || !debugger.isInSession() || debugger.getRegisters() == null) {
			if (table.isEditing()) {
				table.getCellEditor().cancelCellEditing();
			}
			model.show(new String[0], new BigInteger[0], new boolean[0]);
			return;
		}
		if (debugger.areDebugActionsInProgress()) {
			if (table.isEditing()) {
				table.getCellEditor().cancelCellEditing();
			}
			return;
		}
		final Registers registers = debugger.getRegisters();
		final String[] names = new String[registers.getCount()];
		final BigInteger[] values = new BigInteger[names.length];
		final boolean[] changed = new boolean[names.length];
		for (int i = 0; i < names.length; i++) {
			names[i] = registers.getName(i);
			values[i] = registers.getValue(i);
			changed[i] = registers.hasChanged(i);
		}
		model.show(names, values, changed);
	}

	private void updateLater() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				updateRegisters();
			}
		});
	}

	// --- SessionListener and DebugEventListener: the window follows the session and its actions ---

	public void onSessionPreStart(Architecture arch) {
		arch.getDebugger().addDebugEventListener(this);
		updateLater();
	}

	public void onSessionStart(Architecture arch) {
		updateLater();
	}

	public void onSessionPreEnd(Architecture arch) {
	}

	public void onSessionEnd(Architecture arch) {
		arch.getDebugger().removeDebugEventListener(this);
		updateLater();
	}

	public void onSessionClear(Architecture arch) {
		updateLater();
	}

	public void onDebugActionStart(Debugger debugger) {
		updateLater();
	}

	public void onDebugActionEnd(Debugger debugger) {
		updateLater();
	}

	public void onSingleStepStart(Debugger debugger) {
		updateLater();
	}

	public void onSingleStepEnd(Debugger debugger) {
		updateLater();
	}

	public void onContinueStart(Debugger debugger) {
		updateLater();
	}

	public void onContinueEnd(Debugger debugger, boolean forcedHalt) {
		updateLater();
	}

	public void onSystemReset(Debugger debugger) {
		updateLater();
	}

	/**
	 * The registers read last: name and value, one row a register.
	 */
	private class RegisterTableModel extends AbstractTableModel {
		private String[] names = new String[0];
		private BigInteger[] values = new BigInteger[0];
		private boolean[] changed = new boolean[0];

		void show(String[] newNames, BigInteger[] newValues, boolean[] newChanged) {
			final boolean sameRows = newNames.length == names.length;
			names = newNames;
			values = newValues;
			changed = newChanged;
			if (sameRows && names.length > 0) {
				fireTableRowsUpdated(0, names.length - 1);
			} else {
				fireTableDataChanged();
			}
		}

		boolean isChanged(int row) {
			return changed[row];
		}

		public int getRowCount() {
			return names.length;
		}

		public int getColumnCount() {
			return 2;
		}

		@Override
		public String getColumnName(int col) {
			return (col == 0) ? "Register" : "Value";
		}

		public Object getValueAt(int row, int col) {
			return (col == 0) ? names[row] : arch.convertRegisterValueToString(values[row], NumberFormat.UNSIGNED_HEXADECIMAL, true, true);
		}

		@Override
		public boolean isCellEditable(int row, int col) {
			final Debugger debugger = arch.getDebugger();
			return col == 1 && debugger != null && debugger.isInSession() && !debugger.areDebugActionsInProgress();
		}

		/**
		 * Writes the value edited (hex, with or without 0x) to the target's register.
		 */
		@Override
		public void setValueAt(Object aValue, int row, int col) {
			if (!isCellEditable(row, col)) {
				return;
			}
			final String text = aValue.toString();
			final String title = arch.getUserInterface().getString(UserInterface.STR_PROGRAM_BASE_NAME) + " - Edit register";
			try {
				final BigInteger value = arch.convertStringToRegisterValue(text, NumberFormat.UNSIGNED_HEXADECIMAL);
				if (value.signum() < 0 || value.bitLength() > 8 * arch.getRegisterSize()) {
					JOptionPane.showMessageDialog(table, "The value '" + text + "' does not fit in the register.", title, JOptionPane.ERROR_MESSAGE);
					return;
				}
				arch.getDebugger().getRegisters().setValue(row, value);
			} catch (NumberFormatException e) {
				JOptionPane.showMessageDialog(table, "The entry '" + text + "' is not a valid hexadecimal value.", title, JOptionPane.ERROR_MESSAGE);
			} catch (Exception e) {
				JOptionPane.showMessageDialog(table, "Could not write the register " + names[row] + ". (" + e.getMessage() + ")", title, JOptionPane.ERROR_MESSAGE);
			}
			updateRegisters();
		}
	}

	/**
	 * Draws the registers that changed in bold red.
	 */
	private class ChangedRenderer extends DefaultTableCellRenderer {
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			final boolean changed = model.isChanged(row);
			setFont(changed ? table.getFont().deriveFont(Font.BOLD) : table.getFont());
			if (changed) {
				setForeground(CHANGED_COLOR);
			} else if (!isSelected) {
				setForeground(table.getForeground());
			}
			return this;
		}
	}
}
