/*
 * Drives the Nios II system and program configuration dialogs end to end on the running
 * application. It starts Main, opens each dialog through NUserInterface.handleConfigEvent and
 * fills in its controls on the Swing event thread. It then reads back SystemConfig and
 * ProgramConfig and checks which compile and load actions are enabled. Modal dialogs, file
 * choosers and message boxes are opened with invokeLater and then found by polling the showing
 * windows, because a blocking call would wait for them to close. The scenario is one ordered test,
 * and each step depends on the configuration the earlier steps saved.
 */
package monitor.architecture.nios2.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import monitor.os.windows.WindowsSystemInformation;
import monitor.Globals;
import monitor.Main;
import monitor.architecture.nios2.ConfigurationTest;
import monitor.architecture.nios2.Nios2;
import monitor.architecture.nios2.config.PTFFile;
import monitor.architecture.nios2.config.ProgramConfig;
import monitor.architecture.nios2.config.ProgramType;
import monitor.architecture.nios2.config.SystemConfig;
import monitor.ui.UIManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Configuration > Configure system... and Configure program... as a user fills them in.
 */
public class ConfigDialogsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Nios2 nios2;
	private NUserInterface ui;

	@Test
	public void systemThenProgramConfigurationEnableCompileAndLoad() throws Exception {
		// Creates the folder of the recent configuration file list before the program starts, so
		// the list has a folder to live in.
		new File(new WindowsSystemInformation().getRecentConfigFilesListPath()).getParentFile().mkdirs();
		Main.main(new String[0]);
		nios2 = (Nios2) Globals.gArch;
		ui = (NUserInterface) nios2.getUserInterface();
		File main = tmp.newFile("main.c");
		File srec = tmp.newFile("prog.srec");
		File ptf = new File(tmp.getRoot(), "nios_system.ptf");
		// ISO-8859-1 maps every byte to one char and back, so the copy and the edited versions
		// written below keep the sample's bytes unchanged apart from the replaced text.
		String ptfText = new String(Files.readAllBytes(ConfigurationTest.SAMPLE_PTF.toPath()), "ISO-8859-1");
		Files.write(ptf.toPath(), ptfText.getBytes("ISO-8859-1"));

		// System: the cable list fills, Browse loads the sample PTF
		final SystemConfigDlg sysDlg = open(NUserInterface.EVENT_CONFIG_SYSTEM, SystemConfigDlg.class);
		// The cable list fills after the dialog shows, so this polls until the first cable is
		// selected and OK is enabled.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return "USB-Blaster [USB-0]".equals(sysDlg.cbCables.getSelectedItem()) && sysDlg.btnOk.isEnabled();
			}
		});
		choose(sysDlg.btnBrowseSysPTF, ptf);
		onEdt(new Runnable() {
			public void run() {
				assertEquals("cpu", sysDlg.cbCPUDevice.getSelectedItem().toString());
				assertEquals("jtag_uart", sysDlg.cbTerminalDevice.getSelectedItem().toString());
				// Item 1 of the data memory list is the SDRAM, as the saved data device sdram/s1
				// confirms, and "1F0" is read as hex 0x1F0.
				sysDlg.dataSection.setMemoryDevice(((Nios2.MemoryDevice) sysDlg.dataSection.cbMemoryDevice.getItemAt(1)));
				sysDlg.dataSection.setStartOffset("1F0");
				sysDlg.btnOk.doClick();
			}
		});
		SystemConfig sys = nios2.getSystemConfig();
		assertTrue(sys.isValid());
		// The text memory was not touched in the dialog and is saved as onchip_memory/s1.
		assertEquals("onchip_memory/s1", sys.getTextMemoryDevice());
		assertEquals("sdram/s1", sys.getDataMemoryDevice());
		assertEquals(0x1F0, sys.getDataMemoryStartOffset());
		assertEquals(1, sys.getTerminalDeviceID());

		// A rejected offset saves nothing, so Cancel leaves the configuration as it was
		final SystemConfigDlg badDlg = open(NUserInterface.EVENT_CONFIG_SYSTEM, SystemConfigDlg.class);
		// OK here shows a modal rejection message, so the clicks are queued with invokeLater
		// instead of waited for.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				badDlg.textSection.setMemoryDevice(((Nios2.MemoryDevice) badDlg.textSection.cbMemoryDevice.getItemAt(1)));
				badDlg.dataSection.setStartOffset("FFFFFFF");
				badDlg.btnOk.doClick();
			}
		});
		final JOptionPane rejected = find(JOptionPane.class);
		onEdt(new Runnable() {
			public void run() {
				// Setting the pane's value closes the message box, and Cancel then discards the
				// text memory choice made in this dialog.
				rejected.setValue(JOptionPane.OK_OPTION);
				badDlg.btnCancel.doClick();
			}
		});
		assertEquals("onchip_memory/s1", sys.getTextMemoryDevice());

		// Refresh reads the PTF again: the SDRAM grown to 23 address bits shows its new size
		Files.write(ptf.toPath(), ptfText.replace("width = \"22\"", "width = \"23\"").getBytes("ISO-8859-1"));
		final SystemConfigDlg refreshDlg = open(NUserInterface.EVENT_CONFIG_SYSTEM, SystemConfigDlg.class);
		onEdt(new Runnable() {
			public void run() {
				refreshDlg.refreshPTFButton.doClick();
				// The new size is read from the combo box item right after Refresh, and Cancel
				// follows, so nothing from this dialog is saved.
				assertEquals(0x1000000, ((Nios2.MemoryDevice) refreshDlg.dataSection.cbMemoryDevice.getItemAt(1)).size);
				refreshDlg.btnCancel.doClick();
			}
		});
		// With a valid system configuration the program configuration action is on, but compiling
		// stays off until a program is configured.
		assertTrue(action(NUserInterface.EVENT_CONFIG_PROGRAM));
		assertFalse(action(NUserInterface.EVENT_PROG_COMPILE));

		// A C program with its source file and options can be compiled
		final ProgramConfigDlg progDlg = open(NUserInterface.EVENT_CONFIG_PROGRAM, ProgramConfigDlg.class);
		onEdt(new Runnable() {
			public void run() {
				// The program type is chosen by its enum ordinal, so the combo box order must
				// follow ProgramType.
				progDlg.cbProgramType.setSelectedIndex(ProgramType.C.ordinal());
				progDlg.txtCompilerFlags.setText("-O2");
				progDlg.chkEmulateUnimplInstructions.doClick();
			}
		});
		// choose handles both single and multiple selection, whichever the source file chooser
		// uses.
		choose(progDlg.btnAddSourceFile, main);
		onEdt(new Runnable() {
			public void run() {
				progDlg.btnOk.doClick();
			}
		});
		ProgramConfig prog = nios2.getProgramConfig();
		assertEquals(ProgramType.C, prog.getProgramType());
		// Source files are stored by canonical path.
		assertArrayEquals(new String[] { main.getCanonicalPath() }, prog.getSourceFiles());
		assertEquals("-O2", prog.getCompilerFlags());
		assertTrue(prog.getEmulateUnimplInstructions());
		assertTrue(action(NUserInterface.EVENT_PROG_COMPILE));
		assertFalse(action(NUserInterface.EVENT_PROG_LOAD));

		// Cancel keeps it; an SREC program loads without compiling
		final ProgramConfigDlg cancelDlg = open(NUserInterface.EVENT_CONFIG_PROGRAM, ProgramConfigDlg.class);
		onEdt(new Runnable() {
			public void run() {
				cancelDlg.btnCancel.doClick();
			}
		});
		// Cancel leaves the very same ProgramConfig object in place.
		assertSame(prog, nios2.getProgramConfig());
		final ProgramConfigDlg srecDlg = open(NUserInterface.EVENT_CONFIG_PROGRAM, ProgramConfigDlg.class);
		onEdt(new Runnable() {
			public void run() {
				srecDlg.cbProgramType.setSelectedIndex(ProgramType.SREC.ordinal());
			}
		});
		choose(srecDlg.btnBrowseProgramFile, srec);
		onEdt(new Runnable() {
			public void run() {
				srecDlg.btnOk.doClick();
			}
		});
		assertEquals(srec.getCanonicalPath(), nios2.getProgramConfig().getSRECFileName());
		assertFalse(action(NUserInterface.EVENT_PROG_COMPILE));
		// Switching to an SREC program turns compile off and load on.
		assertTrue(action(NUserInterface.EVENT_PROG_LOAD));

		// A saved PTF whose processors cannot be read: the error, then the dialog
		Files.write(ptf.toPath(), ptfText.replace("SLAVE jtag_debug_module\n      {\n",
				"SLAVE jtag_debug_module\n      {\n         SYSTEM_BUILDER_INFO\n         {\n         }\n").getBytes("ISO-8859-1"));
		// An empty SYSTEM_BUILDER_INFO block inserted into the processor's debug slave makes
		// extracting the processors fail when the system dialog opens on this PTF.
		sys.setSystemPTF(new PTFFile(ptf.getPath()));
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// Opening through invokeLater lets the modal error box show first; both the box
				// and the dialog are then found by polling.
				ui.handleConfigEvent(NUserInterface.EVENT_CONFIG_SYSTEM, null);
			}
		});
		final JOptionPane error = find(JOptionPane.class);
		assertTrue(error.getMessage().toString().startsWith("Error extracting Nios II processor(s)."));
		onEdt(new Runnable() {
			public void run() {
				error.setValue(JOptionPane.OK_OPTION);
			}
		});
		// The dialog still opens once the error is dismissed.
		final SystemConfigDlg failedDlg = find(SystemConfigDlg.class);
		onEdt(new Runnable() {
			public void run() {
				failedDlg.btnCancel.doClick();
			}
		});

		// Two processors, then a refresh that cannot read the PTF: choosing the other processor
		// does nothing
		int cpu = ptfText.indexOf("   MODULE cpu\n"), end = ptfText.indexOf("   MODULE onchip_memory");
		// Copies the cpu module's text up to the onchip_memory module once more, renamed cpu2,
		// just before onchip_memory, so the PTF has two processor modules.
		Files.write(ptf.toPath(), (ptfText.substring(0, end) + ptfText.substring(cpu, end).replace("MODULE cpu", "MODULE cpu2")
				+ ptfText.substring(end)).getBytes("ISO-8859-1"));
		sys.setSystemPTF(new PTFFile(ptf.getPath()));
		final SystemConfigDlg twoDlg = open(NUserInterface.EVENT_CONFIG_SYSTEM, SystemConfigDlg.class);
		// Deleting the PTF after the dialog has read it makes the next Refresh fail to read the
		// file.
		assertTrue(ptf.delete());
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				twoDlg.refreshPTFButton.doClick();
			}
		});
		final JOptionPane readError = find(JOptionPane.class);
		onEdt(new Runnable() {
			public void run() {
				readError.setValue(JOptionPane.OK_OPTION);
				// An exception thrown by this selection would come back through invokeAndWait and
				// fail the test.
				twoDlg.cbCPUDevice.setSelectedIndex(1);
				twoDlg.btnCancel.doClick();
			}
		});
	}

	/** Fires the menu event, which shows its modal dialog, and returns the dialog once shown. */
	private <T extends Window> T open(final Object eventId, Class<T> type) throws Exception {
		// invokeLater, not invokeAndWait, because the modal dialog blocks the event handler until
		// it closes.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				ui.handleConfigEvent(eventId, null);
			}
		});
		return find(type);
	}

	/** Clicks the button, which shows a file chooser, and chooses the file in it. */
	private void choose(final javax.swing.JButton button, final File file) throws Exception {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				button.doClick();
			}
		});
		// The chooser sits inside its own dialog and is reached by the depth-first search in find.
		final JFileChooser chooser = find(JFileChooser.class);
		onEdt(new Runnable() {
			public void run() {
				// A multi-selection chooser takes the file through setSelectedFiles, a
				// single-selection one through setSelectedFile. approveSelection then accepts the
				// choice as the approve button would.
				if (chooser.isMultiSelectionEnabled()) {
					chooser.setSelectedFiles(new File[] { file });
				} else {
					chooser.setSelectedFile(file);
				}
				chooser.approveSelection();
			}
		});
	}

	private boolean action(Object eventId) {
		UIManager uiManager = ui.getUIManager();
		// Reports whether the UIManager action bound to the event id is enabled.
		return uiManager.getEventAction(eventId).isEnabled();
	}

	private static void onEdt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
		// Let what the click started (the end of a modal dialog) finish
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
			}
		});
	}

	private static <T> T find(final Class<T> type) throws Exception {
		// A one-element array carries the match out of the anonymous Callable, which can only read
		// final locals.
		final Object[] found = new Object[1];
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				for (Window w : Window.getWindows()) {
					// Only showing windows are searched, so dialogs closed in earlier steps are
					// skipped, and the first match found wins.
					if (w.isShowing() && (found[0] = search(w, type)) != null) {
						return true;
					}
				}
				return false;
			}
		});
		// If nothing was found, waitUntil has already failed the test, so the cast only sees a
		// real match.
		return type.cast(found[0]);
	}

	private static Object search(Component c, Class<?> type) {
		// The search is depth-first: it checks the component itself, then each child in order, and
		// returns the first instance of the type.
		if (type.isInstance(c)) {
			return c;
		}
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				Object found = search(child, type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static void waitUntil(final Callable<Boolean> condition) throws Exception {
		final boolean[] met = new boolean[1];
		// Polls every 50 ms, up to 200 times or 10 s in all, and stops at the first true result.
		for (int i = 0; i < 200 && !met[0]; i++) {
			Thread.sleep(50);
			// The condition runs on the event thread, where Swing state is meant to be read. Any
			// exception it throws is wrapped and comes back out of invokeAndWait.
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					try {
						met[0] = condition.call();
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				}
			});
		}
		assertTrue("condition not met in 10 s", met[0]);
	}
}
