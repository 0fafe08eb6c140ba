package monitor.ui;

import javax.swing.JPanel;

import monitor.ui.docking.DockableWindow;

/**
 * The Breakpoints window.
 */
@SuppressWarnings("serial")
public class BreakpointWindow extends DockableWindow {
	public BreakpointWindow(String id) {
		super(id, "Breakpoints", new JPanel());
	}
}
