package monitor.ui;

import javax.swing.JPanel;

import monitor.ui.docking.DockableWindow;

/**
 * The Watches window.
 */
@SuppressWarnings("serial")
public class WatchWindow extends DockableWindow {
	public WatchWindow(String id) {
		super(id, "Watches", new JPanel());
	}
}
