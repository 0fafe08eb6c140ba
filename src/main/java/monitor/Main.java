package monitor;

import monitor.architecture.nios2.Nios2;
import monitor.ui.UIManager;

/**
 * Starts the Monitor Program on the Nios II architecture.
 */
public class Main {

	/**
	 * @param args "-debug" also opens the debug message window
	 */
	public static void main(String[] args) {
		Nios2 arch = new Nios2();
		Globals.gArch = arch;

		if (!arch.init(args)) {
			System.exit(1);
		}

		UIManager uiManager = new UIManager();
		if (!uiManager.init(args) || !uiManager.run()) {
			System.exit(1);
		}
	}
}
