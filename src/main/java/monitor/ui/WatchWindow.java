package monitor.ui;

import java.awt.Color;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

import monitor.Globals;
import monitor.architecture.generic.Architecture;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.event.DebugEventListener;
import monitor.architecture.generic.debugger.expression.Expression;
import monitor.architecture.generic.debugger.expression.ExpressionEvaluator;
import monitor.architecture.generic.event.SessionListener;
import monitor.ui.docking.DockableWindow;

import org.jdesktop.layout.GroupLayout;

/**
 * The Watches window: expressions the user adds (see ExpressionEvaluator for the language), each
 * with its value, or why it could not be evaluated. The session's expression evaluator evaluates
 * them again after every debug action; an expression that does not parse is refused and the
 * reason shown under the field. The watches last for the session.
 */
@SuppressWarnings("serial")
public class WatchWindow extends DockableWindow implements SessionListener, DebugEventListener {
	private static final String[] COLUMNS = {"Expression", "Value"};

	/** The debugger whose evaluator holds the watches, or null with no session (event thread only). */
	private Debugger debugger;
	private final List<Expression> rows = new ArrayList<Expression>();
	/** The value shown for each watch, as of the last debug action (or its adding). */
	private final List<String> values = new ArrayList<String>();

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
			return (column == 0) ? rows.get(row).getSingleLineExpressionString() : values.get(row);
		}
	};

	JTable table;
	JTextField txtExpression;
	JButton btnAdd;
	JButton btnRemove;
	JLabel lblMessage;

	public WatchWindow(String id) {
		super(id, "Watches", new JPanel());
		initComponents((JPanel) getContentPane());
		setSession(null);
		if (Globals.gArch != null) {
			Globals.gArch.addSessionListener(this);
		}
	}

	public void onSessionPreStart(Architecture arch) {
	}

	public void onSessionStart(Architecture arch) {
		final Debugger sessionDebugger = arch.getDebugger();
		sessionDebugger.addDebugEventListener(this);
		SwingUtilities.invokeLater(() -> setSession(sessionDebugger));
	}

	public void onSessionPreEnd(Architecture arch) {
	}

	public void onSessionEnd(Architecture arch) {
		detach();
	}

	public void onSessionClear(Architecture arch) {
		detach();
	}

	public void onDebugActionStart(Debugger debugger) {
	}

	public void onDebugActionEnd(Debugger debugger) {
		refresh();
	}

	public void onSingleStepStart(Debugger debugger) {
	}

	public void onSingleStepEnd(Debugger debugger) {
		refresh();
	}

	public void onContinueStart(Debugger debugger) {
	}

	public void onContinueEnd(Debugger debugger, boolean forcedHalt) {
		refresh();
	}

	/**
	 * A reset gives the evaluator new register values without evaluating the watches.
	 */
	public void onSystemReset(Debugger debugger) {
		debugger.getExpressionEvaluator().refreshValues();
		refresh();
	}

	/**
	 * Shows the values the evaluator found at the end of the debug action.
	 */
	private void refresh() {
		SwingUtilities.invokeLater(() -> {
			values.clear();
			for (Expression watch : rows) {
				values.add(valueText(watch));
			}
			if (!rows.isEmpty()) {
				model.fireTableRowsUpdated(0, rows.size() - 1);
			}
		});
	}

	/**
	 * The watch's value in hexadecimal and decimal (a negative result of arithmetic in decimal
	 * only), or why it could not be evaluated.
	 */
	private static String valueText(Expression watch) {
		BigInteger value = watch.getValue();
		if (value == null) {
			return watch.getError();
		}
		return (value.signum() < 0) ? value.toString() : "0x" + value.toString(16).toUpperCase() + " (" + value + ")";
	}

	private void detach() {
		SwingUtilities.invokeLater(() -> {
			if (debugger != null) {
				debugger.removeDebugEventListener(this);
				setSession(null);
			}
		});
	}

	/**
	 * Starts with no watches for the session's debugger, or for none.
	 */
	private void setSession(Debugger sessionDebugger) {
		debugger = sessionDebugger;
		rows.clear();
		values.clear();
		model.fireTableDataChanged();
		lblMessage.setText(" ");
		txtExpression.setEnabled(debugger != null);
		btnAdd.setEnabled(debugger != null);
		btnRemove.setEnabled(debugger != null);
	}

	/**
	 * Adds the expression typed as a watch, or shows why it does not parse.
	 */
	void addWatch() {
		if (debugger == null || !debugger.isInSession()) {
			lblMessage.setText("Watches can be added only during a debugging session.");
			return;
		}
		// Its first evaluation may read the target's memory
		if (debugger.areDebugActionsInProgress()) {
			lblMessage.setText("Watches cannot be added while the program runs.");
			return;
		}
		ExpressionEvaluator evaluator = debugger.getExpressionEvaluator();
		Expression watch;
		try {
			watch = evaluator.parse(txtExpression.getText());
		} catch (ExpressionEvaluator.ParseException e) {
			lblMessage.setText("Invalid expression: " + e.getMessage());
			return;
		}
		if (watch.isEmpty()) {
			lblMessage.setText("Type an expression to watch.");
			return;
		}
		evaluator.addWatch(watch);
		rows.add(watch);
		values.add(valueText(watch));
		model.fireTableRowsInserted(rows.size() - 1, rows.size() - 1);
		lblMessage.setText(" ");
		txtExpression.setText("");
	}

	/**
	 * Removes the selected watches.
	 */
	void removeWatches() {
		if (table.getSelectedRowCount() == 0) {
			lblMessage.setText("Select the watches to remove.");
			return;
		}
		List<Expression> selected = new ArrayList<Expression>();
		for (int row : table.getSelectedRows()) {
			selected.add(rows.get(row));
		}
		for (Expression watch : selected) {
			debugger.getExpressionEvaluator().removeWatch(watch);
			values.remove(rows.indexOf(watch));
			rows.remove(watch);
		}
		model.fireTableDataChanged();
		lblMessage.setText(" ");
	}

	private void initComponents(JPanel pnl) {
		table = new JTable(model);
		JScrollPane scrollPane = new JScrollPane(table);
		JLabel lblExpression = new JLabel("Expression:");
		txtExpression = new JTextField(20);
		btnAdd = new JButton("Add");
		btnRemove = new JButton("Remove");
		lblMessage = new JLabel(" ");
		lblMessage.setForeground(Color.RED);

		txtExpression.addActionListener(e -> addWatch());
		btnAdd.addActionListener(e -> addWatch());
		btnRemove.addActionListener(e -> removeWatches());

		GroupLayout layout = new GroupLayout(pnl);
		pnl.setLayout(layout);
		layout.setAutocreateGaps(true);
		layout.setAutocreateContainerGaps(true);
		layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.LEADING)
			.add(scrollPane, 0, 400, Short.MAX_VALUE)
			.add(layout.createSequentialGroup()
				.add(lblExpression)
				.add(txtExpression, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
				.add(btnAdd)
				.add(btnRemove))
			.add(lblMessage, 0, 0, Short.MAX_VALUE));
		layout.setVerticalGroup(layout.createSequentialGroup()
			.add(scrollPane, 0, 150, Short.MAX_VALUE)
			.add(layout.createParallelGroup(GroupLayout.BASELINE)
				.add(lblExpression)
				.add(txtExpression, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.add(btnAdd)
				.add(btnRemove))
			.add(lblMessage));
	}
}
