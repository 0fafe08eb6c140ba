package monitor.architecture.generic.debugger.memory;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import monitor.architecture.Endianess;
import monitor.architecture.generic.Architecture;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.DebuggerException;

/**
 * The target's memory as the debugger reads it: a cache of blocks of bytes over
 * Debugger.readMemoryValues and writeMemoryValues. A byte that cannot be read is UNMAPPED_VALUE
 * (a device the read skipped) or INVALID_VALUE (the target returned too little), and so is any
 * value made of such a byte. The debugger drops the cache whenever the target has run. In
 * DiffMode.DO_DIFF the values of the dropped blocks are kept, so that hasChanged can tell which
 * values differ from those seen before.
 */
public class Memory {

	/** Whether dropped values are kept to compare with (DO_DIFF) or forgotten (NO_DIFF). */
	public enum DiffMode { DO_DIFF, NO_DIFF }

	public static final BigInteger UNMAPPED_VALUE = BigInteger.valueOf(-1);
	public static final BigInteger INVALID_VALUE = BigInteger.valueOf(-2);

	private final Debugger debugger;
	private final int blockSize;
	private final Map<BigInteger, BigInteger[]> blocks;
	private Map<BigInteger, BigInteger[]> previousBlocks = new HashMap<BigInteger, BigInteger[]>();
	private DiffMode diffMode = DiffMode.DO_DIFF;

	/**
	 * @param blockSize the bytes read from the target at a time
	 * @param numBlocks the most blocks kept; the least recently used go first
	 */
	@SuppressWarnings("serial")
	public Memory(Debugger debugger, int blockSize, final int numBlocks) {
		this.debugger = debugger;
		this.blockSize = blockSize;
		this.blocks = new LinkedHashMap<BigInteger, BigInteger[]>(16, 0.75f, true) {
			protected boolean removeEldestEntry(Map.Entry<BigInteger, BigInteger[]> eldest) {
				return size() > numBlocks;
			}
		};
	}

	/**
	 * Sets how the next reads behave: with refresh they read the target again instead of the
	 * cache; diffMode says whether the values dropped are kept to compare with.
	 */
	public synchronized void setOperationMode(boolean refresh, DiffMode diffMode) {
		this.diffMode = diffMode;
		if (refresh) {
			invalidate();
		}
	}

	/**
	 * Drops the cached values (the target has run).
	 */
	public synchronized void invalidate() {
		previousBlocks = (diffMode == DiffMode.DO_DIFF) ? new HashMap<BigInteger, BigInteger[]>(blocks) : new HashMap<BigInteger, BigInteger[]>();
		blocks.clear();
	}

	/**
	 * Returns numValues values of valueByteSize bytes each, from the address on.
	 */
	public synchronized BigInteger[] getValues(BigInteger address, int numValues, int valueByteSize) throws DebuggerException, MemoryAddressException {
		checkRange(address, numValues * valueByteSize);
		final BigInteger[] values = new BigInteger[numValues];
		for (int i = 0; i < numValues; i++) {
			values[i] = combine(address.add(BigInteger.valueOf(i * valueByteSize)), valueByteSize, false);
		}
		return values;
	}

	/**
	 * Writes the values to the target and keeps them.
	 */
	public synchronized void setValues(BigInteger address, BigInteger[] values, int valueByteSize) throws DebuggerException, MemoryAddressException {
		checkRange(address, values.length * valueByteSize);
		debugger.writeMemoryValues(address, values, valueByteSize);
		final boolean little = debugger.getArchitecture().getEndianess() == Endianess.LITTLE;
		for (int i = 0; i < values.length; i++) {
			for (int b = 0; b < valueByteSize; b++) {
				final BigInteger byteAddress = address.add(BigInteger.valueOf(i * valueByteSize + b));
				final BigInteger[] block = blocks.get(blockAddress(byteAddress));
				if (block != null) {
					final int shift = 8 * (little ? b : valueByteSize - 1 - b);
					block[offset(byteAddress)] = values[i].shiftRight(shift).and(BigInteger.valueOf(0xFF));
				}
			}
		}
	}

	/**
	 * Returns true in DiffMode.DO_DIFF if the value at the address differs from the one read
	 * before the target last ran.
	 */
	public synchronized boolean hasChanged(BigInteger address, int valueByteSize) throws DebuggerException, MemoryAddressException {
		checkRange(address, valueByteSize);
		final BigInteger previous = combine(address, valueByteSize, true);
		return previous != null && !previous.equals(combine(address, valueByteSize, false));
	}

	/** Makes one value from its bytes; from the previous blocks null if they do not hold it. */
	private BigInteger combine(BigInteger address, int valueByteSize, boolean previous) throws DebuggerException {
		final boolean little = debugger.getArchitecture().getEndianess() == Endianess.LITTLE;
		BigInteger value = BigInteger.ZERO;
		for (int b = 0; b < valueByteSize; b++) {
			final BigInteger byteAddress = address.add(BigInteger.valueOf(little ? valueByteSize - 1 - b : b));
			final BigInteger[] block = previous ? previousBlocks.get(blockAddress(byteAddress)) : readBlock(blockAddress(byteAddress));
			if (block == null) {
				return null;
			}
			final BigInteger byteValue = block[offset(byteAddress)];
			if (byteValue.signum() < 0) {
				return byteValue;
			}
			value = value.shiftLeft(8).or(byteValue);
		}
		return value;
	}

	private BigInteger[] readBlock(BigInteger blockAddress) throws DebuggerException {
		BigInteger[] block = blocks.get(blockAddress);
		if (block == null) {
			block = debugger.readMemoryValues(blockAddress, blockSize, 1);
			blocks.put(blockAddress, block);
		}
		return block;
	}

	private BigInteger blockAddress(BigInteger address) {
		return address.subtract(BigInteger.valueOf(offset(address)));
	}

	private int offset(BigInteger address) {
		return address.mod(BigInteger.valueOf(blockSize)).intValue();
	}

	private void checkRange(BigInteger address, int byteCount) throws MemoryAddressException {
		final Architecture arch = debugger.getArchitecture();
		if (address.signum() < 0 || address.add(BigInteger.valueOf(byteCount - 1)).compareTo(arch.getMaxMemoryAddress()) > 0) {
			throw new MemoryAddressException("Address " + address.toString(16) + " is outside the address space.");
		}
	}
}
