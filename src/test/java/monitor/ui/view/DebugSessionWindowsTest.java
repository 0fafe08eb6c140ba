/*
 * Drives a shared session fixture through the debugger's menu actions and checks what the user
 * sees: the main window title, the enabled state of actions, and the text of the Info & Errors and
 * GDB server windows. Each test loads the program through the Load action and then waits on the
 * Swing event thread until the title and the Single Step action show a paused session. Packets
 * typed into the GDB window go to the target, and the replies are matched in that window's text.
 * All Swing reads and writes go through EventQueue.invokeAndWait, or through invokeLater when a
 * modal dialog would otherwise block the test thread.
 */
package monitor.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JScrollBar;

import org.junit.Before;
import org.junit.Test;

import monitor.SessionFixture;
import monitor.architecture.generic.ui.UserInterface;
import monitor.architecture.nios2.ui.NUserInterface;
import monitor.ui.GDBMessageWindow;
import monitor.ui.InfoAndErrorsMessageWindow;

/**
 * The session jobs as the user does them: menu actions, the title, the Info & Errors and GDB
 * server windows.
 */
public class DebugSessionWindowsTest {
	private SessionFixture fx;

	@Before
	public void setUp() throws Exception {
		// The fixture is shared across tests, so reset returns it to a no-session state, and the
		// GDB text is cleared so that each wait only matches lines from the current test.
		fx = SessionFixture.get();
		fx.reset();
		EventQueue.invokeAndWait(() -> gdbView().txtMessages.setText(""));
	}

	private String title() {
		return fx.uiManager.getMainWindow().getFrame().getTitle();
	}

	private EditableMessageView gdbView() {
		return ((GDBMessageWindow) fx.uiManager.getComponentFactory().getComponent(NUserInterface.COMP_GDB)).getEditableMessageView();
	}

	/** Waits until the session is open and the action that opened it has ended. */
	private void waitForSession() throws Exception {
		// The title alone is not enough, because the action that opened the session may still be
		// running; an enabled Single Step action shows that the session is ready for the next
		// command.
		SessionFixture.waitFor("the session", () -> title().endsWith("prog.srec [Paused]") && fx.uiManager.getEventAction(UserInterface.EVENT_DBG_SINGLE_STEP).isEnabled());
	}

	private void load() throws Exception {
		fx.fire(UserInterface.EVENT_PROG_LOAD);
		waitForSession();
	}

	private void type(final String packet) throws Exception {
		EventQueue.invokeAndWait(() -> {
			gdbView().userInputText.setText(packet);
			// postActionEvent fires the field's action listeners as Enter would, which sends the
			// packet typed in the field.
			gdbView().userInputText.postActionEvent();
		});
	}

	@Test
	public void theServerWindowScrolledToTheBottomFollowsNewLines() throws Exception {
		((GDBMessageWindow) fx.uiManager.getComponentFactory().getComponent(NUserInterface.COMP_GDB)).display();
		for (int i = 0; i < 50; i++) {
			gdbView().addMessage("line " + i);
		}
		// The caret at the top, where a click leaves it, does not pull the view down to new lines
		EventQueue.invokeAndWait(() -> gdbView().txtMessages.setCaretPosition(0));
		gdbView().scrollToBottom();
		// The empty invocation waits until the scroll events queued so far have run, so the next
		// message arrives after the view is at the bottom.
		EventQueue.invokeAndWait(() -> { });
		gdbView().addMessage("last");
		EventQueue.invokeAndWait(() -> { });
		EventQueue.invokeAndWait(() -> { });
		final JScrollBar bar = gdbView().scrollPane.getVerticalScrollBar();
		// At the bottom the scroll bar's value plus its visible amount equals its maximum, so the
		// view followed the new last line even though the caret stayed at the top.
		assertEquals(bar.getMaximum(), bar.getValue() + bar.getVisibleAmount());
	}

	@Test
	public void loadShowsServerLinesAndPacketsAndTypedPacketsAreSent() throws Exception {
		load();
		final EditableMessageView info = ((InfoAndErrorsMessageWindow) fx.uiManager.getComponentFactory().getComponent(NUserInterface.COMP_INFO_ERRORS_NAME)).getEditableMessageView();
		SessionFixture.waitFor("the server lines", () -> info.txtMessages.getText().contains("Verified OK"));
		SessionFixture.waitFor("the packets", () -> gdbView().txtMessages.getText().contains("$g#67"));
		type("m0,4");
		// A typed packet is echoed after "->" and is then shown framed with $ and its checksum.
		SessionFixture.waitFor("the typed packet and reply", () -> gdbView().txtMessages.getText().contains("->m0,4\n$m0,4#"));
		SessionFixture.waitFor("the reply", () -> gdbView().txtMessages.getText().contains("$44018000#"));
	}

	/** Chooses Load during the session and returns the question it asks. */
	private JDialog askToLoad() throws Exception {
		// fireLater keeps the test thread free while the action's modal question blocks the event
		// thread.
		fx.fireLater(UserInterface.EVENT_PROG_LOAD);
		final JDialog[] question = new JDialog[1];
		SessionFixture.waitFor("the question", () -> {
			for (Window w : Window.getWindows()) {
				// The last showing dialog with this title is taken, so a stale closed dialog is
				// ignored because it no longer shows.
				if (w.isShowing() && w instanceof JDialog && ((JDialog) w).getTitle().endsWith("Disconnect current debugging session?")) {
					question[0] = (JDialog) w;
				}
			}
			return question[0] != null;
		});
		return question[0];
	}

	@Test
	public void loadDuringASessionAsksToDisconnectFirst() throws Exception {
		load();
		// Closing the question keeps the session, as No does
		final JDialog closed = askToLoad();
		EventQueue.invokeAndWait(() -> closed.dispatchEvent(new WindowEvent(closed, WindowEvent.WINDOW_CLOSING)));
		// Flushes the events queued by the close, so the checks below see the state the close
		// leaves.
		EventQueue.invokeAndWait(() -> {});
		assertTrue(fx.arch.getDebugger().isInSession());
		assertTrue(fx.uiManager.getEventAction(UserInterface.EVENT_DBG_SINGLE_STEP).isEnabled());
		// The question's content pane holds the JOptionPane as its first child; setting its value
		// answers the dialog as a button click would.
		final JOptionPane pane = (JOptionPane) askToLoad().getContentPane().getComponent(0);
		EventQueue.invokeAndWait(() -> pane.setValue(JOptionPane.YES_OPTION));
		// $D#44 is the GDB detach packet, sent before the new session opens.
		SessionFixture.waitFor("the disconnect", () -> gdbView().txtMessages.getText().contains("$D#44"));
		waitForSession();
	}

	@Test
	public void disconnectEndsTheSessionAndTheServerWindowSaysSo() throws Exception {
		load();
		fx.fire(UserInterface.EVENT_DBG_END_SESSION);
		SessionFixture.waitFor("the title", () -> title().endsWith("prog.srec [Disconnected]"));
		assertFalse(fx.uiManager.getEventAction(UserInterface.EVENT_DBG_SINGLE_STEP).isEnabled());
		assertFalse(fx.uiManager.getEventAction(UserInterface.EVENT_DBG_END_SESSION).isEnabled());
		assertTrue(fx.uiManager.getEventAction(UserInterface.EVENT_DBG_RESTART_SESSION).isEnabled());
		type("g");
		// After a disconnect the typed packet is not sent, and the window reports that there may
		// be no session.
		SessionFixture.waitFor("the message", () -> gdbView().txtMessages.getText().contains("You may not have an active session"));
		fx.fire(UserInterface.EVENT_DBG_RESTART_SESSION);
		waitForSession();
	}
}
