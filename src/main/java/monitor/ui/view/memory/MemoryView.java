package monitor.ui.view.memory;

import java.math.BigInteger;

import javax.swing.JPanel;

import monitor.architecture.generic.ui.memory.MemoryDisplay;

/**
 * Shows the target's memory.
 */
@SuppressWarnings("serial")
public class MemoryView extends JPanel implements MemoryDisplay {
	public static final Object EVENT_GOTO_ADDRESS = new Object();
	public static final Object EVENT_FILL = new Object();
	public static final Object EVENT_LOAD_FILE = new Object();

	private GotoAddressPanel gotoAddressPanel = new GotoAddressPanel(this);

	public GotoAddressPanel getGotoAddressPanel() {
		return gotoAddressPanel;
	}

	public void updateMemoryDisplay() {
	}

	public void displayAddress(BigInteger address) {
	}
}
