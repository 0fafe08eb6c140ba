package monitor.architecture;

/**
 * Byte order of an architecture's memory and registers.
 */
public enum Endianess {
	LITTLE
}
