/*
 * Drives the whole application on the Swing event thread. Six configurations are saved into a
 * temporary folder, the recent-files submenu is read back from the menu bar, and the entry third
 * from the top is reopened. The test then checks the menu order, the loaded .text offset, the
 * window title and the memory devices.
 */
package monitor.architecture.generic.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.math.BigInteger;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.SwingUtilities;

import monitor.os.windows.WindowsSystemInformation;
import monitor.Globals;
import monitor.Main;
import monitor.architecture.nios2.ConfigurationTest;
import monitor.architecture.nios2.Nios2;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The recent configuration files as Save configuration and Open Recent Configuration File keep
 * them.
 */
public class RecentFilesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void saveListsTheLastFiveNewestFirstAndRecentOpensThem() throws Exception {
		// The recent-files list is deleted before Main starts, so the menu begins empty and
		// earlier runs cannot shift the expected order.
		File recentDir = new File(new WindowsSystemInformation().getRecentConfigFilesListPath()).getParentFile();
		recentDir.mkdirs();
		new File(recentDir, "recentFiles.dat").delete();
		Main.main(new String[0]);
		final Nios2 nios2 = (Nios2) Globals.gArch;
		final UserInterface ui = nios2.getUserInterface();
		final String dir = tmp.getRoot().getCanonicalPath();

		// Saves and menu reads run through invokeAndWait so they happen on the event thread;
		// checked exceptions are wrapped so that they still fail the test.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				try {
					for (int i = 0; i < 6; i++) {
						// Each save uses offset 4*i, so a file can be told apart after reload; c3
						// carries 12.
						nios2.setSystemConfig(ConfigurationTest.sampleSystem(ConfigurationTest.SAMPLE_PTF.getPath(), 4 * i));
						ui.configFileName = dir + "/c" + i + ".ncf";
						ui.handleConfigEvent(UserInterface.EVENT_CONFIG_SAVE, null);
					}
					// Six saves leave five entries, newest first, with c0 dropped as the oldest.
					assertEquals("c5 c4 c3 c2 c1 ", recentMenu(ui));

					ui.handleConfigEvent(UserInterface.EVENT_CONFIG_RECENT3, null);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		// Opening c3 moves it to the front and leaves the other entries in their order.
		assertEquals("c3 c5 c4 c2 c1 ", recentMenu(ui));
		assertEquals(12, nios2.getSystemConfig().getTextMemoryStartOffset());
		assertTrue(ui.getUIManager().getMainWindow().getFrame().getTitle().endsWith(" - c3.ncf"));
		// The load extracted the memory devices
		assertTrue(nios2.isMemoryDevice(BigInteger.valueOf(0x800000)));
	}

	/** The file names the Open Recent Configuration File menu lists, in order. */
	private static String recentMenu(UserInterface ui) {
		JMenuBar bar = ui.getUIManager().getMainWindow().getMainMenuBar();
		JMenu monitor = bar.getMenu(ui.getLocationOfMenuItem(bar, "Monitor"));
		JMenu recent = (JMenu) monitor.getItem(ui.getLocationOfMenuItem(monitor, "Open Recent Configuration File"));
		String names = "";
		for (int i = 0; i < recent.getItemCount(); i++) {
			String text = recent.getItem(i).getText();
			// Keeps the text between the last '/' and the last '.', so dir/c3.ncf becomes c3.
			names += text.substring(text.lastIndexOf('/') + 1, text.lastIndexOf('.')) + " ";
		}
		return names;
	}
}
