package monitor;

import monitor.architecture.generic.Architecture;

/**
 * Program-wide objects. The start sets the architecture before anything else uses it.
 */
public class Globals {
	/** The architecture the program runs on. */
	public static Architecture gArch;
}
