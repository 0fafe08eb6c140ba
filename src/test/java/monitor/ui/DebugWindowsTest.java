/*
 * Exercises the Breakpoints, Watches, Trace and Terminal windows on a live debug session from the
 * shared SessionFixture, loaded with the eight words in WORDS. Each test fires a load and waits
 * until single step is enabled. It then drives the window's controls and table models on the event
 * thread and waits for the debugger's stops, which it counts by trace entries. Values the windows
 * show are joined into strings and compared whole.
 */
package monitor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.awt.event.KeyEvent;
import java.math.BigInteger;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;

import monitor.SessionFixture;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.breakpoint.Breakpoint;
import monitor.architecture.generic.ui.UserInterface;
import monitor.architecture.nios2.ui.NUserInterface;

/**
 * The Breakpoints, Watches, Trace and Terminal windows as the user works them, against the
 * stand-in GDB server and nios2-terminal; the watches also show the expression language on a
 * session's registers and memory and its evaluation errors.
 */
public class DebugWindowsTest {
	/** addi r2, r0, 5; five nops; break at 0x18; br . */
	private static final long[] WORDS = {0x00800144L, 0x0001883AL, 0x0001883AL, 0x0001883AL, 0x0001883AL, 0x0001883AL, 0x003DA03AL, 0x003FFF06L};

	private SessionFixture fx;

	@Before
	public void setUp() throws Exception {
		// The fixture is shared across tests. reset clears what an earlier test left behind, and a
		// fresh SREC of WORDS becomes the program to load.
		fx = SessionFixture.get();
		fx.reset();
		fx.arch.setProgramConfig(SessionFixture.srecProgram(fx.writeSrec("windows.srec", WORDS, false)));
	}

	private Object window(String name) {
		return fx.uiManager.getComponentFactory().getComponent(name);
	}

	private Debugger debugger() {
		return fx.arch.getDebugger();
	}

	private static <T> T onEdt(final Callable<T> call) throws Exception {
		// The result comes back from the event thread through a one-element array. A checked
		// exception from the call is rethrown unchecked, so invokeAndWait reports it to the
		// caller.
		final Object[] result = new Object[1];
		EventQueue.invokeAndWait(() -> {
			try {
				result[0] = call.call();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		@SuppressWarnings("unchecked")
		T t = (T) result[0];
		return t;
	}

	private static void edt(Runnable run) throws Exception {
		EventQueue.invokeAndWait(run);
	}

	private void load() throws Exception {
		fx.fire(UserInterface.EVENT_PROG_LOAD);
		// Waiting for the single-step action to turn on means the session is ready to step, not
		// just started.
		SessionFixture.waitFor("the session", () -> debugger() != null && debugger().isInSession() && fx.uiManager.getEventAction(UserInterface.EVENT_DBG_SINGLE_STEP).isEnabled());
		// An empty task flushes the UI updates that the load queued.
		edt(() -> { });
	}

	/** Runs a single step or continue and waits until the trace has its stop; returns the pc. */
	private long run(Object eventId) throws Exception {
		// Counting trace entries before the event lets the wait tell this stop apart from earlier
		// ones.
		final int stops = debugger().getTrace().getEntries().size();
		fx.fire(eventId);
		SessionFixture.waitFor("the stop", () -> debugger().getTrace().getEntries().size() > stops && !debugger().areDebugActionsInProgress());
		return debugger().getRegisters().getValue(32).longValue();
	}

	@Test
	public void breakpointsStopAContinueUnlessTheirConditionIsFalseOrTheyAreDisabled() throws Exception {
		load();
		final BreakpointWindow w = (BreakpointWindow) window(NUserInterface.COMP_BREAKPOINTS_NAME);
		edt(() -> {
			w.txtAddress.setText("0x10");
			w.txtCondition.setText("");
			w.btnAdd.doClick();
		});
		// Each row reads type|address|condition|enabled, and an empty condition shows as an empty
		// cell.
		assertEquals("instruction breakpoint|0x00000010||true", onEdt(() -> row(w, 0)));
		assertEquals(0x10, run(UserInterface.EVENT_DBG_CONTINUE));

		fx.fire(UserInterface.EVENT_DBG_RESTART);
		// Column 2 edits the condition of row 0. The condition is false at 0x10 in this session,
		// so the continue runs on to the break instruction at 0x18.
		edt(() -> w.model.setValueAt("r2 != 0", 0, 2));
		assertEquals(0x18, run(UserInterface.EVENT_DBG_CONTINUE));

		fx.fire(UserInterface.EVENT_DBG_RESTART);
		edt(() -> {
			w.model.setValueAt("r2 == 0", 0, 2);
			// Column 3 disables the breakpoint, so the run again ends at 0x18.
			w.model.setValueAt(false, 0, 3);
		});
		assertEquals("instruction breakpoint|0x00000010|r2 == 0|false", onEdt(() -> row(w, 0)));
		assertEquals(0x18, run(UserInterface.EVENT_DBG_CONTINUE));

		edt(() -> w.model.setValueAt("r2 ==", 0, 2));
		// A condition that does not parse is reported in the message label, and the breakpoint
		// keeps its previous condition. Position 6 is one past the five characters of 'r2 =='.
		assertEquals("Invalid condition: Expression ends too early at position 6 of 'r2 =='.", onEdt(() -> w.lblMessage.getText()));
		assertEquals("r2 == 0", debugger().getBreakpoints().getBreakpoints().get(0).getCondition().getSingleLineExpressionString());

		// One set elsewhere (the Disassembly window) shows here; removing here removes it there
		debugger().getBreakpoints().add(new Breakpoint(2, BigInteger.valueOf(0x20), debugger().getExpressionEvaluator().parse("")));
		// The window picks up a breakpoint added directly on the debugger, but not at once, so
		// this polls until the second row shows.
		SessionFixture.waitFor("the new row", () -> onEdt(() -> w.model.getRowCount() == 2 && row(w, 1).equals("write watchpoint|0x00000020||true")));
		edt(() -> {
			w.table.selectAll();
			w.btnRemove.doClick();
		});
		// Remove with all rows selected deletes both breakpoints from the debugger, not only from
		// the table.
		assertTrue(debugger().getBreakpoints().getBreakpoints().isEmpty());
		assertEquals(0, (int) onEdt(() -> w.model.getRowCount()));
	}

	private static String row(BreakpointWindow w, int row) {
		return w.model.getValueAt(row, 0) + "|" + w.model.getValueAt(row, 1) + "|" + w.model.getValueAt(row, 2) + "|" + w.model.getValueAt(row, 3);
	}

	@Test
	public void watchesShowTheirValuesAfterEachSingleStepOrWhyNot() throws Exception {
		load();
		final WatchWindow w = (WatchWindow) window(NUserInterface.COMP_WATCHES_NAME);
		// Of the six watches, the last does not parse and is never added, so the table holds five
		// rows, 0 to 4.
		final String[] watches = {"pc", "R2 + pc * 2", "mem[pc]", "1 / (pc - 4)", "mem[0x100000000]", "r2 +"};
		for (String watch : watches) {
			edt(() -> {
				w.txtExpression.setText(watch);
				w.btnAdd.doClick();
			});
		}
		assertEquals("Invalid expression: Expression ends too early at position 5 of 'r2 +'.", onEdt(() -> w.lblMessage.getText()));
		// At pc 0, 1 / (pc - 4) is 1 / -4, which truncates to 0, and mem[pc] is the first word of
		// WORDS, 0x800144.
		assertEquals("pc=0x0 (0), R2 + pc * 2=0x0 (0), mem[pc]=0x800144 (8388932), 1 / (pc - 4)=0x0 (0),"
				+ " mem[0x100000000]=Address 0x100000000 is outside the address space.", onEdt(() -> values(w)));
		// R2 is set directly before stepping, so after the step R2 + pc * 2 is 7 + 4 * 2 = 15.
		debugger().getRegisters().setValue(2, BigInteger.valueOf(7));
		run(UserInterface.EVENT_DBG_SINGLE_STEP);
		// The values refresh after the stop is reported, hence the poll. pc - 4 is now 0, which
		// gives the division error, and mem[pc] reads the nop word at 4.
		SessionFixture.waitFor("the values after the step", () -> onEdt(() -> values(w)).equals(
				"pc=0x4 (4), R2 + pc * 2=0xF (15), mem[pc]=0x1883A (100410), 1 / (pc - 4)=Division by zero., mem[0x100000000]=Address 0x100000000 is outside the address space."));
		edt(() -> {
			// Removes rows 1 to 4 inclusive, which leaves only the pc watch; the next step moves
			// pc to 8.
			w.table.setRowSelectionInterval(1, 4);
			w.btnRemove.doClick();
		});
		run(UserInterface.EVENT_DBG_SINGLE_STEP);
		SessionFixture.waitFor("the kept watch", () -> onEdt(() -> values(w)).equals("pc=0x8 (8)"));
	}

	private static String values(WatchWindow w) {
		final StringBuilder sb = new StringBuilder();
		for (int row = 0; row < w.model.getRowCount(); row++) {
			// Column 0 holds the expression, and column 1 holds its value or its error text.
			sb.append(row > 0 ? ", " : "").append(w.model.getValueAt(row, 0)).append('=').append(w.model.getValueAt(row, 1));
		}
		return sb.toString();
	}

	@Test
	public void traceListsEachStopInOrderUntilTheNextLoad() throws Exception {
		load();
		final TraceWindow w = (TraceWindow) window(NUserInterface.COMP_TRACE_NAME);
		// The three single steps stop at 4, 8 and 0xC, and the continue stops at the break at
		// 0x18, which makes four trace rows numbered from 1.
		for (int i = 0; i < 3; i++) {
			run(UserInterface.EVENT_DBG_SINGLE_STEP);
		}
		run(UserInterface.EVENT_DBG_CONTINUE);
		SessionFixture.waitFor("four rows", () -> onEdt(() -> w.model.getRowCount() == 4));
		final String rows = onEdt(() -> {
			final StringBuilder sb = new StringBuilder();
			for (int row = 0; row < w.model.getRowCount(); row++) {
				sb.append(w.model.getValueAt(row, 0)).append(' ').append(w.model.getValueAt(row, 1)).append(' ').append(w.model.getValueAt(row, 2)).append('\n');
			}
			return sb.toString();
		});
		assertEquals("1 0x00000004 nop\n2 0x00000008 nop\n3 0x0000000C nop\n4 0x00000018 break 0\n", rows);
		fx.fire(UserInterface.EVENT_DBG_END_SESSION);
		SessionFixture.waitFor("the end", () -> !debugger().isInSession());
		// Reloading after the session ends starts the trace empty.
		load();
		assertEquals(0, (int) onEdt(() -> w.model.getRowCount()));
	}

	@Test
	public void terminalShowsTheJtagUartAndSendsWhatIsTypedOnlyWithATerminalDevice() throws Exception {
		final TerminalWindow w = (TerminalWindow) window(NUserInterface.COMP_TERMINAL_NAME);
		// With no terminal device set, the window must stay empty. The 1.5 s sleep gives any
		// output time to arrive before the check.
		fx.arch.getSystemConfig().setTerminalDevice(null);
		load();
		Thread.sleep(1500);
		assertEquals("", onEdt(() -> w.txtOutput.getText()));
		fx.fire(UserInterface.EVENT_DBG_END_SESSION);
		SessionFixture.waitFor("the end", () -> !debugger().isInSession());

		fx.arch.getSystemConfig().setTerminalDevice("jtag_uart");
		load();
		final String connected = "nios2-terminal: connected to hardware target using JTAG UART on cable \"USB-Blaster [USB-0]\", instance 1\n";
		SessionFixture.waitFor("the connect line", () -> onEdt(() -> w.txtOutput.getText()).equals(connected));
		edt(() -> {
			for (char c : "hi\n".toCharArray()) {
				// A KEY_TYPED event must have VK_UNDEFINED as its key code and a real character,
				// or the KeyEvent constructor throws. Each typed character goes to the terminal,
				// and its echo comes back as output.
				w.txtOutput.dispatchEvent(new KeyEvent(w.txtOutput, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, c));
			}
		});
		SessionFixture.waitFor("the echo", () -> onEdt(() -> w.txtOutput.getText()).equals(connected + "hi\n"));
	}
}
