/*
 * Lets the user pick one sample program from a list read out of the kit's samples file, one of the
 * systems it runs on, and a folder to copy it into if they choose to. The constructor reads the
 * file into samples, fills the category box from the samples' categories and lists the ALL
 * category. showDialog then waits, for a modal dialog, while the user works the dialog. Changing
 * the category refills the sample list, changing the sample refills the system box, and changing
 * the system refills the file fields, each step ending in the next. OK checks the input and stores
 * the choice in sample, system, saveDirectory and copyFiles, which the getters read afterwards.
 */
package monitor.ui;

import java.awt.Cursor;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.swing.JFileChooser;
import javax.swing.JFrame;

import monitor.Logger;
import monitor.architecture.nios2.Nios2;
import monitor.ui.components.FileChooser;

/**
 * Dialog that picks a sample program of the Nios II kit, the system it runs on and a folder to
 * save a copy of it into. The samples are read from bin/monitor/samples/samples.txt in the kit,
 * one WizardConfiguration each. The board can be programmed with the chosen system from here.
 * NUserInterface.handleConfigSampleWizard loads, copies and saves the chosen sample after OK.
 */
@SuppressWarnings("serial")
public class SampleWizard extends javax.swing.JDialog
{
	public enum DialogAction { OK, CANCEL };

	/** Category that lists every sample (WizardConfiguration.hasCategory). */
	static final String ALL_CATEGORIES = "ALL";

	/** Set on OK: true if the sample's files are to be copied to getSaveDirectory(). */
	public boolean copyFiles;

	/**
	 * Gives the kit folder that holds the samples, and programs the board from the Program board
	 * button.
	 */
	private Nios2 nios2;
	/**
	 * Reset to CANCEL by each showDialog; only the OK handler sets OK, so closing the window
	 * leaves CANCEL.
	 */
	private DialogAction dialogActionTaken;
	/**
	 * Every sample read from the samples file, in file order; the category box and the sample list
	 * are built from it. It keeps only what was read before an error, and stays empty if the file
	 * cannot be opened.
	 */
	private List<WizardConfiguration> samples = new Vector<WizardConfiguration>();
	/**
	 * Created once and reused, so a second Browse starts in the chooser's current folder from the
	 * first.
	 */
	private JFileChooser saveDirChooser;

	// The choice made with OK
	private WizardConfiguration sample;
	/**
	 * Both are set only by an accepted OK, so getConfigurationFile, getPtfFile and getIncludeFiles
	 * must be called only after showDialog returned OK.
	 */
	private SystemConfigurationFiles system;
	/**
	 * Absolute path of the folder checked or made at OK; it stays null if copying was off at every
	 * accepted OK.
	 */
	private String saveDirectory;

	public SampleWizard(JFrame parent, boolean modal, Nios2 nios2)
	{
		super(parent, modal);
		this.nios2 = nios2;

		// The widgets must exist before the category box is filled below and before any listener
		// can fire.
		initComponents();

		// Position the dialog box at the center of the parent window
		java.awt.Rectangle parentRect = parent.getBounds();
		java.awt.Rectangle thisRect = this.getBounds();
		// Centres on the parent. For example, a parent at x 100 that is 800 wide and a dialog 500
		// wide give x = (800 - 500) / 2 + 100 = 250. A dialog wider than its parent starts left of
		// the parent.
		thisRect.x = (parentRect.width - thisRect.width) / 2 + parentRect.x;
		thisRect.y = (parentRect.height - thisRect.height) / 2 + parentRect.y;
		setBounds(thisRect);

		// A chooser for folders only, used by Browse. Its approve text is set here because the
		// Browse handler passes null to showDialog, which keeps this text.
		saveDirChooser = new FileChooser();
		saveDirChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		saveDirChooser.setDialogTitle("Select the folder to save the sample in");
		saveDirChooser.setApproveButtonText("Select");
		saveDirChooser.setMultiSelectionEnabled(false);

		// readSamples later resolves the paths inside samples.txt against this same folder.
		String samplesDir = nios2.getNiosInstallDir() + File.separator + "bin" + File.separator
				+ "monitor" + File.separator + "samples";
		try
		{
			readSamples(new File(samplesDir, "samples.txt"));
		}
		catch (IOException e)
		{
			// A missing or unreadable file is only logged; the dialog still opens, possibly with
			// an empty list.
			Logger.error("Error reading the list of sample programs. (" + e + ")");
		}

		// Categories in the order the samples first name them, after ALL
		cbCategory.addItem(ALL_CATEGORIES);
		// Each category is added once, where it first appears. For example, samples with
		// categories [Basic, Timer] and [Timer, Video] give ALL, Basic, Timer, Video.
		for (WizardConfiguration s : samples)
		{
			// getCategory returns null past a sample's last category, which ends the loop.
			for (int i = 0; s.getCategory(i) != null; i++)
			{
				boolean listed = false;
				// Linear search over the items already in the box, ALL included, so a category
				// named ALL is not added a second time.
				for (int j = 0; j < cbCategory.getItemCount(); j++)
					listed |= s.getCategory(i).equals(cbCategory.getItemAt(j));
				if (!listed)
					cbCategory.addItem(s.getCategory(i));
			}
		}
		// ALL was the first item added, which an empty combo box selects, so this usually changes
		// nothing; the call below fills the list either way.
		cbCategory.setSelectedItem(ALL_CATEGORIES);
		showSamplesOfCategory();
	}

	/**
	 * Displays the dialog box. Returns DialogAction.OK if OK was pressed on the dialog box or
	 * DialogAction.CANCEL if the dialog was closed in any other manner.
	 */
	public DialogAction showDialog()
	{
		// Reset before showing, so closing through the window's close box, which disposes the
		// dialog, returns CANCEL, and a dialog shown again keeps no earlier OK.
		dialogActionTaken = DialogAction.CANCEL;
		// For a modal dialog this returns only after dispose hides it, through OK, Cancel or the
		// close box; a non-modal dialog returns at once with CANCEL.
		setVisible(true);
		return dialogActionTaken;
	}

	/**
	 * Returns the configuration file (.ncf) of the chosen sample on the chosen system.
	 */
	public String getConfigurationFile()
	{
		return system.getConfigurationFile();
	}

	/**
	 * Returns the chosen system's description, the .ptf file beside its programming file.
	 */
	public String getPtfFile()
	{
		String file = system.getProgrammingFile();
		int lastDot = file.lastIndexOf('.');
		// The extension is cut only if its dot comes after the last separator. With / as
		// separator, /kit/std.sof gives /kit/std.ptf, while /kit/v1.0/std, whose dot lies in a
		// folder name, gives /kit/v1.0/std.ptf. A name with no dot just gets .ptf appended.
		if (lastDot > file.lastIndexOf(File.separatorChar))
			file = file.substring(0, lastDot);
		return file + ".ptf";
	}

	public String getSaveDirectory()
	{
		return saveDirectory;
	}

	/**
	 * Returns the chosen sample's include files, followed by null.
	 */
	public String[] getIncludeFiles()
	{
		// The array from the sample may have null slots after its last entry.
		String[] files = sample.getIncludeFiles();
		int count = 0;
		// count becomes the number of entries before the first null.
		while (count < files.length && files[count] != null)
			count++;
		// count + 1 keeps those entries and adds one null slot. For example, [a, b, null, null]
		// gives [a, b, null] and a full [a, b] gives [a, b, null], so callers can always stop at
		// null.
		return Arrays.copyOf(files, count + 1);
	}

	/**
	 * Reads the samples file: blocks of "key: value" lines, one a sample, ended by an empty line;
	 * lines starting with # are comments. Paths in it are relative to its folder.
	 */
	private void readSamples(File samplesFile) throws IOException
	{
		// Each relative path in the file is resolved against this folder through new File(dir,
		// value).
		File dir = samplesFile.getParentFile();
		BufferedReader in = new BufferedReader(new FileReader(samplesFile));
		// The reader is closed in finally, so it is released even when readLine throws or a setter
		// fails.
		try
		{
			// The sample being filled; null between blocks, so the next key line starts a new
			// sample.
			WizardConfiguration s = null;
			String line;
			// lineNo counts every physical line, comments and blanks included, so the error
			// messages name the line as it stands in the file.
			for (int lineNo = 1; (line = in.readLine()) != null; lineNo++)
			{
				line = line.trim();
				// A comment line neither ends nor starts a block; only a blank line ends one.
				if (line.startsWith("#"))
					continue;
				if (line.length() == 0)
				{
					// Several blank lines in a row just keep s null, so they never make empty
					// samples.
					s = null;
					continue;
				}
				// Only the first colon splits the line, so a value may hold colons: "details: see:
				// page 2" gives key details and value "see: page 2". A line with no colon becomes
				// a key with an empty value.
				int colon = line.indexOf(':');
				String key = (colon < 0) ? line : line.substring(0, colon).trim();
				String value = (colon < 0) ? "" : line.substring(colon + 1).trim();
				// The first key line of a block creates the sample, even when that line is then
				// reported as not understood.
				if (s == null)
				{
					s = new WizardConfiguration();
					samples.add(s);
				}
				// category, include and system lines may repeat within a block, each one adding
				// another entry to the sample.
				if (key.equals("name"))
					s.setName(value);
				else if (key.equals("description"))
					s.setDescription(value);
				else if (key.equals("details"))
					s.setDetails(value);
				else if (key.equals("category"))
					s.addCategory(value);
				else if (key.equals("include"))
					s.addIncludeFile(new File(dir, value).getPath());
				else if (key.equals("system") && value.split("\\|").length == 4)
				{
					// A system line needs exactly four parts split by |. For example, "system: a |
					// b | c | d" passes a as it is and b, c and d resolved against the samples
					// folder. Any other count falls through to the error below.
					String[] parts = value.split("\\|");
					s.addSysConfig(parts[0].trim(), new File(dir, parts[1].trim()).getPath(),
							new File(dir, parts[2].trim()).getPath(), new File(dir, parts[3].trim()).getPath());
				}
				else
					Logger.error(samplesFile + ":" + lineNo + ": not understood: " + line);
			}
		}
		finally
		{
			in.close();
		}
	}

	/**
	 * Lists the samples of the selected category and selects the first.
	 */
	private void showSamplesOfCategory()
	{
		// A fresh vector each time, because setListData takes it as the list's data.
		Vector<WizardConfiguration> shown = new Vector<WizardConfiguration>();
		for (WizardConfiguration s : samples)
		{
			// hasCategory decides which samples belong; the ALL item is passed like any other
			// category name.
			if (s.hasCategory((String) cbCategory.getSelectedItem()))
				shown.add(s);
		}
		lstSamples.setListData(shown);
		// Selecting the first sample fires the list's listener. The call after it also covers an
		// empty list, where no selection event comes and the panels must be blanked.
		if (!shown.isEmpty())
			lstSamples.setSelectedIndex(0);
		showSelectedSample();
	}

	/**
	 * Shows the selected sample's description and details and lists the systems it runs on.
	 */
	private void showSelectedSample()
	{
		// null when the list is empty or nothing is selected; every field below then shows empty
		// text and the system box stays empty.
		WizardConfiguration s = lstSamples.getSelectedValue();
		txtDescription.setText(s == null ? "" : s.getDescription());
		// Caret to 0, so long text is shown from its start.
		txtDescription.setCaretPosition(0);
		txtDetails.setText(s == null ? "" : s.getDetails());
		txtDetails.setCaretPosition(0);
		// Removing the items may fire the system box's listener, which blanks the file fields
		// until a system is added.
		cbSystem.removeAllItems();
		// At most MAX_NUM_OF_SYS_FILES systems are listed; getSystemConfigurationFiles returns
		// null after the last one, which stops the loop early. The first item added to the empty
		// box becomes its selection.
		for (int i = 0; s != null && i < WizardConfiguration.MAX_NUM_OF_SYS_FILES
				&& s.getSystemConfigurationFiles(i) != null; i++)
			cbSystem.addItem(s.getSystemConfigurationFiles(i));
		// Called directly because no item event fires when no system was added.
		showSelectedSystem();
	}

	private void showSelectedSystem()
	{
		SystemConfigurationFiles sys = (SystemConfigurationFiles) cbSystem.getSelectedItem();
		txtProgrammingFile.setText(sys == null ? "" : sys.getProgrammingFile());
		txtDocumentation.setText(sys == null ? "" : sys.getDocumentation());
		// Program board works only with a selected system; the programming thread calls this
		// method again to set the button afterwards.
		btnProgram.setEnabled(sys != null);
	}

	/**
	 * Builds every widget and the three titled panels with their group layouts. The listeners
	 * wired here are the only links from user actions to the show methods and the button handlers.
	 */
	private void initComponents() {
        pnlSample = new javax.swing.JPanel();
        lblCategory = new javax.swing.JLabel();
        cbCategory = new javax.swing.JComboBox<String>();
        scrSamples = new javax.swing.JScrollPane();
        lstSamples = new javax.swing.JList<WizardConfiguration>();
        lblDescription = new javax.swing.JLabel();
        txtDescription = new javax.swing.JTextField();
        scrDetails = new javax.swing.JScrollPane();
        txtDetails = new javax.swing.JTextArea();
        pnlSystem = new javax.swing.JPanel();
        cbSystem = new javax.swing.JComboBox<SystemConfigurationFiles>();
        lblProgrammingFile = new javax.swing.JLabel();
        txtProgrammingFile = new javax.swing.JTextField();
        btnProgram = new javax.swing.JButton();
        lblDocumentation = new javax.swing.JLabel();
        txtDocumentation = new javax.swing.JTextField();
        pnlSave = new javax.swing.JPanel();
        chkCopy = new javax.swing.JCheckBox();
        txtSaveDir = new javax.swing.JTextField();
        btnBrowseSaveDir = new javax.swing.JButton();
        btnOk = new javax.swing.JButton();
        btnCancel = new javax.swing.JButton();

        // Closing the window disposes it, which ends showDialog with the CANCEL it set.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Load Sample Program");

        pnlSample.setBorder(javax.swing.BorderFactory.createTitledBorder("Sample program"));

        lblCategory.setDisplayedMnemonic('a');
        lblCategory.setLabelFor(cbCategory);
        lblCategory.setText("Category:");
        cbCategory.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                // A combo box reports a change as a DESELECTED event and then a SELECTED event;
                // acting only on SELECTED refills the list once per change.
                if (evt.getStateChange() == java.awt.event.ItemEvent.SELECTED)
                    showSamplesOfCategory();
            }
        });

        lstSamples.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        lstSamples.setVisibleRowCount(6);
        lstSamples.addListSelectionListener(new javax.swing.event.ListSelectionListener() {
            public void valueChanged(javax.swing.event.ListSelectionEvent evt) {
                // Adjusting events arrive while a mouse selection is still in progress; only the
                // final event updates the details.
                if (!evt.getValueIsAdjusting())
                    showSelectedSample();
            }
        });
        scrSamples.setViewportView(lstSamples);

        lblDescription.setText("Description:");
        txtDescription.setEditable(false);

        txtDetails.setEditable(false);
        txtDetails.setLineWrap(true);
        txtDetails.setWrapStyleWord(true);
        txtDetails.setRows(5);
        scrDetails.setViewportView(txtDetails);

        org.jdesktop.layout.GroupLayout pnlSampleLayout = new org.jdesktop.layout.GroupLayout(pnlSample);
        pnlSample.setLayout(pnlSampleLayout);
        pnlSampleLayout.setHorizontalGroup(
            pnlSampleLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(pnlSampleLayout.createSequentialGroup()
                .addContainerGap()
                .add(pnlSampleLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(pnlSampleLayout.createSequentialGroup()
                        .add(pnlSampleLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                            .add(lblCategory)
                            .add(lblDescription))
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(pnlSampleLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                            .add(cbCategory, 0, 360, Short.MAX_VALUE)
                            .add(txtDescription, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 360, Short.MAX_VALUE)))
                    .add(scrSamples, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 440, Short.MAX_VALUE)
                    .add(scrDetails, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 440, Short.MAX_VALUE))
                .addContainerGap())
        );
        pnlSampleLayout.setVerticalGroup(
            pnlSampleLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(pnlSampleLayout.createSequentialGroup()
                .add(pnlSampleLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(lblCategory)
                    .add(cbCategory, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(scrSamples, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(pnlSampleLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(lblDescription)
                    .add(txtDescription, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(scrDetails, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        pnlSystem.setBorder(javax.swing.BorderFactory.createTitledBorder("System the sample runs on"));

        cbSystem.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                // This reacts to both DESELECTED and SELECTED, so the fields are refreshed twice
                // per change; the second call sees the new selection.
                showSelectedSystem();
            }
        });

        lblProgrammingFile.setText("Programming file:");
        txtProgrammingFile.setEditable(false);

        btnProgram.setMnemonic('P');
        btnProgram.setText("Program board");
        btnProgram.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnProgramActionPerformed(evt);
            }
        });

        lblDocumentation.setText("Documentation:");
        txtDocumentation.setEditable(false);

        org.jdesktop.layout.GroupLayout pnlSystemLayout = new org.jdesktop.layout.GroupLayout(pnlSystem);
        pnlSystem.setLayout(pnlSystemLayout);
        pnlSystemLayout.setHorizontalGroup(
            pnlSystemLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(pnlSystemLayout.createSequentialGroup()
                .addContainerGap()
                .add(pnlSystemLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(cbSystem, 0, 440, Short.MAX_VALUE)
                    .add(pnlSystemLayout.createSequentialGroup()
                        .add(pnlSystemLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                            .add(lblProgrammingFile)
                            .add(lblDocumentation))
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(pnlSystemLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                            .add(pnlSystemLayout.createSequentialGroup()
                                .add(txtProgrammingFile, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 200, Short.MAX_VALUE)
                                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                                .add(btnProgram))
                            .add(txtDocumentation, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 200, Short.MAX_VALUE))))
                .addContainerGap())
        );
        pnlSystemLayout.setVerticalGroup(
            pnlSystemLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(pnlSystemLayout.createSequentialGroup()
                .add(cbSystem, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(pnlSystemLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(lblProgrammingFile)
                    .add(txtProgrammingFile, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                    .add(btnProgram))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(pnlSystemLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(lblDocumentation)
                    .add(txtDocumentation, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        pnlSave.setBorder(javax.swing.BorderFactory.createTitledBorder("Save a copy"));

        chkCopy.setMnemonic('C');
        // Copying is on by default, so the folder field and Browse start enabled; the listener
        // keeps them in step with the check box.
        chkCopy.setSelected(true);
        chkCopy.setText("Copy the sample's files to:");
        chkCopy.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                txtSaveDir.setEnabled(chkCopy.isSelected());
                btnBrowseSaveDir.setEnabled(chkCopy.isSelected());
            }
        });

        btnBrowseSaveDir.setMnemonic('B');
        btnBrowseSaveDir.setText("Browse...");
        btnBrowseSaveDir.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnBrowseSaveDirActionPerformed(evt);
            }
        });

        org.jdesktop.layout.GroupLayout pnlSaveLayout = new org.jdesktop.layout.GroupLayout(pnlSave);
        pnlSave.setLayout(pnlSaveLayout);
        pnlSaveLayout.setHorizontalGroup(
            pnlSaveLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(pnlSaveLayout.createSequentialGroup()
                .addContainerGap()
                .add(pnlSaveLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(chkCopy)
                    .add(pnlSaveLayout.createSequentialGroup()
                        .add(txtSaveDir, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 340, Short.MAX_VALUE)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(btnBrowseSaveDir)))
                .addContainerGap())
        );
        pnlSaveLayout.setVerticalGroup(
            pnlSaveLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(pnlSaveLayout.createSequentialGroup()
                .add(chkCopy)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(pnlSaveLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(txtSaveDir, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                    .add(btnBrowseSaveDir))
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

        org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(org.jdesktop.layout.GroupLayout.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING)
                    .add(org.jdesktop.layout.GroupLayout.LEADING, pnlSample, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(org.jdesktop.layout.GroupLayout.LEADING, pnlSystem, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(org.jdesktop.layout.GroupLayout.LEADING, pnlSave, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(layout.createSequentialGroup()
                        .add(btnOk)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(btnCancel)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(pnlSample, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(pnlSystem, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(pnlSave, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(btnCancel)
                    .add(btnOk))
                .addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // pack sizes the dialog from the layouts' preferred sizes, which the constructor's
        // centring reads.
        pack();
    }

	/**
	 * Programs the board with the selected system's programming file on a thread of its own;
	 * the programmer's messages go to Info & Errors.
	 */
	private void btnProgramActionPerformed(java.awt.event.ActionEvent evt) {
		// Read on the event thread before the worker starts, so a later change of selection does
		// not change which file is programmed. The button is enabled only while a system is
		// selected, so the cast item is not null.
		final String file = ((SystemConfigurationFiles) cbSystem.getSelectedItem()).getProgrammingFile();
		// Saved so it can be put back when programming finishes.
		final Cursor currentCursor = getCursor();
		// Disabled so a second programming run cannot start while this one runs.
		btnProgram.setEnabled(false);
		setCursor(new Cursor(Cursor.WAIT_CURSOR));
		Thread thread = new Thread()
		{
			public void run()
			{
				// Runs off the event thread, so the dialog keeps repainting while the board is
				// programmed.
				nios2.loadProgrammingFile(file, "JTAG");
				// Swing widgets are touched only on the event thread, so putting back the cursor
				// and the button is queued there.
				javax.swing.SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						setCursor(currentCursor);
						// Enables Program board again if a system is still selected.
						showSelectedSystem();
					}
				});
			}
		};
		// A daemon thread does not keep the JVM alive if the program exits while programming runs.
		thread.setDaemon(true);
		thread.start();
	}

	private void btnBrowseSaveDirActionPerformed(java.awt.event.ActionEvent evt) {
		// Cancelling the chooser leaves the field as it was.
		if (saveDirChooser.showDialog(this, null) == JFileChooser.APPROVE_OPTION)
			txtSaveDir.setText(saveDirChooser.getSelectedFile().getAbsolutePath());
	}

	private void btnCancelActionPerformed(java.awt.event.ActionEvent evt) {
		// Set here as well, though showDialog already reset it, so the result is CANCEL in any
		// case.
		dialogActionTaken = DialogAction.CANCEL;
		dispose();
	}

	/**
	 * Needs a sample and a system; when copying, a folder, which is made if it does not exist.
	 */
	private void btnOkActionPerformed(java.awt.event.ActionEvent evt) {
		// Both are normally selected automatically; this catches an empty category or a sample
		// with no systems.
		if (lstSamples.getSelectedValue() == null || cbSystem.getSelectedItem() == null)
		{
			javax.swing.JOptionPane.showMessageDialog(this, "Please select a sample program and a system it runs on.", getTitle(), javax.swing.JOptionPane.ERROR_MESSAGE);
			return;
		}
		if (chkCopy.isSelected())
		{
			File dir = new File(txtSaveDir.getText().trim());
			// The empty-text check comes first. Then isDirectory is tried, and only if it fails is
			// mkdirs tried, which also makes any missing parent folders, so /home/u/new/sample is
			// made in one step.
			if (txtSaveDir.getText().trim().length() == 0 || !(dir.isDirectory() || dir.mkdirs()))
			{
				javax.swing.JOptionPane.showMessageDialog(this, "Please select a folder to save the sample in.", getTitle(), javax.swing.JOptionPane.ERROR_MESSAGE);
				return;
			}
			// Stored only once the folder exists; with copying off, saveDirectory keeps its
			// earlier value.
			saveDirectory = dir.getAbsolutePath();
		}
		// These fields are set only after every check passed, so a rejected OK leaves the earlier
		// choice as it was.
		copyFiles = chkCopy.isSelected();
		sample = lstSamples.getSelectedValue();
		system = (SystemConfigurationFiles) cbSystem.getSelectedItem();
		dialogActionTaken = DialogAction.OK;
		// dispose hides the dialog, which lets a modal showDialog return OK.
		dispose();
	}

    // Variables declaration
    javax.swing.JButton btnBrowseSaveDir;
    javax.swing.JButton btnCancel;
    javax.swing.JButton btnOk;
    javax.swing.JButton btnProgram;
    /**
     * ALL first, then each category once.
     */
    javax.swing.JComboBox<String> cbCategory;
    /**
     * Systems of the selected sample, each shown by its toString name.
     */
    javax.swing.JComboBox<SystemConfigurationFiles> cbSystem;
    javax.swing.JCheckBox chkCopy;
    javax.swing.JLabel lblCategory;
    javax.swing.JLabel lblDescription;
    javax.swing.JLabel lblDocumentation;
    javax.swing.JLabel lblProgrammingFile;
    /**
     * Samples of the selected category, rebuilt on every category change.
     */
    javax.swing.JList<WizardConfiguration> lstSamples;
    javax.swing.JPanel pnlSample;
    javax.swing.JPanel pnlSave;
    javax.swing.JPanel pnlSystem;
    javax.swing.JScrollPane scrDetails;
    javax.swing.JScrollPane scrSamples;
    javax.swing.JTextArea txtDetails;
    javax.swing.JTextField txtDescription;
    javax.swing.JTextField txtDocumentation;
    javax.swing.JTextField txtProgrammingFile;
    /**
     * Read only at OK, and only while copying is checked.
     */
    javax.swing.JTextField txtSaveDir;
    // End of variables declaration
}
