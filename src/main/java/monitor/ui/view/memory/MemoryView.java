package monitor.ui.view.memory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

import monitor.Globals;
import monitor.Logger;
import monitor.Util;
import monitor.architecture.generic.Architecture;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.DebuggerOutput;
import monitor.architecture.generic.debugger.event.DebugEventListener;
import monitor.architecture.generic.debugger.memory.Memory;
import monitor.architecture.generic.event.SessionListener;
import monitor.architecture.generic.ui.UserInterface;
import monitor.architecture.generic.ui.memory.MemoryDisplay;
import monitor.misc.NumberFormat;
import monitor.ui.UIManager;
import monitor.ui.components.FileChooser;
import monitor.ui.components.NumericalTextField;
import monitor.ui.docking.DockableWindow;

import org.jdesktop.layout.GroupLayout;

/**
 * Shows the target's memory: NUM_ROWS rows of ROW_BYTES bytes from a start address, as values of
 * the element size the user picks (the architecture's memory element sizes). The values are read
 * through the debugger's Memory when the view is updated (when a session starts, after every debug
 * action, on Goto and on Refresh Memory) and kept until the next update, so that the read of a
 * Refresh happens while GotoAddressPanel has Refresh Memory selected. I/O device addresses are not
 * read then (GDBDebugger leaves them UNMAPPED). A value that changed since the previous read is
 * shown in bold red; a value edited in place is written to the target. The view registers its
 * three actions with the UIManager when it is built, before the menus are; they are enabled only
 * in a session while no debug action runs. With no session the view is empty.
 */
@SuppressWarnings("serial")
public class MemoryView extends JPanel implements MemoryDisplay, SessionListener, DebugEventListener {
	public static final Object EVENT_GOTO_ADDRESS = new Object();
	public static final Object EVENT_FILL = new Object();
	public static final Object EVENT_LOAD_FILE = new Object();

	/** The bytes a row shows. */
	static final int ROW_BYTES = 16;
	/** The rows shown from the start address. */
	static final int NUM_ROWS = 64;
	/** The most bytes Fill and Load file write to the target with one command. */
	private static final int WRITE_CHUNK_BYTES = 256;

	private static final Color CHANGED_COLOR = Color.RED;
	private static final Color ADDRESS_BACKGROUND = new Color(0xEE, 0xEE, 0xEE);

	private final Architecture arch;
	private final GotoAddressPanel gotoAddressPanel;
	final JComboBox<String> cmbElementSize;
	/** The names of the architecture's memory element sizes, in their order. */
	private final String[] sizeNames;
	final JTable table;
	private final MemoryTableModel model = new MemoryTableModel();

	/** The address of the first row, or null until a session has shown one. */
	private BigInteger startAddress;
	/** The element size picked, in bytes. */
	private int elementSize;

	public MemoryView() {
		arch = Globals.gArch;
		gotoAddressPanel = new GotoAddressPanel(this);
		gotoAddressPanel.setVisible(false);
		gotoAddressPanel.setEnabled(false);

		final int[] sizes = arch.getMemoryElementSizes();
		sizeNames = new String[sizes.length];
		for (int i = 0; i < sizes.length; i++) {
			sizeNames[i] = arch.getMemoryElementSizeName(sizes[i]);
		}
		cmbElementSize = new JComboBox<String>(sizeNames);
		elementSize = arch.getMemoryWordSize();
		cmbElementSize.setSelectedItem(arch.getMemoryElementSizeName(elementSize));
		cmbElementSize.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				elementSize = sizes[cmbElementSize.getSelectedIndex()];
				updateMemoryDisplay();
			}
		});

		table = new JTable(model);
		table.setFont(new Font("Monospaced", Font.PLAIN, 12));
		table.setCellSelectionEnabled(true);
		table.getTableHeader().setReorderingAllowed(false);
		table.setDefaultRenderer(Object.class, new ValueRenderer());
		table.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
		// A value is edited after a double click: F2 (Single step) and the other keys go to the menus
		table.putClientProperty("JTable.autoStartsEdit", Boolean.FALSE);
		table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0), "none");

		final JPanel pnlOptions = new JPanel(new FlowLayout(FlowLayout.LEFT));
		pnlOptions.add(new JLabel("Element size:"));
		pnlOptions.add(cmbElementSize);
		final JPanel pnlTop = new JPanel(new BorderLayout());
		pnlTop.add(gotoAddressPanel, BorderLayout.NORTH);
		pnlTop.add(pnlOptions, BorderLayout.SOUTH);
		setLayout(new BorderLayout());
		add(pnlTop, BorderLayout.NORTH);
		add(new JScrollPane(table), BorderLayout.CENTER);

		registerActions();
		arch.addSessionListener(this);
	}

	public GotoAddressPanel getGotoAddressPanel() {
		return gotoAddressPanel;
	}

	/**
	 * Handles the three actions of the view: Goto shows the GotoAddressPanel, Fill and Load file
	 * ask what to write in a dialog.
	 */
	public void handleMemoryEvent(Object eventId, ActionEvent event) {
		if (eventId == EVENT_GOTO_ADDRESS) {
			final DockableWindow wnd = UIManager.getDockableWindow(this);
			if (wnd != null) {
				wnd.display();
			}
			gotoAddressPanel.activate();
		} else if (eventId == EVENT_FILL) {
			fillMemoryAction();
		} else if (eventId == EVENT_LOAD_FILE) {
			loadFileAction();
		}
	}

	/**
	 * Reads the rows shown from the debugger's memory (the cache, or the target where the cache
	 * holds nothing) and redraws them. While a debug action runs the values read last stay.
	 */
	public void updateMemoryDisplay() {
		final Debugger debugger = arch.getDebugger();
		if (debugger == null || !debugger.isInSession() || startAddress == null) {
			model.show(elementSize, new BigInteger[0], new boolean[0]);
			return;
		}
		if (debugger.areDebugActionsInProgress()) {
			return;
		}
		final Memory memory = debugger.getMemory();
		final int perRow = ROW_BYTES / elementSize;
		// No row goes past the highest address
		final long numRows = Math.min(NUM_ROWS, arch.getMaxMemoryAddress().subtract(startAddress).longValue() / ROW_BYTES + 1);
		final BigInteger[] values = new BigInteger[(int) numRows * perRow];
		final boolean[] changed = new boolean[values.length];
		Exception error = null;
		for (int row = 0; row < numRows; row++) {
			final BigInteger rowAddress = startAddress.add(BigInteger.valueOf(row * ROW_BYTES));
			try {
				final BigInteger[] rowValues = memory.getValues(rowAddress, perRow, elementSize);
				for (int i = 0; i < perRow; i++) {
					values[row * perRow + i] = rowValues[i];
					changed[row * perRow + i] = rowValues[i].signum() >= 0 && memory.hasChanged(rowAddress.add(BigInteger.valueOf(i * elementSize)), elementSize);
				}
			} catch (Exception e) {
				Arrays.fill(values, row * perRow, (row + 1) * perRow, Memory.INVALID_VALUE);
				error = e;
			}
		}
		if (error != null) {
			Logger.log(DebuggerOutput.ERROR, "ERROR: Could not read memory. (" + error.getMessage() + ")");
		}
		model.show(elementSize, values, changed);
	}

	/**
	 * Shows the memory from the row that holds the address on, with the address's value selected.
	 */
	public void displayAddress(BigInteger address) {
		final BigInteger rowBytes = BigInteger.valueOf(ROW_BYTES);
		startAddress = address.subtract(address.mod(rowBytes));
		updateMemoryDisplay();
		if (model.getRowCount() > 0) {
			table.changeSelection(0, 1 + address.mod(rowBytes).intValue() / elementSize, false, false);
			table.scrollRectToVisible(table.getCellRect(0, 0, true));
		}
	}

	// --- SessionListener and DebugEventListener: the view follows the session and its actions ---

	public void onSessionPreStart(Architecture arch) {
		arch.getDebugger().addDebugEventListener(this);
		refreshLater();
	}

	public void onSessionStart(Architecture arch) {
		refreshLater();
	}

	public void onSessionPreEnd(Architecture arch) {
	}

	public void onSessionEnd(Architecture arch) {
		arch.getDebugger().removeDebugEventListener(this);
		refreshLater();
	}

	public void onSessionClear(Architecture arch) {
		refreshLater();
	}

	public void onDebugActionStart(Debugger debugger) {
		refreshLater();
	}

	public void onDebugActionEnd(Debugger debugger) {
		refreshLater();
	}

	public void onSingleStepStart(Debugger debugger) {
		refreshLater();
	}

	public void onSingleStepEnd(Debugger debugger) {
		refreshLater();
	}

	public void onContinueStart(Debugger debugger) {
		refreshLater();
	}

	public void onContinueEnd(Debugger debugger, boolean forcedHalt) {
		refreshLater();
	}

	public void onSystemReset(Debugger debugger) {
		refreshLater();
	}

	/**
	 * On the event thread: enables the actions and edits as the session allows, and updates the
	 * display; the first session shows the memory from the program counter on.
	 */
	private void refreshLater() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				final Debugger debugger = arch.getDebugger();
				final boolean enabled = debugger != null && debugger.isInSession() && !debugger.areDebugActionsInProgress();
				final UIManager uiManager = arch.getUserInterface().getUIManager();
				uiManager.getEventAction(EVENT_GOTO_ADDRESS).setEnabled(enabled);
				uiManager.getEventAction(EVENT_FILL).setEnabled(enabled);
				uiManager.getEventAction(EVENT_LOAD_FILE).setEnabled(enabled);
				gotoAddressPanel.setEnabled(enabled);
				if (!enabled && table.isEditing()) {
					table.getCellEditor().cancelCellEditing();
				}
				if (enabled && startAddress == null) {
					displayAddress(debugger.getRegisters().getValue(debugger.getRegisters().getProgramCounter()));
				} else {
					updateMemoryDisplay();
				}
			}
		});
	}

	private void registerActions() {
		final UIManager uiManager = arch.getUserInterface().getUIManager();
		try {
			uiManager.registerEventHandler(EVENT_GOTO_ADDRESS, this, "handleMemoryEvent");
			uiManager.registerEventHandler(EVENT_FILL, this, "handleMemoryEvent");
			uiManager.registerEventHandler(EVENT_LOAD_FILE, this, "handleMemoryEvent");
		} catch (NoSuchMethodException e) {
			throw new RuntimeException(e); // Should never happen if the program is correct
		}
		initAction(EVENT_GOTO_ADDRESS, "Goto memory address...", "Show the memory from an address.");
		initAction(EVENT_FILL, "Fill memory...", "Fill a range of memory with a value.");
		initAction(EVENT_LOAD_FILE, "Load file into memory...", "Write the bytes of a file into memory from an address on.");
	}

	private void initAction(Object eventId, String name, String description) {
		final Action action = arch.getUserInterface().getUIManager().getEventAction(eventId);
		action.putValue(Action.NAME, name);
		action.putValue(Action.SHORT_DESCRIPTION, description);
		action.setEnabled(false);
	}

	/**
	 * Asks for a range, a value and its element size, and writes the value to every element from
	 * the start address up to and including the one at the end address.
	 */
	private void fillMemoryAction() {
		final JTextField txtStart = hexField();
		final JTextField txtEnd = hexField();
		final JTextField txtValue = hexField();
		final JComboBox<String> cmbSize = new JComboBox<String>(sizeNames);
		cmbSize.setSelectedIndex(cmbElementSize.getSelectedIndex());
		if (!showForm("Fill memory", new String[] {"Start address (hex):", "End address (hex):", "Value (hex):", "Element size:"},
				new JComponent[] {txtStart, txtEnd, txtValue, cmbSize})) {
			return;
		}
		final int size = arch.getMemoryElementSizes()[cmbSize.getSelectedIndex()];
		final BigInteger start = parseAddress(txtStart.getText(), "Fill memory");
		final BigInteger end = (start == null) ? null : parseAddress(txtEnd.getText(), "Fill memory");
		final BigInteger value = (end == null) ? null : parseValue(txtValue.getText(), size, "Fill memory");
		if (value == null) {
			return;
		}
		if (end.compareTo(start) < 0) {
			showError("The end address must not be below the start address.", "Fill memory");
			return;
		}
		final long count = end.subtract(start).longValue() / size + 1;
		final int perChunk = WRITE_CHUNK_BYTES / size;
		try {
			for (long done = 0; done < count; done += perChunk) {
				final BigInteger[] values = new BigInteger[(int) Math.min(perChunk, count - done)];
				Arrays.fill(values, value);
				arch.getDebugger().getMemory().setValues(start.add(BigInteger.valueOf(done * size)), values, size);
			}
		} catch (Exception e) {
			showError("Could not fill memory. (" + e.getMessage() + ")", "Fill memory");
		}
		updateMemoryDisplay();
	}

	/**
	 * Asks for a file and an address, and writes the file's bytes to memory from the address on.
	 */
	private void loadFileAction() {
		final JTextField txtFile = new JTextField(24);
		final JButton btnBrowse = new JButton("Browse...");
		btnBrowse.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				final FileChooser chooser = new FileChooser();
				if (chooser.showOpenDialog(btnBrowse) == JFileChooser.APPROVE_OPTION) {
					txtFile.setText(chooser.getSelectedFile().getPath());
				}
			}
		});
		final JPanel pnlFile = new JPanel(new BorderLayout(5, 0));
		pnlFile.add(txtFile, BorderLayout.CENTER);
		pnlFile.add(btnBrowse, BorderLayout.EAST);
		final JTextField txtAddress = hexField();
		if (!showForm("Load file into memory", new String[] {"File:", "Address (hex):"}, new JComponent[] {pnlFile, txtAddress})) {
			return;
		}
		final BigInteger address = parseAddress(txtAddress.getText(), "Load file into memory");
		if (address == null) {
			return;
		}
		final byte[] bytes;
		try {
			bytes = Files.readAllBytes(new File(txtFile.getText()).toPath());
		} catch (IOException | RuntimeException e) {
			showError("Could not read the file '" + txtFile.getText() + "'. (" + e + ")", "Load file into memory");
			return;
		}
		try {
			for (int done = 0; done < bytes.length; done += WRITE_CHUNK_BYTES) {
				final BigInteger[] values = new BigInteger[Math.min(WRITE_CHUNK_BYTES, bytes.length - done)];
				for (int i = 0; i < values.length; i++) {
					values[i] = BigInteger.valueOf(bytes[done + i] & 0xFF);
				}
				arch.getDebugger().getMemory().setValues(address.add(BigInteger.valueOf(done)), values, 1);
			}
			Logger.info("Loaded " + bytes.length + " bytes from " + txtFile.getText() + " into memory at "
					+ arch.convertMemoryAddressValueToString(address, NumberFormat.UNSIGNED_HEXADECIMAL, true, true) + ".");
		} catch (Exception e) {
			showError("Could not load the file into memory. (" + e.getMessage() + ")", "Load file into memory");
		}
		updateMemoryDisplay();
	}

	private JTextField hexField() {
		final JTextField field = new NumericalTextField(16, false);
		field.setColumns(12);
		field.setFont(new Font("Monospaced", Font.PLAIN, 12));
		return field;
	}

	/**
	 * Shows the labelled fields in an OK/Cancel dialog; returns true for OK.
	 */
	private boolean showForm(String title, String[] labels, JComponent[] fields) {
		final JPanel form = new JPanel();
		final GroupLayout layout = new GroupLayout(form);
		form.setLayout(layout);
		layout.setAutocreateGaps(true);
		final GroupLayout.ParallelGroup labelColumn = layout.createParallelGroup(GroupLayout.LEADING);
		final GroupLayout.ParallelGroup fieldColumn = layout.createParallelGroup(GroupLayout.LEADING);
		final GroupLayout.SequentialGroup rows = layout.createSequentialGroup();
		for (int i = 0; i < labels.length; i++) {
			final JLabel label = new JLabel(labels[i]);
			labelColumn.add(label);
			fieldColumn.add(fields[i], GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE);
			rows.add(layout.createParallelGroup(GroupLayout.CENTER).add(label).add(fields[i], GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE));
		}
		layout.setHorizontalGroup(layout.createSequentialGroup().add(labelColumn).add(fieldColumn));
		layout.setVerticalGroup(rows);
		return JOptionPane.showConfirmDialog(this, form, title(title), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION;
	}

	/**
	 * Returns the address written in hex, or null after telling the user that it is not one.
	 */
	private BigInteger parseAddress(String text, String action) {
		try {
			final BigInteger address = arch.convertStringToMemoryAddressValue(text, NumberFormat.UNSIGNED_HEXADECIMAL);
			if (address.signum() >= 0 && address.compareTo(arch.getMaxMemoryAddress()) <= 0) {
				return address;
			}
			showError("The address '" + text + "' is outside the valid address space range.", action);
		} catch (NumberFormatException e) {
			showError("The entry '" + text + "' is not a valid hexadecimal address string.", action);
		}
		return null;
	}

	/**
	 * Returns the value written in hex, or null after telling the user that it is not one that
	 * fits in an element of the size.
	 */
	private BigInteger parseValue(String text, int size, String action) {
		try {
			final BigInteger value = Util.convertFromString(text, size, NumberFormat.UNSIGNED_HEXADECIMAL);
			if (value.signum() >= 0 && value.bitLength() <= 8 * size) {
				return value;
			}
			showError("The value '" + text + "' does not fit in a " + arch.getMemoryElementSizeName(size) + ".", action);
		} catch (NumberFormatException e) {
			showError("The entry '" + text + "' is not a valid hexadecimal value.", action);
		}
		return null;
	}

	private void showError(String message, String action) {
		JOptionPane.showMessageDialog(this, message, title(action), JOptionPane.ERROR_MESSAGE);
	}

	private String title(String action) {
		return arch.getUserInterface().getString(UserInterface.STR_PROGRAM_BASE_NAME) + " - " + action;
	}

	/**
	 * The text of a value of size bytes: hex digits, or dashes for an address not read (an I/O
	 * device) and question marks for a value the target did not return, in the same width.
	 */
	static String valueText(BigInteger value, int size) {
		final char[] marks = new char[2 * size];
		if (value.equals(Memory.UNMAPPED_VALUE) || value.equals(Memory.INVALID_VALUE)) {
			Arrays.fill(marks, value.equals(Memory.UNMAPPED_VALUE) ? '-' : '?');
			return new String(marks);
		}
		return Util.convertToString(value, size, NumberFormat.UNSIGNED_HEXADECIMAL, true, false);
	}

	/**
	 * The values read last: an address column, then one column an element.
	 */
	private class MemoryTableModel extends AbstractTableModel {
		private BigInteger first = BigInteger.ZERO;
		private int size = 4;
		private BigInteger[] values = new BigInteger[0];
		private boolean[] changed = new boolean[0];

		/**
		 * Takes the values read from the start address on and redraws the table.
		 */
		void show(int newSize, BigInteger[] newValues, boolean[] newChanged) {
			final boolean sameRows = newSize == size && newValues.length == values.length;
			final boolean sameColumns = newSize == size;
			first = (startAddress == null) ? BigInteger.ZERO : startAddress;
			size = newSize;
			values = newValues;
			changed = newChanged;
			if (!sameColumns) {
				fireTableStructureChanged();
			} else if (sameRows && values.length > 0) {
				fireTableRowsUpdated(0, getRowCount() - 1);
			} else {
				fireTableDataChanged();
			}
		}

		private int perRow() {
			return ROW_BYTES / size;
		}

		private int index(int row, int col) {
			return row * perRow() + col - 1;
		}

		boolean isChanged(int row, int col) {
			return col > 0 && changed[index(row, col)];
		}

		public int getRowCount() {
			return values.length / perRow();
		}

		public int getColumnCount() {
			return 1 + perRow();
		}

		@Override
		public String getColumnName(int col) {
			return (col == 0) ? "Address" : "+" + Integer.toHexString((col - 1) * size).toUpperCase();
		}

		public Object getValueAt(int row, int col) {
			if (col == 0) {
				return arch.convertMemoryAddressValueToString(first.add(BigInteger.valueOf(row * ROW_BYTES)), NumberFormat.UNSIGNED_HEXADECIMAL, true, false);
			}
			return valueText(values[index(row, col)], size);
		}

		@Override
		public boolean isCellEditable(int row, int col) {
			final Debugger debugger = arch.getDebugger();
			return col > 0 && debugger != null && debugger.isInSession() && !debugger.areDebugActionsInProgress();
		}

		/**
		 * Writes the value edited to the target.
		 */
		@Override
		public void setValueAt(Object aValue, int row, int col) {
			final BigInteger value = parseValue(aValue.toString(), size, "Edit memory");
			if (value == null || !isCellEditable(row, col)) {
				return;
			}
			final BigInteger address = first.add(BigInteger.valueOf(row * ROW_BYTES + (col - 1) * size));
			try {
				arch.getDebugger().getMemory().setValues(address, new BigInteger[] {value}, size);
			} catch (Exception e) {
				showError("Could not write the value to memory. (" + e.getMessage() + ")", "Edit memory");
			}
			updateMemoryDisplay();
		}
	}

	/**
	 * Draws the addresses on grey and the values that changed in bold red.
	 */
	private class ValueRenderer extends DefaultTableCellRenderer {
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			setHorizontalAlignment(CENTER);
			final boolean changed = model.isChanged(row, column);
			setFont(changed ? table.getFont().deriveFont(Font.BOLD) : table.getFont());
			if (changed) {
				setForeground(CHANGED_COLOR);
			} else if (!isSelected) {
				setForeground(table.getForeground());
			}
			if (!isSelected) {
				setBackground((column == 0) ? ADDRESS_BACKGROUND : table.getBackground());
			}
			return this;
		}
	}
}
