package monitor.architecture.generic.debugger.instruction;

import java.math.BigInteger;

import monitor.architecture.generic.Architecture;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.memory.MemoryAddressException;
import monitor.misc.NumberFormat;

/**
 * Reads the instruction word at an address through the debugger and has the factory decode it.
 */
public class Disassembler {
	private Debugger debugger;
	private InstructionFactory instructionFactory;

	public Disassembler(Debugger debugger, InstructionFactory instructionFactory) {
		this.debugger = debugger;
		this.instructionFactory = instructionFactory;
	}

	/**
	 * An address beyond the architecture's highest memory address or not a multiple of the
	 * instruction size throws InstructionAddressException before anything is read; a word that
	 * cannot be read (a failed read, no session, a device address) throws MemoryAddressException.
	 */
	public Instruction disassemble(BigInteger address) throws InstructionAddressException, MemoryAddressException {
		Architecture arch = debugger.getArchitecture();
		int size = arch.getInstructionSize();
		String addressStr = arch.convertMemoryAddressValueToString(address, NumberFormat.UNSIGNED_HEXADECIMAL, true, true);
		if (address.signum() < 0 || address.compareTo(arch.getMaxMemoryAddress()) > 0) {
			throw new InstructionAddressException("Instruction address " + addressStr + " is out of range.");
		}
		if (address.mod(BigInteger.valueOf(size)).signum() != 0) {
			throw new InstructionAddressException("Instruction address " + addressStr + " is not a multiple of " + size + ".");
		}
		BigInteger[] values;
		try {
			values = debugger.readMemoryValues(address, 1, size);
		} catch (DebuggerException e) {
			throw new MemoryAddressException(e.getMessage());
		}
		// Memory.UNMAPPED_VALUE and INVALID_VALUE are negative.
		if (values[0].signum() < 0) {
			throw new MemoryAddressException("Could not read the instruction @ " + addressStr + ".");
		}
		return instructionFactory.createInstruction(address, values[0]);
	}
}
