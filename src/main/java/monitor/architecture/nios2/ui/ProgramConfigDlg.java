package monitor.architecture.nios2.ui;

import java.awt.Frame;

import javax.swing.JCheckBox;

import monitor.architecture.nios2.Nios2;
import monitor.architecture.nios2.config.ProgramConfig;
import monitor.architecture.nios2.config.SystemConfig;

/**
 * Dialog that edits a Nios II ProgramConfig.
 */
@SuppressWarnings("serial")
public class ProgramConfigDlg extends javax.swing.JDialog {
	public enum DlgAction { OK, CANCEL };

	JCheckBox chkUseDeviceDrivers = new JCheckBox();

	public ProgramConfigDlg(Frame parent, boolean modal, Nios2 nios2, ProgramConfig curProgConfig, SystemConfig sysConfig) {
		super(parent, modal);
	}

	public DlgAction showDialog() {
		return DlgAction.CANCEL;
	}

	public ProgramConfig getProgramConfig() {
		return null;
	}
}
