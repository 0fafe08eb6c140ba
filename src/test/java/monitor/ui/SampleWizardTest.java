/*
 * Runs the application and drives the sample wizard. It copies a C sample to a new folder where it
 * is configured, saved and compiled, programs the board from the wizard, opens the tutorial and
 * filters samples by category. A logger output registered for info and error messages collects
 * every message into a shared buffer that the tests search. The tutorial test also starts this
 * class's main in a child JVM with a reduced PATH and reads what it prints.
 */
package monitor.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Window;
import java.io.File;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import monitor.os.windows.WindowsSystemInformation;
import monitor.Globals;
import monitor.Logger;
import monitor.Main;
import monitor.architecture.generic.ui.UserInterface;
import monitor.architecture.nios2.Nios2;
import monitor.architecture.nios2.config.ProgramType;
import monitor.architecture.nios2.ui.NUserInterface;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The sample wizard's jobs as the program joins them (Monitor > Load sample programs...,
 * programming the board, Help > Tutorial), then its category filter.
 */
public class SampleWizardTest {
	/**
	 * StringBuffer is synchronized, so appends from logging threads do not interleave with the
	 * test's reads.
	 */
	private static final StringBuffer log = new StringBuffer();

	@BeforeClass
	public static void start() throws Exception {
		new File(new WindowsSystemInformation().getRecentConfigFilesListPath()).getParentFile().mkdirs();
		Main.main(new String[0]);
		Logger.Output out = new Logger.Output() {
			public void log(Object type, String msg, Color cl) {
				log.append(type == Logger.MSG_ERROR ? "ERROR " : "INFO ").append(msg).append('\n');
			}
		};
		// Both message types go to the same output with an ERROR or INFO prefix, so assertions can
		// check how a message was logged.
		Logger.registerMessageType(Logger.MSG_INFO, out, null);
		Logger.registerMessageType(Logger.MSG_ERROR, out, null);
	}

	private static void edt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	/** Fires a menu event as the menu does, without waiting for its modal dialogs. */
	private static void fire(final Object eventId) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				Globals.gArch.getUserInterface().getUIManager().getEventAction(eventId).actionPerformed(null);
			}
		});
	}

	/** Waits up to 5 s for a showing window of the class; null if none. */
	private static <T extends Window> T await(Class<T> c) throws Exception {
		for (int i = 0; i < 50; i++) {
			Thread.sleep(100);
			for (Window w : Window.getWindows()) {
				// For plain JDialog only message boxes count, meaning dialogs whose content pane
				// starts with a JOptionPane, so other dialogs are passed over.
				if (c.isInstance(w) && w.isShowing() && (c != JDialog.class || pane((JDialog) w) != null)) {
					return c.cast(w);
				}
			}
		}
		return null;
	}

	private static JOptionPane pane(JDialog d) {
		java.awt.Component[] c = d.getContentPane().getComponents();
		return c.length > 0 && c[0] instanceof JOptionPane ? (JOptionPane) c[0] : null;
	}

	private static String awaitLog(String text) throws Exception {
		// Polls up to 10 s. The log is returned whether or not the text appeared, so the caller's
		// assertion message shows what was logged.
		for (int i = 0; i < 100 && log.indexOf(text) < 0; i++) {
			Thread.sleep(100);
		}
		return log.toString();
	}

	@Test
	public void loadSampleCopiesTheCSampleToANewFolderWhereItSavesAndCompiles() throws Exception {
		final File dir = new File("target/sample-copy/leds").getAbsoluteFile();
		// Removing the target folder and the recent list first makes the wizard create the folder
		// fresh and puts the saved configuration on the list's first line.
		deleteAll(dir.getParentFile());
		new File(Globals.gArch.getRecentConfigFilesListPath()).delete();
		fire(UserInterface.EVENT_CONFIG_SAMPLE_WIZARD);
		final SampleWizard w = await(SampleWizard.class);
		edt(new Runnable() {
			public void run() {
				w.cbCategory.setSelectedItem("C language");
				w.txtSaveDir.setText(dir.getPath());
				w.btnOk.doClick();
			}
		});
		// An empty task waits for the work that the OK click queued on the event thread.
		edt(new Runnable() {
			public void run() {
			}
		});
		Nios2 nios2 = (Nios2) Globals.gArch;
		File ncf = new File(dir, "leds_c.ncf");
		assertEquals(ncf.getPath(), nios2.getConfigurationFileName());
		assertEquals(ProgramType.C, nios2.getProgramConfig().getProgramType());
		assertArrayEquals(new String[] { new File(dir, "leds.c").getPath() }, nios2.getProgramConfig().getSourceFiles());
		assertEquals("cpu", nios2.getSystemConfig().getCPUDevice());
		assertTrue(new File(dir, "leds.c").isFile() && new File(dir, "address_map_nios2.h").isFile() && ncf.isFile());
		// The copied configuration has been saved, so no change is pending.
		assertFalse(nios2.hasConfigChanged());
		assertEquals(ncf.getPath(), new Scanner(new File(nios2.getRecentConfigFilesListPath())).nextLine());
		// Compiling the copied sources writes leds.srec next to them.
		assertTrue(nios2.compileProgram());
		assertTrue(new File(dir, "leds.srec").isFile());
	}

	private static void deleteAll(File f) {
		File[] children = f.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			deleteAll(children[i]);
		}
		f.delete();
	}

	@Test
	public void programBoardFromTheWizardLogsTheProgrammerAndItsErrorForAMissingFile() throws Exception {
		fire(UserInterface.EVENT_CONFIG_SAMPLE_WIZARD);
		final SampleWizard w = await(SampleWizard.class);
		// The programming file comes from the system selected in the wizard, and it must exist for
		// the first run to succeed.
		final String sof = ((SystemConfigurationFiles) w.cbSystem.getSelectedItem()).getProgrammingFile();
		assertTrue(sof, new File(sof).isFile());
		edt(new Runnable() {
			public void run() {
				w.btnProgram.doClick();
			}
		});
		assertTrue(awaitLog("successful"), log.toString().contains("INFO Info: Configuration succeeded"));
		// The logged command must name the selected programming file.
		assertTrue(log.toString().contains("INFO Info: Command: quartus_pgm -c USB-Blaster -m JTAG -o P;" + sof));
		// Waits up to 10 s for the button to come back on before starting the second run.
		for (int i = 0; i < 100 && !w.btnProgram.isEnabled(); i++) {
			Thread.sleep(100);
		}
		edt(new Runnable() {
			public void run() {
				((SystemConfigurationFiles) w.cbSystem.getSelectedItem()).setProgrammingFile("/no/such.sof");
				w.btnProgram.doClick();
			}
		});
		assertTrue(awaitLog("unsuccessful"), log.toString().contains("ERROR Error: Can't open programming file /no/such.sof"));
		edt(new Runnable() {
			public void run() {
				w.btnCancel.doClick();
			}
		});
	}

	@Test
	public void tutorialOpensWithRundll32AndShowsTheErrorWithout() throws Exception {
		fire(NUserInterface.EVENT_TUTORIAL);
		// With this JVM's PATH, the tutorial opens and no message box shows within 5 s.
		assertNull(await(JDialog.class));

		// The child JVM runs main below with the same class path.
		ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), SampleWizardTest.class.getName());
		String path = pb.environment().get("PATH");
		// The stubs/windows folder and the colon after it are removed from PATH, so launching the
		// PDF reader fails in the child.
		pb.environment().put("PATH", path.replace(new File("stubs/windows").getAbsolutePath() + ":", ""));
		pb.redirectErrorStream(true);
		Process p = pb.start();
		// The whole output is read as one token, using \A as the delimiter. Reading it before
		// waitFor keeps the child from blocking on a full pipe.
		String out = new Scanner(p.getInputStream()).useDelimiter("\\A").next();
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		assertTrue(out, out.contains("DIALOG: Error launching PDF reader."));
	}

	/** The child JVM of the tutorial test: chooses Help > Tutorial and prints the dialog shown. */
	public static void main(String[] args) throws Exception {
		Main.main(args);
		fire(NUserInterface.EVENT_TUTORIAL);
		JDialog d = await(JDialog.class);
		// Prints null when no message box showed within 5 s.
		System.out.println("DIALOG: " + (d == null ? null : pane(d).getMessage()));
		// System.exit ends the child even though the started UI would keep its JVM running.
		System.exit(0);
	}

	@Test
	public void categoryListsItsSamplesAndAllListsEverySample() throws Exception {
		edt(new Runnable() {
			public void run() {
				// Built directly and not modal, so it never blocks. Each category selection
				// refills lstSamples, and ALL lists the samples of every category.
				SampleWizard w = new SampleWizard(Globals.gArch.getUserInterface().getUIManager().getMainWindow().getFrame(), false,
						(Nios2) Globals.gArch);
				String shown = "";
				for (String cat : new String[] { "C language", "Assembly language", "Parallel ports", "ALL" }) {
					w.cbCategory.setSelectedItem(cat);
					shown += cat + ":";
					for (int i = 0; i < w.lstSamples.getModel().getSize(); i++) {
						shown += " " + w.lstSamples.getModel().getElementAt(i);
					}
					shown += ";";
				}
				assertEquals("C language: LEDs counter (C);Assembly language: LEDs counter (assembly);"
						+ "Parallel ports: LEDs counter (assembly) LEDs counter (C);"
						+ "ALL: LEDs counter (assembly) LEDs counter (C);", shown);
				w.dispose();
			}
		});
	}
}
