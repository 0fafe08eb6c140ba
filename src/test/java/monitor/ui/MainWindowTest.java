/*
 * Starts the whole application once for the class and inspects its main window: the title, menu
 * bar and tool bar, and where the dockable windows sit, each found through the component factory
 * by id. Other tests toggle a window through its Windows menu item and open and close the About
 * dialog. All tests share the one running instance, so the toggle test shows again the trace
 * window it hides.
 */
package monitor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Window;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import monitor.os.windows.WindowsSystemInformation;
import monitor.Globals;
import monitor.Main;
import monitor.architecture.generic.ui.UserInterface;
import monitor.architecture.nios2.ui.NUserInterface;
import monitor.ui.docking.DockableWindow;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The main window as the program starts it: its menus, tool bar and docked windows.
 */
public class MainWindowTest {
	private static UIManager uiManager;

	@BeforeClass
	public static void start() throws Exception {
		new File(new WindowsSystemInformation().getRecentConfigFilesListPath()).getParentFile().mkdirs();
		Main.main(new String[0]);
		uiManager = Globals.gArch.getUserInterface().getUIManager();
		// An empty task on the event thread returns only after the UI work queued during startup
		// has run, so the frame is showing before any test looks at it.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
			}
		});
	}

	private static DockableWindow window(String id) {
		return (DockableWindow) uiManager.getComponentFactory().getComponent(id);
	}

	/**
	 * The nearest JTabbedPane above a window is the tab group it is docked in; null means it is in
	 * none, as for a hidden window.
	 */
	private static Component tabs(String id) {
		return SwingUtilities.getAncestorOfClass(JTabbedPane.class, window(id));
	}

	@Test
	public void startShowsTheMainWindowWithItsMenusToolBarAndDockedWindows() throws Exception {
		MainWindow main = uiManager.getMainWindow();
		assertTrue(main.getFrame().isShowing());
		assertEquals("Acme Monitor Program [Nios II]", main.getFrame().getTitle());
		JMenuBar bar = main.getMainMenuBar();
		String menus = "";
		for (int i = 0; i < bar.getMenuCount(); i++) {
			menus += bar.getMenu(i).getText() + " ";
		}
		assertEquals("Monitor Configuration Actions Windows Help ", menus);
		// More than ten components only checks that the tool bar was filled, not which buttons it
		// has.
		assertTrue(main.getMainToolBar().getComponentCount() > 10);

		String[] ids = { "disassembly", "breakpoints", "memory", "watches", "trace", "terminal",
				"info_and_errors", "gdb", "registers" };
		for (String id : ids) {
			// Every named window must be docked inside a MonitorWindow.
			assertNotNull(id, SwingUtilities.getAncestorOfClass(MonitorWindow.class, window(id)));
		}
		// Disassembly with Breakpoints, Memory, Watches and Trace as tabs; Info & Errors with GDB
		Component centre = tabs(NUserInterface.COMP_DISASSEMBLY_NAME);
		for (String id : new String[] { "breakpoints", "memory", "watches", "trace" }) {
			assertSame(id, centre, tabs(id));
		}
		assertSame(tabs("info_and_errors"), tabs("gdb"));
		// Screen positions check the layout: the terminal is below the centre group, Info & Errors
		// is right of the terminal, and Registers is right of the centre.
		int centreX = centre.getLocationOnScreen().x;
		int centreY = centre.getLocationOnScreen().y;
		assertTrue(window("terminal").getLocationOnScreen().y > centreY);
		assertTrue(tabs("info_and_errors").getLocationOnScreen().x > window("terminal").getLocationOnScreen().x);
		assertTrue(window("registers").getLocationOnScreen().x > centreX);
	}

	@Test
	public void windowsMenuHidesAndShowsAWindow() throws Exception {
		final JMenuItem item = window("trace").getMenuItem();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// The menu item toggles: the first click hides the trace window, clears the check
				// mark and takes the window out of its tab group.
				item.doClick();
			}
		});
		assertFalse(item.isSelected());
		assertFalse(window("trace").isShowing());
		assertEquals(null, tabs("trace"));
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				item.doClick();
			}
		});
		// A second empty task lets the showing that the click queued finish before the checks.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
			}
		});
		assertTrue(item.isSelected());
		assertTrue(window("trace").isShowing());
	}

	@Test
	public void helpAboutOpensTheAboutDialogAndCloseClosesIt() throws Exception {
		// invokeLater, because the About dialog is modal and blocks the action until it closes;
		// the loop below then polls up to 5 s for it.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				uiManager.getEventAction(UserInterface.EVENT_ABOUT).actionPerformed(null);
			}
		});
		AboutDialog about = null;
		for (int i = 0; i < 50 && about == null; i++) {
			Thread.sleep(100);
			for (Window w : Window.getWindows()) {
				if (w instanceof AboutDialog && w.isShowing()) {
					about = (AboutDialog) w;
				}
			}
		}
		assertNotNull(about);
		final JButton close = about.btnClose;
		assertEquals("Close", close.getText());
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				close.doClick();
			}
		});
		assertFalse(about.isShowing());
	}

	@Test
	public void aboutDialogShowsTheLicenseText() throws Exception {
		// The dialog is constructed but never shown, so its modal flag cannot block; licText is
		// already filled when the constructor returns.
		AboutDialog about = new AboutDialog(uiManager.getMainWindow().getFrame(), true);
		assertEquals("License text for the tests.\nSecond line.\n", about.licText.getText());
		about.dispose();
	}
}
