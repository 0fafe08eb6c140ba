package monitor.ui.view.disassembly;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

import monitor.Globals;
import monitor.Logger;
import monitor.Util;
import monitor.architecture.generic.Architecture;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.DebuggerOutput;
import monitor.architecture.generic.debugger.breakpoint.Breakpoint;
import monitor.architecture.generic.debugger.breakpoint.Breakpoints;
import monitor.architecture.generic.debugger.event.DebugEventListener;
import monitor.architecture.generic.debugger.expression.ExpressionEvaluator;
import monitor.architecture.generic.debugger.instruction.Instruction;
import monitor.architecture.generic.debugger.instruction.InstructionAddressException;
import monitor.architecture.generic.debugger.memory.MemoryAddressException;
import monitor.architecture.generic.event.SessionListener;
import monitor.architecture.generic.ui.UserInterface;
import monitor.architecture.generic.ui.instruction.InstructionDisplay;
import monitor.misc.NumberFormat;
import monitor.ui.UIManager;

/**
 * Shows the instructions around the program counter, a row each: its address, machine word and
 * assembler text. The program counter's row is marked and highlighted, and every instruction
 * breakpoint is marked on its row (filled when enabled). After every debug action (step,
 * continue, stop, restart, reset) the rows follow the program counter; Goto instruction shows
 * the instructions at an address the user enters. A double-click on a row, or Toggle breakpoint
 * in its context menu, adds or removes the row's instruction breakpoint. Empty with no session.
 */
@SuppressWarnings("serial")
public class DisassemblyView extends JPanel implements InstructionDisplay, SessionListener, DebugEventListener, ChangeListener {
	public static final Object EVENT_GOTO_INSTRUCTION = new Object();

	/** The number of rows shown, and how many of them come before the program counter. */
	private static final int ROWS = 32;
	private static final int ROWS_BEFORE_PC = 4;

	private static final String MARK_BREAKPOINT = "\u25CF";
	private static final String MARK_DISABLED_BREAKPOINT = "\u25CB";
	private static final String MARK_PC = "\u25BA";
	private static final Color PC_ROW_COLOR = new Color(255, 255, 160);

	private final Architecture arch = Globals.gArch;
	private final RowModel model = new RowModel();
	final JTable table = new JTable(model);
	/** The debugger of the session on, or null. */
	private volatile Debugger debugger;
	/** The first address shown. */
	private volatile BigInteger startAddress;

	public DisassemblyView() {
		super(new BorderLayout());
		table.setFont(new Font("Monospaced", Font.PLAIN, 12));
		table.setShowGrid(false);
		table.setFillsViewportHeight(true);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.setDefaultRenderer(Object.class, new RowRenderer());
		table.setToolTipText("Double-click a row to set or remove its breakpoint.");
		table.getColumnModel().getColumn(0).setMaxWidth(30);
		table.getColumnModel().getColumn(1).setPreferredWidth(100);
		table.getColumnModel().getColumn(2).setPreferredWidth(100);
		table.getColumnModel().getColumn(3).setPreferredWidth(400);
		final JPopupMenu popup = new JPopupMenu();
		JMenuItem toggleItem = new JMenuItem("Toggle breakpoint");
		toggleItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				toggleBreakpoint(table.getSelectedRow());
			}
		});
		popup.add(toggleItem);
		table.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e)) {
					toggleBreakpoint(table.rowAtPoint(e.getPoint()));
				}
			}

			public void mousePressed(MouseEvent e) {
				showPopup(e);
			}

			public void mouseReleased(MouseEvent e) {
				showPopup(e);
			}

			private void showPopup(MouseEvent e) {
				int row = table.rowAtPoint(e.getPoint());
				if (e.isPopupTrigger() && row >= 0) {
					table.setRowSelectionInterval(row, row);
					popup.show(table, e.getX(), e.getY());
				}
			}
		});
		add(new JScrollPane(table), BorderLayout.CENTER);

		arch.addSessionListener(this);
		UIManager uiManager = arch.getUserInterface().getUIManager();
		try {
			uiManager.registerEventHandler(EVENT_GOTO_INSTRUCTION, this, "handleGotoInstructionEvent");
		} catch (NoSuchMethodException e) {
			throw new RuntimeException(e); // Should never happen if the program is correct
		}
		Action action = uiManager.getEventAction(EVENT_GOTO_INSTRUCTION);
		action.putValue(Action.NAME, "Goto instruction...");
		action.putValue(Action.SHORT_DESCRIPTION, "Show the instructions at an address.");
		action.setEnabled(false);
	}

	/**
	 * Returns the program counter, or null with no session.
	 */
	public BigInteger getCurrentInstructionAddress() {
		Debugger dbg = debugger;
		return (dbg != null && dbg.isInSession()) ? programCounter(dbg) : null;
	}

	/**
	 * Asks the user for an address and shows the instructions there.
	 */
	public void handleGotoInstructionEvent(Object eventId, ActionEvent event) {
		Debugger dbg = debugger;
		String title = arch.getUserInterface().getString(UserInterface.STR_PROGRAM_BASE_NAME) + " - Goto instruction";
		String text = JOptionPane.showInputDialog(this, "Instruction address (hex):", title, JOptionPane.QUESTION_MESSAGE);
		if (text == null || dbg == null || !dbg.isInSession()) {
			return;
		}
		BigInteger address;
		try {
			address = arch.convertStringToMemoryAddressValue(text, NumberFormat.UNSIGNED_HEXADECIMAL);
		} catch (NumberFormatException e) {
			JOptionPane.showMessageDialog(this, "The entry '" + text + "' is not a valid hexadecimal instruction address.", title, JOptionPane.ERROR_MESSAGE);
			return;
		}
		try {
			dbg.getDisassembler().disassemble(address);
		} catch (InstructionAddressException e) {
			// Out of range or not aligned
			JOptionPane.showMessageDialog(this, e.getMessage(), title, JOptionPane.ERROR_MESSAGE);
			return;
		} catch (MemoryAddressException e) {
			// Shown on its row
		}
		startAddress = address;
		showRows(dbg, address, programCounter(dbg));
	}

	// --- SessionListener ---

	public void onSessionPreStart(Architecture arch) {
	}

	public void onSessionStart(Architecture arch) {
		debugger = arch.getDebugger();
		debugger.addDebugEventListener(this);
		debugger.getBreakpoints().addChangeListener(this);
		startAddress = null;
		followProgramCounter();
	}

	public void onSessionPreEnd(Architecture arch) {
	}

	public void onSessionEnd(Architecture arch) {
		debugger = null;
		setRows(Collections.<Row>emptyList(), null);
	}

	public void onSessionClear(Architecture arch) {
		onSessionEnd(arch);
	}

	// --- DebugEventListener ---

	public void onDebugActionStart(Debugger debugger) {
		updateAction();
	}

	public void onDebugActionEnd(Debugger debugger) {
		followProgramCounter();
	}

	public void onSingleStepStart(Debugger debugger) {
		updateAction();
	}

	public void onSingleStepEnd(Debugger debugger) {
		followProgramCounter();
	}

	public void onContinueStart(Debugger debugger) {
		updateAction();
	}

	public void onContinueEnd(Debugger debugger, boolean forcedHalt) {
		followProgramCounter();
	}

	public void onSystemReset(Debugger debugger) {
		followProgramCounter();
	}

	/**
	 * A breakpoint was added, removed, enabled or disabled: the marks are drawn again.
	 */
	public void stateChanged(ChangeEvent e) {
		table.repaint();
	}

	// --- Private methods ---

	private static BigInteger programCounter(Debugger dbg) {
		return dbg.getRegisters().getValue(dbg.getRegisters().getProgramCounter());
	}

	/**
	 * Shows the rows again, moved so the program counter is among the first ones when it is not
	 * on a row well before the last one already shown.
	 */
	private void followProgramCounter() {
		Debugger dbg = debugger;
		if (dbg == null || !dbg.isInSession()) {
			return;
		}
		BigInteger pc = programCounter(dbg);
		BigInteger size = BigInteger.valueOf(arch.getInstructionSize());
		BigInteger start = startAddress;
		if (start == null || pc.compareTo(start) < 0 || pc.compareTo(start.add(size.multiply(BigInteger.valueOf(ROWS - ROWS_BEFORE_PC)))) >= 0) {
			start = pc.subtract(size.multiply(BigInteger.valueOf(ROWS_BEFORE_PC))).max(BigInteger.ZERO);
			startAddress = start;
		}
		showRows(dbg, start, pc);
	}

	/**
	 * Disassembles the rows from the start address (on the calling thread) and shows them.
	 */
	private void showRows(Debugger dbg, BigInteger start, BigInteger pc) {
		List<Row> rows = new ArrayList<Row>();
		BigInteger size = BigInteger.valueOf(arch.getInstructionSize());
		BigInteger address = start;
		for (int i = 0; i < ROWS && address.compareTo(arch.getMaxMemoryAddress()) <= 0; i++) {
			Row row = new Row(address);
			try {
				row.instruction = dbg.getDisassembler().disassemble(address);
			} catch (InstructionAddressException | MemoryAddressException e) {
				row.error = e.getMessage();
			}
			rows.add(row);
			address = address.add(size);
		}
		setRows(rows, pc);
	}

	private void setRows(final List<Row> rows, final BigInteger pc) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				model.rows = rows;
				model.pc = pc;
				model.fireTableDataChanged();
				int pcRow = model.getPcRow();
				if (pcRow >= 0) {
					table.scrollRectToVisible(table.getCellRect(pcRow, 0, true));
				}
				updateAction();
			}
		});
	}

	/**
	 * Goto instruction is enabled in session while no debug action runs.
	 */
	private void updateAction() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				Debugger dbg = debugger;
				arch.getUserInterface().getUIManager().getEventAction(EVENT_GOTO_INSTRUCTION).setEnabled(dbg != null && dbg.isInSession() && !dbg.areDebugActionsInProgress());
			}
		});
	}

	private static Breakpoint findBreakpoint(Breakpoints breakpoints, BigInteger address) {
		for (Breakpoint breakpoint : breakpoints.getBreakpoints()) {
			if (breakpoint.getType() == 0 && breakpoint.getAddress().equals(address)) {
				return breakpoint;
			}
		}
		return null;
	}

	/**
	 * Removes the instruction breakpoint at the row's address, or adds one with no condition.
	 */
	private void toggleBreakpoint(int rowIndex) {
		Debugger dbg = debugger;
		if (rowIndex < 0 || rowIndex >= model.rows.size() || dbg == null || !dbg.isInSession() || dbg.areDebugActionsInProgress()) {
			return;
		}
		BigInteger address = model.rows.get(rowIndex).address;
		Breakpoints breakpoints = dbg.getBreakpoints();
		Breakpoint breakpoint = findBreakpoint(breakpoints, address);
		try {
			boolean done = (breakpoint != null) ? breakpoints.remove(breakpoint) : breakpoints.add(new Breakpoint(0, address, dbg.getExpressionEvaluator().parse("")));
			if (!done) {
				Logger.log(DebuggerOutput.ERROR, "ERROR: The target refused the breakpoint @ " + addressText(address) + ".");
			}
		} catch (DebuggerException e) {
			Logger.log(DebuggerOutput.ERROR, "ERROR: Could not set the breakpoint @ " + addressText(address) + ". (" + e + ")");
		} catch (ExpressionEvaluator.ParseException e) {
			throw new IllegalStateException(e); // the empty condition always parses
		}
	}

	private String addressText(BigInteger address) {
		return arch.convertMemoryAddressValueToString(address, NumberFormat.UNSIGNED_HEXADECIMAL, true, true);
	}

	/** One row: its address, and its instruction or why it could not be read. */
	private static class Row {
		final BigInteger address;
		Instruction instruction;
		String error;

		Row(BigInteger address) {
			this.address = address;
		}
	}

	/**
	 * The rows as table columns: the marks (breakpoint, program counter), address, machine word
	 * and instruction.
	 */
	private class RowModel extends AbstractTableModel {
		private final String[] columnNames = { "", "Address", "Machine code", "Instruction" };
		List<Row> rows = Collections.emptyList();
		BigInteger pc;

		public int getRowCount() {
			return rows.size();
		}

		public int getColumnCount() {
			return columnNames.length;
		}

		public String getColumnName(int column) {
			return columnNames[column];
		}

		int getPcRow() {
			for (int i = 0; i < rows.size(); i++) {
				if (rows.get(i).address.equals(pc)) {
					return i;
				}
			}
			return -1;
		}

		public Object getValueAt(int rowIndex, int column) {
			Row row = rows.get(rowIndex);
			switch (column) {
				case 0:
					Debugger dbg = debugger;
					Breakpoint breakpoint = (dbg != null) ? findBreakpoint(dbg.getBreakpoints(), row.address) : null;
					String mark = (breakpoint == null) ? "" : breakpoint.isEnabled() ? MARK_BREAKPOINT : MARK_DISABLED_BREAKPOINT;
					return row.address.equals(pc) ? mark + MARK_PC : mark;
				case 1:
					return addressText(row.address);
				case 2:
					return (row.instruction != null) ? Util.convertToString(row.instruction.getValue(), arch.getInstructionSize(), NumberFormat.UNSIGNED_HEXADECIMAL, true, false) : "";
				default:
					return (row.instruction != null) ? arch.getUserInterface().getInstructionDisplayManager().getInstructionText(row.instruction) : row.error;
			}
		}
	}

	/**
	 * Highlights the program counter's row and draws the marks in red.
	 */
	private class RowRenderer extends DefaultTableCellRenderer {
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			if (!isSelected) {
				setBackground((row == model.getPcRow()) ? PC_ROW_COLOR : table.getBackground());
				setForeground(table.getForeground());
			}
			if (column == 0) {
				setForeground(Color.RED);
			}
			return this;
		}
	}
}
