package monitor.ui;

import javax.swing.JFrame;

import monitor.architecture.nios2.Nios2;

/**
 * Dialog that picks a sample program and the system it runs on.
 */
@SuppressWarnings("serial")
public class SampleWizard extends javax.swing.JDialog {
	public enum DialogAction { OK, CANCEL };

	public boolean copyFiles;

	public SampleWizard(JFrame parent, boolean modal, Nios2 nios2) {
		super(parent, modal);
	}

	public DialogAction showDialog() {
		return DialogAction.CANCEL;
	}

	public String getDirectory() { return null; }
	public String getPtfFile() { return null; }
	public String getSaveDirectory() { return null; }
	public String[] getIncludeFiles() { return new String[] { null }; }
}
