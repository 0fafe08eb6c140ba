package monitor.architecture.nios2.ui.register;

import javax.swing.JPanel;

import monitor.ui.docking.DockableWindow;

/**
 * The Registers window.
 */
@SuppressWarnings("serial")
public class NRegisterWindow extends DockableWindow {
	public NRegisterWindow(String id) {
		super(id, "Registers", new JPanel());
	}
}
