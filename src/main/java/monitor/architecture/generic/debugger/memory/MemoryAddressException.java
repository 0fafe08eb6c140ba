package monitor.architecture.generic.debugger.memory;

/**
 * Thrown for an address outside the target's address space.
 */
@SuppressWarnings("serial")
public class MemoryAddressException extends Exception {
	public MemoryAddressException(String msg) {
		super(msg);
	}
}
