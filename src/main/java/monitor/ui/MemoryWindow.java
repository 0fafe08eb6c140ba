/*
 * Wraps a new MemoryView in a dockable window titled Memory, and hands that same view back from
 * its content pane.
 */
package monitor.ui;

import monitor.ui.docking.DockableWindow;
import monitor.ui.view.memory.MemoryView;

/**
 * The Memory window.
 */
@SuppressWarnings("serial")
public class MemoryWindow extends DockableWindow {
	public MemoryWindow(String id) {
		super(id, "Memory", new MemoryView());
	}

	public MemoryView getMemoryView() {
		return (MemoryView) getContentPane();
	}
}
