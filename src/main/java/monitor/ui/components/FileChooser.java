/*
 * Wraps the standard file chooser so each dialog starts in the folder the UI manager stored, and
 * stores the chooser's folder again only when the user approves a file.
 */
package monitor.ui.components;

import java.awt.Component;
import java.awt.HeadlessException;
import java.io.File;

import javax.swing.JFileChooser;

import monitor.Globals;
import monitor.ui.UIManager;

/**
 * A file chooser that opens in the folder the user last chose a file in, and remembers it.
 */
@SuppressWarnings("serial")
public class FileChooser extends JFileChooser {

	@Override
	public int showDialog(Component parent, String approveButtonText) throws HeadlessException {
		UIManager uiManager = getUIManager();
		if (uiManager != null) {
			File dir = uiManager.getFileChooserCurrentDirectory();
			if (dir != null) {
				setCurrentDirectory(dir);
			}
		}
		int result = super.showDialog(parent, approveButtonText);
		// Cancel or error leaves the stored folder unchanged; without a UI manager nothing is read
		// or stored.
		if (result == APPROVE_OPTION && uiManager != null && getCurrentDirectory() != null) {
			uiManager.setFileChooserCurrentDirectory(getCurrentDirectory());
		}
		return result;
	}

	/**
	 * Null when no architecture or user interface exists yet, so the dialog still opens before
	 * they are set up.
	 */
	private static UIManager getUIManager() {
		return (Globals.gArch == null || Globals.gArch.getUserInterface() == null) ? null
				: Globals.gArch.getUserInterface().getUIManager();
	}
}
