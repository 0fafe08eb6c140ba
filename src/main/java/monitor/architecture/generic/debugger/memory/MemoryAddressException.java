package monitor.architecture.generic.debugger.memory;

/**
 * Thrown for an address outside the target's memory.
 */
@SuppressWarnings("serial")
public class MemoryAddressException extends Exception {
	public MemoryAddressException(String msg) {
		super(msg);
	}
}
