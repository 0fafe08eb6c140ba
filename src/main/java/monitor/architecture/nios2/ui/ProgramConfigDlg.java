/*
 * Edits a Nios II program configuration in a dialog whose controls follow the chosen program type.
 * The constructor copies the given ProgramConfig, or a new default one, into the controls.
 * updateControls then enables only the fields that type uses, and it runs again on every type
 * change and every list selection change. showDialog blocks while the dialog is modal and returns
 * OK only after btnOkActionPerformed has built a fresh ProgramConfig from the controls and stored
 * it in progConfig. Every other way of closing leaves CANCEL and the config first given.
 * Throughout, the combo box index and the ProgramType ordinal are treated as the same number.
 */
package monitor.architecture.nios2.ui;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;

import monitor.architecture.nios2.Nios2;
import monitor.architecture.nios2.config.ProgramConfig;
import monitor.architecture.nios2.config.ProgramType;
import monitor.architecture.nios2.config.SystemConfig;
import monitor.misc.FileExtensionFilter;
import monitor.ui.components.FileChooser;

/**
 * Dialog that edits a Nios II ProgramConfig: the program type; the source files of an assembly,
 * C or C++ program, or the file of an ELF or SREC program; the start symbol of an assembly
 * program; and the build options of a C or C++ program. OK builds a new ProgramConfig from the
 * fields, Cancel keeps the one the dialog was given.
 */
@SuppressWarnings("serial")
public class ProgramConfigDlg extends javax.swing.JDialog
{
	/**
	 * The result that showDialog returns; OK is reported only when the OK button closed the
	 * dialog.
	 */
	public enum DlgAction { OK, CANCEL };

	/** The names the program type list shows, in ProgramType order. */
	private static final String[] PROGRAM_TYPE_NAMES = { "Assembly program", "C program", "C++ program", "Program in ELF file", "Program in SREC file" };

	/**
	 * showDialog resets this to CANCEL each time and only btnOkActionPerformed sets it to OK, so
	 * the Cancel button and the window's close button both report CANCEL.
	 */
	private DlgAction dlgActionTaken;

	/**
	 * Holds the config given to the constructor, possibly null, until OK replaces it with a newly
	 * built one; the dialog only reads the given object and never calls its setters.
	 */
	private ProgramConfig progConfig;

	/**
	 * Backs lstSourceFiles and holds the canonical path of each added file. It is set at its
	 * declaration so it exists before initComponents builds the list on it.
	 */
	private DefaultListModel sourceFilesModel = new DefaultListModel();

	/**
	 * @param nios2 the architecture (not read by the dialog)
	 *
	 * @param curProgConfig the configuration to show, or null for a new one
	 *
	 * @param sysConfig the system configuration (not read by the dialog)
	 */
	public ProgramConfigDlg(Frame parent, boolean modal, Nios2 nios2, ProgramConfig curProgConfig, SystemConfig sysConfig)
	{
		super(parent, modal);

		// Builds and packs the controls, so the bounds read below are the packed size.
		initComponents();

		// Position the dialog box at the center of the parent window
		java.awt.Rectangle parentRect = parent.getBounds();
		java.awt.Rectangle thisRect = this.getBounds();
		// Centres the dialog on the parent: with a parent 800 wide at x 100 and a dialog 400 wide,
		// x = (800 - 400) / 2 + 100 = 300. The parent must not be null, because its bounds are
		// read above.
		thisRect.x = (parentRect.width - thisRect.width) / 2 + parentRect.x;
		thisRect.y = (parentRect.height - thisRect.height) / 2 + parentRect.y;
		setBounds(thisRect);

		// The packed size is the minimum; only the width may grow.
		setMinimumSize(thisRect.getSize());
		// Runs after each resize and snaps the window back. If it is dragged to 300 wide while the
		// minimum is 420, the width becomes 420, and any height becomes the minimum height.
		this.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				Dimension newSize = e.getComponent().getSize();
				Dimension minSize = e.getComponent().getMinimumSize();
				if (newSize.width < minSize.width)
					newSize.width = minSize.width;
				newSize.height = minSize.height;
				e.getComponent().setSize(newSize);
			}
		});

		// Show the current configuration, or the defaults of a new one
		this.progConfig = curProgConfig;
		// A null config is shown through a fresh default ProgramConfig, but progConfig stays null,
		// so getProgramConfig still returns null after a cancel.
		ProgramConfig shown = (curProgConfig != null) ? curProgConfig : new ProgramConfig();

		// Selected first, as selecting a type clears the program file field
		cbProgramType.setSelectedIndex(shown.getProgramType().ordinal());

		// Source files are loaded whatever the type, so a later type change keeps them in the
		// list; OK saves them only for assembly, C and C++.
		for (String sourceFile : shown.getSourceFiles())
			sourceFilesModel.addElement(sourceFile);
		// Only the file name that matches the selected type is shown, and a null name leaves the
		// field empty.
		if (shown.getProgramType() == ProgramType.ELF && shown.getELFFileName() != null)
			txtProgramFile.setText(shown.getELFFileName());
		else if (shown.getProgramType() == ProgramType.SREC && shown.getSRECFileName() != null)
			txtProgramFile.setText(shown.getSRECFileName());
		// The option fields are filled for every type. updateControls only disables the ones the
		// type does not use, and disabled fields keep their text.
		txtStartSymbol.setText(shown.getStartSymbol());
		txtCompilerFlags.setText(shown.getCompilerFlags());
		chkUseSmallCLibrary.setSelected(shown.getUseSmallCLibrary());
		chkEmulateUnimplInstructions.setSelected(shown.getEmulateUnimplInstructions());
		chkUseDeviceDrivers.setSelected(shown.getUseDeviceDrivers());

		// Sets the enabled state for the shown type once every field is filled.
		updateControls();
	}

	/*
	 * Displays the dialog box. Returns DlgAction.OK if OK was pressed on the dialog box or
	 * DlgAction.CANCEL if the dialog was closed in any other manner.
	 */
	public DlgAction showDialog()
	{
		// Set before showing, so any close other than OK, including the window's close button
		// under DISPOSE_ON_CLOSE, reports CANCEL.
		dlgActionTaken = DlgAction.CANCEL;

		// For a modal dialog this blocks until OK, Cancel or the close button calls dispose. A
		// non-modal dialog returns at once, so CANCEL comes back before the user acts.
		setVisible(true);

		return dlgActionTaken;
	}

	/*
	 * Returns the configuration built by OK, or the one the dialog was given if it was cancelled.
	 */
	public ProgramConfig getProgramConfig()
	{
		// Null when the dialog was given null and was not closed with OK.
		return progConfig;
	}

	private ProgramType getSelectedProgramType()
	{
		// Relies on the combo box entries following ProgramType order: index 3 gives values()[3],
		// so the two orders must stay the same.
		return ProgramType.values()[cbProgramType.getSelectedIndex()];
	}

	private static boolean isCompiledType(ProgramType type)
	{
		// Assembly, C and C++ programs are built from the source list; the other types use one
		// program file.
		return type == ProgramType.ASSEMBLY || type == ProgramType.C || type == ProgramType.CPP;
	}

	/**
	 * Enables the fields of the selected program type. The device drivers check box is left as
	 * the caller set it.
	 */
	private void updateControls()
	{
		ProgramType type = getSelectedProgramType();
		boolean compiled = isCompiledType(type);
		boolean cOrCpp = type == ProgramType.C || type == ProgramType.CPP;

		lstSourceFiles.setEnabled(compiled);
		btnAddSourceFile.setEnabled(compiled);
		// Remove needs a selected entry; the list selection listener reruns this method so the
		// button follows the selection.
		btnRemoveSourceFile.setEnabled(compiled && lstSourceFiles.getSelectedIndex() >= 0);

		// The program file controls are the opposite of the source file controls, so exactly one
		// of the two groups is usable at a time.
		txtProgramFile.setEnabled(!compiled);
		btnBrowseProgramFile.setEnabled(!compiled);

		lblStartSymbol.setEnabled(type == ProgramType.ASSEMBLY);
		txtStartSymbol.setEnabled(type == ProgramType.ASSEMBLY);
		// The flags field and the two library and emulation check boxes apply to C and C++ only.
		lblCompilerFlags.setEnabled(cOrCpp);
		txtCompilerFlags.setEnabled(cOrCpp);
		chkUseSmallCLibrary.setEnabled(cOrCpp);
		chkEmulateUnimplInstructions.setEnabled(cOrCpp);
	}

	/**
	 * Returns a file chooser for the files of the selected program type.
	 */
	private JFileChooser createFileChooser(String title)
	{
		FileExtensionFilter filter;
		// Chooses one filter per type; the CPP filter accepts both .cpp and .c files.
		switch (getSelectedProgramType())
		{
			case ASSEMBLY:
				filter = new FileExtensionFilter("Assembly source files (*.s)", "s");
				break;
			case C:
				filter = new FileExtensionFilter("C source files (*.c)", "c");
				break;
			case CPP:
				filter = new FileExtensionFilter("C/C++ source files (*.cpp, *.c)", "cpp", "c");
				break;
			case ELF:
				filter = new FileExtensionFilter("ELF files (*.elf)", "elf");
				break;
			// Every type not listed above, which includes SREC, gets the SREC filter.
			default:
				filter = new FileExtensionFilter("SREC files (*.srec)", "srec");
				break;
		}

		JFileChooser fileChooser = new FileChooser();
		fileChooser.addChoosableFileFilter(filter);
		// The all-files filter is still offered, but the type's own filter is the one selected at
		// first.
		fileChooser.setAcceptAllFileFilterUsed(true);
		fileChooser.setFileFilter(filter);
		fileChooser.setDialogTitle(title);
		return fileChooser;
	}

	/**
	 * Runs on each type selection, including the one the constructor makes. Because the field is
	 * not editable, a cleared program file must be chosen again with Browse.
	 */
	private void cbProgramTypeActionPerformed(java.awt.event.ActionEvent evt)
	{
		// The ELF or SREC file of one type is no file of the other
		txtProgramFile.setText("");
		updateControls();
	}

	private void btnAddSourceFileActionPerformed(java.awt.event.ActionEvent evt)
	{
		JFileChooser fileChooser = createFileChooser("Add source files");
		fileChooser.setApproveButtonText("Add");
		fileChooser.setMultiSelectionEnabled(true);

		// Only an approved chooser adds files; cancelling it leaves the list unchanged.
		if (fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
		{
			for (File file : fileChooser.getSelectedFiles())
			{
				try
				{
					// Canonical paths let the duplicate check below catch the same file reached by
					// different paths, for example one containing "..".
					String fileName = file.getCanonicalPath();
					if (!sourceFilesModel.contains(fileName))
						sourceFilesModel.addElement(fileName);
				}
				catch (IOException e)
				{
					// A failing file shows its own error, and the loop goes on with the remaining
					// selected files.
					javax.swing.JOptionPane.showMessageDialog(this, "Error retrieving file path. (" + e + ")", "Nios II Program Configuration", javax.swing.JOptionPane.ERROR_MESSAGE);
				}
			}
		}
	}

	private void btnRemoveSourceFileActionPerformed(java.awt.event.ActionEvent evt)
	{
		int[] selected = lstSourceFiles.getSelectedIndices();
		// Removes from the highest index down. For selected indices 1 and 3, removing 1 first
		// would shift the entry at 3 to index 2, and the wrong entry would then be removed.
		for (int i = selected.length - 1; i >= 0; i--)
			sourceFilesModel.remove(selected[i]);
		// The selection is now gone, so this disables Remove.
		updateControls();
	}

	private void btnBrowseProgramFileActionPerformed(java.awt.event.ActionEvent evt)
	{
		JFileChooser fileChooser = createFileChooser("Select program file");
		fileChooser.setApproveButtonText("Select");
		fileChooser.setMultiSelectionEnabled(false);

		// A cancelled chooser leaves the current program file as it was.
		if (fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
		{
			try
			{
				txtProgramFile.setText(fileChooser.getSelectedFile().getCanonicalPath());
				// Puts the caret at the end so the file name, at the end of a long path, is the
				// visible part.
				txtProgramFile.setCaretPosition(txtProgramFile.getText().length());
			}
			catch (IOException e)
			{
				javax.swing.JOptionPane.showMessageDialog(this, "Error retrieving file path. (" + e + ")", "Nios II Program Configuration", javax.swing.JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	private void btnCancelActionPerformed(java.awt.event.ActionEvent evt)
	{
		// dispose ends the modal setVisible in showDialog, which then returns this value;
		// progConfig is left as given.
		dlgActionTaken = DlgAction.CANCEL;
		dispose();
	}

	private void btnOkActionPerformed(java.awt.event.ActionEvent evt)
	{
		// Builds a new config from the controls instead of changing the given one, so the caller's
		// object is unchanged until it calls getProgramConfig.
		ProgramType type = getSelectedProgramType();
		ProgramConfig newConfig = new ProgramConfig();
		newConfig.setProgramType(type);

		// Saves only the group the type uses: the source list for assembly, C and C++, or the
		// program file for ELF and SREC. The other group keeps the new config's defaults.
		if (isCompiledType(type))
		{
			String[] sourceFiles = new String[sourceFilesModel.size()];
			// copyInto fills the array in list order; an empty list gives an empty array, not
			// null.
			sourceFilesModel.copyInto(sourceFiles);
			newConfig.setSourceFiles(sourceFiles);
		}
		else
		{
			String fileName = txtProgramFile.getText().trim();
			// A blank field is saved as null, the same case the constructor shows as an empty
			// field.
			if (fileName.length() == 0)
				fileName = null;
			if (type == ProgramType.ELF)
				newConfig.setELFFileName(fileName);
			else
				newConfig.setSRECFileName(fileName);
		}

		// The option fields are saved for every type, whether or not updateControls left them
		// enabled, with surrounding spaces trimmed.
		newConfig.setStartSymbol(txtStartSymbol.getText().trim());
		newConfig.setCompilerFlags(txtCompilerFlags.getText().trim());
		newConfig.setUseSmallCLibrary(chkUseSmallCLibrary.isSelected());
		newConfig.setEmulateUnimplInstructions(chkEmulateUnimplInstructions.isSelected());
		newConfig.setUseDeviceDrivers(chkUseDeviceDrivers.isSelected());

		// Stored before dispose so getProgramConfig returns it once showDialog has returned OK.
		progConfig = newConfig;
		dlgActionTaken = DlgAction.OK;
		dispose();
	}

	private void initComponents() {
		pnlProgramType = new javax.swing.JPanel();
		// The entries come from PROGRAM_TYPE_NAMES, so each index stands for the ProgramType with
		// that ordinal.
		cbProgramType = new javax.swing.JComboBox(PROGRAM_TYPE_NAMES);
		pnlSourceFiles = new javax.swing.JPanel();
		scrSourceFiles = new javax.swing.JScrollPane();
		// The list shows sourceFilesModel directly, so adding to or removing from the model
		// updates the list.
		lstSourceFiles = new javax.swing.JList(sourceFilesModel);
		btnAddSourceFile = new javax.swing.JButton();
		btnRemoveSourceFile = new javax.swing.JButton();
		pnlProgramFile = new javax.swing.JPanel();
		txtProgramFile = new javax.swing.JTextField();
		btnBrowseProgramFile = new javax.swing.JButton();
		pnlOptions = new javax.swing.JPanel();
		lblStartSymbol = new javax.swing.JLabel();
		txtStartSymbol = new javax.swing.JTextField();
		lblCompilerFlags = new javax.swing.JLabel();
		txtCompilerFlags = new javax.swing.JTextField();
		chkUseSmallCLibrary = new javax.swing.JCheckBox();
		chkEmulateUnimplInstructions = new javax.swing.JCheckBox();
		btnOk = new javax.swing.JButton();
		btnCancel = new javax.swing.JButton();

		// Closing the window only disposes it, which leaves dlgActionTaken at CANCEL.
		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		setTitle("Nios II Program Configuration");

		pnlProgramType.setBorder(javax.swing.BorderFactory.createTitledBorder("Program type"));

		cbProgramType.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				cbProgramTypeActionPerformed(evt);
			}
		});

		org.jdesktop.layout.GroupLayout pnlProgramTypeLayout = new org.jdesktop.layout.GroupLayout(pnlProgramType);
		pnlProgramType.setLayout(pnlProgramTypeLayout);
		pnlProgramTypeLayout.setHorizontalGroup(
			pnlProgramTypeLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
			.add(pnlProgramTypeLayout.createSequentialGroup()
				.addContainerGap()
				.add(cbProgramType, 0, 340, Short.MAX_VALUE)
				.addContainerGap())
		);
		pnlProgramTypeLayout.setVerticalGroup(
			pnlProgramTypeLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
			.add(pnlProgramTypeLayout.createSequentialGroup()
				.add(cbProgramType, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
				.addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);

		pnlSourceFiles.setBorder(javax.swing.BorderFactory.createTitledBorder("Source files (assembly, C and C++ programs)"));

		// Each selection change reruns updateControls so that Remove is enabled only while an
		// entry is selected.
		lstSourceFiles.addListSelectionListener(new javax.swing.event.ListSelectionListener() {
			public void valueChanged(javax.swing.event.ListSelectionEvent evt) {
				updateControls();
			}
		});
		scrSourceFiles.setViewportView(lstSourceFiles);

		btnAddSourceFile.setMnemonic('A');
		btnAddSourceFile.setText("Add...");
		btnAddSourceFile.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				btnAddSourceFileActionPerformed(evt);
			}
		});

		btnRemoveSourceFile.setMnemonic('R');
		btnRemoveSourceFile.setText("Remove");
		btnRemoveSourceFile.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				btnRemoveSourceFileActionPerformed(evt);
			}
		});

		org.jdesktop.layout.GroupLayout pnlSourceFilesLayout = new org.jdesktop.layout.GroupLayout(pnlSourceFiles);
		pnlSourceFiles.setLayout(pnlSourceFilesLayout);
		pnlSourceFilesLayout.setHorizontalGroup(
			pnlSourceFilesLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
			.add(pnlSourceFilesLayout.createSequentialGroup()
				.addContainerGap()
				.add(scrSourceFiles, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 255, Short.MAX_VALUE)
				.addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
				.add(pnlSourceFilesLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING, false)
					.add(btnAddSourceFile, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
					.add(btnRemoveSourceFile, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
				.addContainerGap())
		);
		pnlSourceFilesLayout.setVerticalGroup(
			pnlSourceFilesLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
			.add(pnlSourceFilesLayout.createSequentialGroup()
				.add(pnlSourceFilesLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
					.add(scrSourceFiles, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 100, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
					.add(pnlSourceFilesLayout.createSequentialGroup()
						.add(btnAddSourceFile)
						.addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
						.add(btnRemoveSourceFile)))
				.addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);

		pnlProgramFile.setBorder(javax.swing.BorderFactory.createTitledBorder("Program file (ELF and SREC programs)"));

		// Not editable, so the program file can only be set through Browse or cleared by a type
		// change.
		txtProgramFile.setEditable(false);

		btnBrowseProgramFile.setMnemonic('B');
		btnBrowseProgramFile.setText("Browse...");
		btnBrowseProgramFile.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				btnBrowseProgramFileActionPerformed(evt);
			}
		});

		org.jdesktop.layout.GroupLayout pnlProgramFileLayout = new org.jdesktop.layout.GroupLayout(pnlProgramFile);
		pnlProgramFile.setLayout(pnlProgramFileLayout);
		pnlProgramFileLayout.setHorizontalGroup(
			pnlProgramFileLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
			.add(org.jdesktop.layout.GroupLayout.TRAILING, pnlProgramFileLayout.createSequentialGroup()
				.addContainerGap()
				.add(txtProgramFile, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 255, Short.MAX_VALUE)
				.addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
				.add(btnBrowseProgramFile)
				.addContainerGap())
		);
		pnlProgramFileLayout.setVerticalGroup(
			pnlProgramFileLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
			.add(pnlProgramFileLayout.createSequentialGroup()
				.add(pnlProgramFileLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
					.add(btnBrowseProgramFile)
					.add(txtProgramFile, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
				.addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);

		pnlOptions.setBorder(javax.swing.BorderFactory.createTitledBorder("Options"));

		lblStartSymbol.setText("Start symbol (assembly):");

		lblCompilerFlags.setText("Additional compiler flags:");

		chkUseSmallCLibrary.setText("Use small C library");

		chkEmulateUnimplInstructions.setText("Emulate unimplemented instructions");

		// chkUseDeviceDrivers is created at its declaration rather than above, so it already
		// exists when this runs; updateControls never changes its enabled state.
		chkUseDeviceDrivers.setText("Use device drivers");

		org.jdesktop.layout.GroupLayout pnlOptionsLayout = new org.jdesktop.layout.GroupLayout(pnlOptions);
		pnlOptions.setLayout(pnlOptionsLayout);
		pnlOptionsLayout.setHorizontalGroup(
			pnlOptionsLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
			.add(pnlOptionsLayout.createSequentialGroup()
				.addContainerGap()
				.add(pnlOptionsLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
					.add(pnlOptionsLayout.createSequentialGroup()
						.add(pnlOptionsLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
							.add(lblStartSymbol)
							.add(lblCompilerFlags))
						.addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
						.add(pnlOptionsLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
							.add(txtStartSymbol, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 180, Short.MAX_VALUE)
							.add(txtCompilerFlags, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 180, Short.MAX_VALUE)))
					.add(chkUseSmallCLibrary)
					.add(chkEmulateUnimplInstructions)
					.add(chkUseDeviceDrivers))
				.addContainerGap())
		);
		pnlOptionsLayout.setVerticalGroup(
			pnlOptionsLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
			.add(pnlOptionsLayout.createSequentialGroup()
				.add(pnlOptionsLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
					.add(lblStartSymbol)
					.add(txtStartSymbol, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
				.add(pnlOptionsLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
					.add(lblCompilerFlags)
					.add(txtCompilerFlags, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
				.add(chkUseSmallCLibrary)
				.add(chkEmulateUnimplInstructions)
				.add(chkUseDeviceDrivers)
				.addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);

		btnOk.setMnemonic('O');
		btnOk.setText("OK");
		btnOk.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				btnOkActionPerformed(evt);
			}
		});

		btnCancel.setText("Cancel");
		btnCancel.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				btnCancelActionPerformed(evt);
			}
		});

		// Stacks the four panels at full width, with OK and Cancel right-aligned below them.
		org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(
			layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
			.add(org.jdesktop.layout.GroupLayout.TRAILING, layout.createSequentialGroup()
				.addContainerGap()
				.add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING)
					.add(org.jdesktop.layout.GroupLayout.LEADING, pnlProgramType, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
					.add(org.jdesktop.layout.GroupLayout.LEADING, pnlSourceFiles, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
					.add(org.jdesktop.layout.GroupLayout.LEADING, pnlProgramFile, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
					.add(org.jdesktop.layout.GroupLayout.LEADING, pnlOptions, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
					.add(layout.createSequentialGroup()
						.add(btnOk)
						.addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
						.add(btnCancel)))
				.addContainerGap())
		);
		layout.setVerticalGroup(
			layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
			.add(layout.createSequentialGroup()
				.add(pnlProgramType, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
				.add(pnlSourceFiles, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
				.add(pnlProgramFile, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
				.add(pnlOptions, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
				.add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
					.add(btnCancel)
					.add(btnOk))
				.addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);

		// pack sets the size that the constructor centres and then uses as the minimum size.
		pack();
	}

	// Variables declaration
	javax.swing.JButton btnAddSourceFile;
	javax.swing.JButton btnBrowseProgramFile;
	javax.swing.JButton btnCancel;
	javax.swing.JButton btnOk;
	javax.swing.JButton btnRemoveSourceFile;
	javax.swing.JComboBox cbProgramType;
	javax.swing.JCheckBox chkEmulateUnimplInstructions;
	javax.swing.JCheckBox chkUseSmallCLibrary;
	/** Set up by NUserInterface, which disables it when the kit cannot build device drivers. */
	JCheckBox chkUseDeviceDrivers = new JCheckBox();
	javax.swing.JLabel lblCompilerFlags;
	javax.swing.JLabel lblStartSymbol;
	javax.swing.JList lstSourceFiles;
	javax.swing.JPanel pnlOptions;
	javax.swing.JPanel pnlProgramFile;
	javax.swing.JPanel pnlProgramType;
	javax.swing.JPanel pnlSourceFiles;
	javax.swing.JScrollPane scrSourceFiles;
	javax.swing.JTextField txtCompilerFlags;
	javax.swing.JTextField txtProgramFile;
	javax.swing.JTextField txtStartSymbol;
	// End of variables declaration
}
