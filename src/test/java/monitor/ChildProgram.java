package monitor;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowEvent;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import monitor.architecture.generic.ui.UserInterface;

/**
 * Runs the program in a child JVM for the tests whose job ends the JVM. It prints the message of
 * every option dialog and answers it with OK; once the main window shows, mode "exit" chooses
 * Monitor > Exit and mode "close" presses the window's close button.
 */
public class ChildProgram {
	public static void main(final String[] args) throws Exception {
		Thread watcher = new Thread() {
			public void run() {
				while (true) {
					try {
						Thread.sleep(200);
						SwingUtilities.invokeAndWait(new Runnable() {
							public void run() {
								poll(args[0]);
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		};
		watcher.setDaemon(true);
		watcher.start();
		Main.main(new String[0]);
	}

	private static void poll(String mode) {
		for (Window w : Window.getWindows()) {
			JOptionPane pane = w.isShowing() ? find(w) : null;
			if (pane != null) {
				System.out.println("DIALOG: " + pane.getMessage());
				pane.setValue(JOptionPane.OK_OPTION);
			} else if (w instanceof Frame && w.isShowing() && ((Frame) w).getTitle().startsWith("Acme")) {
				System.out.println("MAIN WINDOW: " + ((Frame) w).getTitle());
				if (mode.equals("exit")) {
					Globals.gArch.getUserInterface().getUIManager().getEventAction(UserInterface.EVENT_EXIT).actionPerformed(null);
				} else {
					w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING));
				}
			}
		}
	}

	private static JOptionPane find(Container c) {
		for (Component child : c.getComponents()) {
			if (child instanceof JOptionPane) {
				return (JOptionPane) child;
			}
			if (child instanceof Container) {
				JOptionPane pane = find((Container) child);
				if (pane != null) {
					return pane;
				}
			}
		}
		return null;
	}
}
