package monitor.architecture.nios2.config;

import monitor.architecture.nios2.Nios2;

/**
 * The names of the attached JTAG cables.
 */
public class CachedCableStrings {
	public CachedCableStrings(Nios2 nios2) {
	}

	public String[] getCableStrings() {
		return new String[0];
	}

	public void clearCache() {
	}
}
