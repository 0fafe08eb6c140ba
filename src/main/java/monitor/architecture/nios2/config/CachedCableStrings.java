package monitor.architecture.nios2.config;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import monitor.Logger;
import monitor.architecture.nios2.Nios2;

/**
 * The names of the attached JTAG cables, as {@code jtagconfig} lists them (for example
 * {@code USB-Blaster [USB-0]}). The list is asked for once and kept until clearCache.
 */
public class CachedCableStrings {

	/** A cable line of jtagconfig's output: "1) USB-Blaster [USB-0]". */
	private static final Pattern CABLE_LINE = Pattern.compile("^\\s*\\d+\\)\\s+(.+?)\\s*$");

	private Nios2 nios2;
	private String[] cableStrings;

	public CachedCableStrings(Nios2 nios2) {
		this.nios2 = nios2;
	}

	/**
	 * Returns the cable names, running jtagconfig through the Nios II shell if none are cached.
	 * Called away from the event thread, as the query can take a while.
	 *
	 * @return the cable names, an empty array if there are none or jtagconfig could not run
	 */
	public synchronized String[] getCableStrings() {
		if (cableStrings == null) {
			cableStrings = queryCableStrings();
		}
		return cableStrings;
	}

	/**
	 * Forgets the cached names, so the next getCableStrings asks again.
	 */
	public synchronized void clearCache() {
		cableStrings = null;
	}

	private String[] queryCableStrings() {
		List<String> cables = new ArrayList<String>();
		try {
			Process proc = nios2.executeCommand(new String[] { "jtagconfig" }).start();
			BufferedReader in = new BufferedReader(new InputStreamReader(proc.getInputStream()));
			String line;
			while ((line = in.readLine()) != null) {
				Matcher m = CABLE_LINE.matcher(line);
				if (m.matches()) {
					cables.add(m.group(1));
				}
			}
			in.close();
			proc.waitFor();
		} catch (Exception e) {
			Logger.error("Error running jtagconfig. (" + e + ")");
		}
		return cables.toArray(new String[cables.size()]);
	}
}
