package monitor.ui;

import javax.swing.JPanel;

import monitor.ui.docking.DockableWindow;

/**
 * The Terminal window.
 */
@SuppressWarnings("serial")
public class TerminalWindow extends DockableWindow {
	public TerminalWindow(String id) {
		super(id, "Terminal", new JPanel());
	}
}
