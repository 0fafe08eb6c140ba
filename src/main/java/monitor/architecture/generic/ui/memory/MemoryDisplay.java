package monitor.architecture.generic.ui.memory;

import java.math.BigInteger;

/**
 * A view that shows the target's memory.
 */
public interface MemoryDisplay {

	/**
	 * Reads the memory shown from the debugger again and redraws it, on the calling thread.
	 */
	void updateMemoryDisplay();

	/**
	 * Shows the memory from the row that holds the address on.
	 */
	void displayAddress(BigInteger address);
}
