package monitor.ui;

import javax.swing.JPanel;

import monitor.ui.docking.DockableWindow;

/**
 * The Trace window.
 */
@SuppressWarnings("serial")
public class TraceWindow extends DockableWindow {
	public TraceWindow(String id) {
		super(id, "Trace", new JPanel());
	}
}
