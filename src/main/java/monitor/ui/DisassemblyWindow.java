/*
 * Wraps a new DisassemblyView in a dockable window titled Disassembly; getDisassemblyView casts
 * the content pane back to that same view.
 */
package monitor.ui;

import monitor.ui.docking.DockableWindow;
import monitor.ui.view.disassembly.DisassemblyView;

/**
 * The Disassembly window.
 */
@SuppressWarnings("serial")
public class DisassemblyWindow extends DockableWindow {
	public DisassemblyWindow(String id) {
		super(id, "Disassembly", new DisassemblyView());
	}

	public DisassemblyView getDisassemblyView() {
		return (DisassemblyView) getContentPane();
	}
}
