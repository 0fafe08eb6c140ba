/*
 * Starts ChildProgram in a child JVM on this class path and reads its output until the stream
 * closes. It then checks that the child ended within 60 seconds, with exit code 0, or 1 when
 * QUARTUS_ROOTDIR is removed from the child's environment. The tests tell which path the program
 * took from ChildProgram's "MAIN WINDOW:" and "DIALOG:" lines.
 */
package monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import monitor.os.windows.WindowsSystemInformation;

import org.junit.Test;

/**
 * The jobs that end the program, each in a child JVM.
 */
public class MainTest {

	private static String run(String mode, boolean withQuartus) throws Exception {
		new File(new WindowsSystemInformation().getRecentConfigFilesListPath()).getParentFile().mkdirs();
		ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), ChildProgram.class.getName(), mode);
		if (!withQuartus) {
			pb.environment().remove("QUARTUS_ROOTDIR");
		}
		// One merged stream, read to its end, drains stderr as well, so stack traces land in the
		// returned text.
		pb.redirectErrorStream(true);
		Process p = pb.start();
		InputStream in = p.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
		assertTrue("the program did not end", p.waitFor(60, TimeUnit.SECONDS));
		// The child's output is the failure message, so a wrong exit code shows why.
		assertEquals(out.toString(), withQuartus ? 0 : 1, p.exitValue());
		return out.toString();
	}

	@Test
	public void exitMenuEndsTheProgram() throws Exception {
		assertTrue(run("exit", true).contains("MAIN WINDOW: Acme Monitor Program [Nios II]"));
	}

	@Test
	public void closeButtonEndsTheProgram() throws Exception {
		assertTrue(run("close", true).contains("MAIN WINDOW:"));
	}

	@Test
	public void withoutQuartusTheProgramShowsItsMessageAndEnds() throws Exception {
		String out = run("exit", false);
		assertTrue(out, out.contains("DIALOG: Environment variable QUARTUS_ROOTDIR not found."));
		assertTrue(out, !out.contains("MAIN WINDOW:"));
	}
}
