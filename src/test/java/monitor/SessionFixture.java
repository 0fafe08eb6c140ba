package monitor;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import monitor.os.windows.WindowsSystemInformation;
import monitor.architecture.nios2.Nios2;
import monitor.architecture.nios2.config.PTFFile;
import monitor.architecture.nios2.config.ProgramConfig;
import monitor.architecture.nios2.config.ProgramType;
import monitor.architecture.nios2.config.SystemConfig;
import monitor.ui.UIManager;

/**
 * Shared fixture for debug sessions against the stand-in GDB server, one per test JVM (get): the
 * program started as monitor.Main starts it (a Nios2 as Globals.gArch, init, the user interface
 * with its main window), the sample system's configuration, and a program written as an SREC
 * file. The system description is a copy of the sample PTF whose cpu JTAG hub instance (and so
 * the server's port, 2399 - id) comes from the process id, so that test runs side by side do not
 * share a port. reset puts the configuration back and ends any session.
 */
public class SessionFixture {

	/** The sample program, one word an address from 0 on (words from NIOS2.md). */
	public static final long[] PROGRAM = {
		0x00800144L, // 0x00 addi r2, r0, 5
		0x0001883AL, // 0x04 nop
		0x00000140L, // 0x08 call 0x14
		0x003DA03AL, // 0x0C break
		0x003FFF06L, // 0x10 br .
		0xF800283AL, // 0x14 ret
	};

	/** The cpu's JTAG hub instance id in the fixture's system, 0..999. */
	public static final int HUB_ID = (int) (Long.parseLong(ManagementFactory.getRuntimeMXBean().getName().split("@")[0]) % 1000);

	private static SessionFixture fixture;

	/** A folder of this test run's files, under target/. */
	public final File dir;
	public final Nios2 arch;
	public final UIManager uiManager;
	/** The sample program's SREC file. */
	public final File program;

	private SessionFixture() throws Exception {
		new File(new WindowsSystemInformation().getRecentConfigFilesListPath()).getParentFile().mkdirs();
		dir = Files.createTempDirectory(new File("target").getAbsoluteFile().toPath(), "session").toFile();
		program = writeSrec("prog.srec", PROGRAM, false);
		arch = new Nios2();
		Globals.gArch = arch;
		arch.init(new String[0]);
		uiManager = new UIManager();
		if (!uiManager.init(new String[0]) || !uiManager.run()) {
			throw new IllegalStateException("The user interface did not start.");
		}
		reset();
	}

	/**
	 * Returns the fixture, started on the first call, with the sample system and program set.
	 */
	public static synchronized SessionFixture get() throws Exception {
		if (fixture == null) {
			fixture = new SessionFixture();
		}
		return fixture;
	}

	/**
	 * Ends any session and sets the sample system and program again.
	 */
	public void reset() throws Exception {
		arch.clearSession();
		arch.lastSessionWasConnectToProcessor = false;
		arch.setSystemConfig(systemConfig());
		arch.setProgramConfig(srecProgram(program));
	}

	/**
	 * The sample system's configuration, from a copy of its PTF with the cpu at HUB_ID.
	 */
	public SystemConfig systemConfig() throws Exception {
		final File sample = new File("stubs/nios2eds/bin/monitor/samples/systems/basic/nios_system.ptf");
		final String ptf = new String(Files.readAllBytes(sample.toPath()), "ISO-8859-1");
		final File copy = new File(dir, "nios_system.ptf");
		// The cpu is the first module, so the first hub id is its debug module's
		write(copy, ptf.replaceFirst("JTAG_Hub_Instance_Id = \"0\"", "JTAG_Hub_Instance_Id = \"" + HUB_ID + "\""));
		final SystemConfig config = new SystemConfig();
		config.setSystemPTF(new PTFFile(copy.getPath()));
		config.setCable("USB-Blaster [USB-0]");
		config.setCPUDevice("cpu");
		config.setCPUDeviceJTAGHubInstanceID(HUB_ID);
		config.setTextMemoryDevice("onchip_memory");
		config.setDataMemoryDevice("onchip_memory");
		config.setTerminalDevice("jtag_uart");
		config.setTerminalDeviceID(1);
		return config;
	}

	public static ProgramConfig srecProgram(File srec) {
		final ProgramConfig config = new ProgramConfig();
		config.setProgramType(ProgramType.SREC);
		config.setSRECFileName(srec.getPath());
		return config;
	}

	/**
	 * Writes the words from address 0 as S3 records with an S7 entry of 0; corrupt spoils the
	 * checksum of the second record.
	 */
	public File writeSrec(String name, long[] words, boolean corrupt) throws IOException {
		final StringBuilder sb = new StringBuilder();
		for (int i = 0; i < words.length; i += 4) {
			final StringBuilder data = new StringBuilder(String.format("%08X", i * 4));
			for (int j = i; j < Math.min(i + 4, words.length); j++) {
				data.append(String.format("%08X", Long.reverseBytes(words[j]) >>> 32));
			}
			sb.append(record('3', data.toString(), corrupt && i == 4));
		}
		sb.append(record('7', "00000000", false));
		final File file = new File(dir, name);
		write(file, sb.toString());
		return file;
	}

	private static String record(char type, String hex, boolean corrupt) {
		final String body = String.format("%02X", hex.length() / 2 + 1) + hex;
		int sum = 0;
		for (int i = 0; i < body.length(); i += 2) {
			sum += Integer.parseInt(body.substring(i, i + 2), 16);
		}
		return "S" + type + body + String.format("%02X", (~sum + (corrupt ? 1 : 0)) & 0xFF) + "\n";
	}

	private static void write(File file, String text) throws IOException {
		final FileWriter out = new FileWriter(file);
		out.write(text);
		out.close();
	}

	/**
	 * Triggers a menu or tool bar action on the event thread, as a click does, and waits for its
	 * handler to return.
	 */
	public void fire(Object eventId) throws Exception {
		EventQueue.invokeAndWait(action(eventId));
	}

	/**
	 * Triggers the action without waiting, for a handler that shows a modal dialog.
	 */
	public void fireLater(Object eventId) {
		EventQueue.invokeLater(action(eventId));
	}

	private Runnable action(final Object eventId) {
		return new Runnable() {
			public void run() {
				uiManager.getEventAction(eventId).actionPerformed(new ActionEvent(uiManager.getMainWindow().getFrame(), ActionEvent.ACTION_PERFORMED, ""));
			}
		};
	}

	/**
	 * Waits up to 20 seconds for the condition, then fails.
	 */
	public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		for (long end = System.currentTimeMillis() + 20000; !condition.call(); Thread.sleep(50)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("Timed out waiting for " + what);
			}
		}
	}
}
