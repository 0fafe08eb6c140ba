package monitor.misc;

/**
 * The formats numbers are shown in and read from.
 */
public enum NumberFormat {
	UNSIGNED_HEXADECIMAL
}
