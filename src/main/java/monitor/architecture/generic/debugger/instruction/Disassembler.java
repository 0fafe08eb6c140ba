package monitor.architecture.generic.debugger.instruction;

import java.math.BigInteger;

import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.memory.MemoryAddressException;

/**
 * Reads and decodes the instruction at an address.
 */
public class Disassembler {
	public Disassembler(Debugger debugger, Object instructionFactory) {
	}

	public Instruction disassemble(BigInteger address) throws InstructionAddressException, MemoryAddressException {
		return null;
	}
}
