/*
 * Checks the Disassembly window against the fixture's six-word program. Each row holds a word at
 * an address four times its row number, with columns for the marker, the address, the encoding and
 * the decoded text. Setup loads the program and waits for the rows. The breakpoint and command
 * messages the Logger reports are collected into a shared log, and the tests match the sent
 * packets in it. Row cells are read on the event thread, and each debugger action is followed by a
 * wait until the PC marker reaches the expected row and stepping is enabled again.
 */
package monitor.ui.view.disassembly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.math.BigInteger;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import monitor.Logger;
import monitor.SessionFixture;
import monitor.architecture.generic.debugger.DebuggerOutput;
import monitor.architecture.generic.ui.UserInterface;
import monitor.architecture.nios2.ui.NUserInterface;
import monitor.ui.DisassemblyWindow;

/**
 * The Disassembly window's jobs on the fixture's program (addi, nop, call 0x14, break, br, ret):
 * the rows after Load and a step, Goto instruction, a breakpoint toggled on a row, Continue to the
 * break and Step Over Subroutine.
 */
public class DisassemblyViewTest {
	/**
	 * Marker-column glyphs: a right-pointing triangle marks the PC row and a filled circle marks a
	 * breakpoint.
	 */
	private static final String PC = "\u25BA", BREAKPOINT = "\u25CF";
	/** The breakpoint messages and the packets sent. */
	private static final StringBuffer log = new StringBuffer();
	private SessionFixture fx;
	private DisassemblyView view;

	@BeforeClass
	public static void listen() {
		// Handlers are registered once for the class; because StringBuffer's methods are
		// synchronized, appends made from any thread do not interleave.
		Logger.registerMessageType(DebuggerOutput.BREAKPOINT, (type, msg, color) -> log.append(msg).append('\n'), Color.BLACK);
		Logger.registerMessageType(DebuggerOutput.COMMAND, (type, msg, color) -> log.append(msg).append('\n'), Color.BLACK);
	}

	@Before
	public void setUp() throws Exception {
		fx = SessionFixture.get();
		fx.reset();
		view = ((DisassemblyWindow) fx.uiManager.getComponentFactory().getComponent(NUserInterface.COMP_DISASSEMBLY_NAME)).getDisassemblyView();
		// Waits until the reset has emptied the table before clearing the log, so lines from the
		// previous test cannot land in this one's log.
		SessionFixture.waitFor("no rows", () -> cell(0, 1) == null && !fx.uiManager.getEventAction(DisassemblyView.EVENT_GOTO_INSTRUCTION).isEnabled());
		log.setLength(0);
		fx.fire(UserInterface.EVENT_PROG_LOAD);
		SessionFixture.waitFor("the rows", () -> fx.uiManager.getEventAction(DisassemblyView.EVENT_GOTO_INSTRUCTION).isEnabled() && "0x00000000".equals(cell(0, 1)));
	}

	/** The cell's text, or null past the last row. */
	private String cell(int row, int column) throws Exception {
		final String[] text = new String[1];
		// The lambda cannot assign a local, so the one-element array carries the text out of the
		// event thread.
		EventQueue.invokeAndWait(() -> text[0] = (row < view.table.getRowCount()) ? view.table.getValueAt(row, column).toString() : null);
		return text[0];
	}

	private void waitForPc(int row) throws Exception {
		// The wait needs both the marker and an enabled step action, so the action that moved the
		// PC has finished.
		SessionFixture.waitFor("pc on row " + row, () -> cell(row, 0).endsWith(PC) && fx.uiManager.getEventAction(UserInterface.EVENT_DBG_SINGLE_STEP).isEnabled());
	}

	private void doubleClick(int row) throws Exception {
		EventQueue.invokeAndWait(() -> {
			Rectangle r = view.table.getCellRect(row, 3, true);
			// A MOUSE_CLICKED event with a click count of 2, two pixels inside the
			// instruction-text cell of the row, toggles a breakpoint at that row's address.
			view.table.dispatchEvent(new MouseEvent(view.table, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, r.x + 2, r.y + 2, 2, false, MouseEvent.BUTTON1));
		});
	}

	/** The showing Goto instruction dialog that asks for input, or tells an error. */
	private JOptionPane dialog(boolean input) throws Exception {
		final JOptionPane[] pane = new JOptionPane[1];
		SessionFixture.waitFor("the dialog", () -> {
			for (Window w : Window.getWindows()) {
				if (w.isShowing() && w instanceof JDialog && ((JDialog) w).getTitle().endsWith("Goto instruction")) {
					JOptionPane p = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
					// A pane of the wrong kind resets the result to null, so waiting for the error
					// does not return the input dialog that is still closing.
					pane[0] = (p.getWantsInput() == input) ? p : null;
				}
			}
			return pane[0] != null;
		});
		return pane[0];
	}

	private void gotoInstruction(String text) throws Exception {
		fx.fireLater(DisassemblyView.EVENT_GOTO_INSTRUCTION);
		JOptionPane pane = dialog(true);
		EventQueue.invokeAndWait(() -> {
			pane.setInputValue(text);
			pane.setValue(JOptionPane.OK_OPTION);
		});
	}

	@Test
	public void afterLoadTheRowsShowTheDecodedProgramWithPcMarkedAndAStepMovesTheMark() throws Exception {
		assertEquals("00800144", cell(0, 2));
		assertEquals("addi    r2, zero, 5", cell(0, 3));
		assertEquals("call    0x00000014", cell(2, 3));
		assertEquals("0x00000014", cell(5, 1));
		assertEquals("ret", cell(5, 3));
		waitForPc(0);
		fx.fire(UserInterface.EVENT_DBG_SINGLE_STEP);
		waitForPc(1);
		// Stepping from 0x0 to 0x4 clears the marker from row 0, since that row has no breakpoint.
		assertEquals("", cell(0, 0));
	}

	@Test
	public void gotoInstructionShowsTheAddressAndANonHexTextGetsTheViewsMessage() throws Exception {
		gotoInstruction("14");
		SessionFixture.waitFor("the rows at 0x14", () -> "0x00000014".equals(cell(0, 1)) && "ret".equals(cell(0, 3)));
		// Goto only scrolls the rows; the current instruction address is still the PC, 0.
		assertEquals(BigInteger.ZERO, view.getCurrentInstructionAddress());
		gotoInstruction("xyz");
		JOptionPane error = dialog(false);
		assertEquals("The entry 'xyz' is not a valid hexadecimal instruction address.", error.getMessage());
		EventQueue.invokeAndWait(() -> error.setValue(JOptionPane.OK_OPTION));
		// The bad entry leaves the view at the rows it already showed.
		assertEquals("0x00000014", cell(0, 1));
	}

	@Test
	public void aBreakpointToggledOnARowStopsContinueThereAndTogglingAgainRemovesIt() throws Exception {
		doubleClick(1);
		// Row 1 holds address 1 × 4 = 4, so the breakpoint is set there, with kind 0.
		assertTrue(fx.arch.getDebugger().getBreakpoints().hasBreakpoint(0, BigInteger.valueOf(4)));
		assertEquals(BREAKPOINT, cell(1, 0));
		fx.fire(UserInterface.EVENT_DBG_CONTINUE);
		waitForPc(1);
		assertTrue(log.toString().contains("BREAK: Program break @ 0x00000004\n"));
		doubleClick(1);
		assertTrue(fx.arch.getDebugger().getBreakpoints().getBreakpoints().isEmpty());
		// Once the breakpoint is removed, the row shows only the PC marker, because the PC stopped
		// there.
		assertEquals(PC, cell(1, 0));
		// z1 is the GDB packet that removes a hardware breakpoint, here at address 4 with length
		// 4.
		assertTrue(log.toString().contains("z1,00000004,4"));
	}

	@Test
	public void continueWithNoBreakpointStopsAtTheBreakWord() throws Exception {
		fx.fire(UserInterface.EVENT_DBG_CONTINUE);
		// Row 3, at 0xC, holds the break instruction, which stops the run on its own.
		waitForPc(3);
		assertTrue(log.toString().contains("BREAK: Software breakpoint @ 0x0000000C\n"));
	}

	@Test
	public void stepOverSingleStepsAnyInstructionButStopsAfterACall() throws Exception {
		fx.fire(UserInterface.EVENT_DBG_STEP_OVER_SUBROUTINE);
		waitForPc(1);
		// Over a plain instruction, Step Over single-steps and sets no breakpoint.
		assertFalse(log.toString().contains("Z1,"));
		fx.fire(UserInterface.EVENT_DBG_SINGLE_STEP);
		waitForPc(2);
		fx.fire(UserInterface.EVENT_DBG_STEP_OVER_SUBROUTINE);
		waitForPc(3);
		String sent = log.toString();
		// Over the call at 0x8, a breakpoint goes on the next word, 0xC, then continue ($c#63)
		// runs the call, and the breakpoint is removed; the pattern checks that order.
		assertTrue(sent, sent.matches("(?s).*Z1,c,4.*\\$c#63.*z1,c,4.*"));
	}
}
