/*
 * Checks that the Nios2 disassembler, built from an NDebugger that has no open session, rejects
 * unusable addresses as InstructionAddressException. A read that cannot be made is reported as
 * MemoryAddressException instead.
 */
package monitor.architecture.generic.debugger.instruction;

import static org.junit.Assert.fail;

import java.math.BigInteger;

import monitor.architecture.generic.debugger.memory.MemoryAddressException;
import monitor.architecture.nios2.Nios2;
import monitor.architecture.nios2.debugger.NDebugger;

import org.junit.Test;

public class DisassemblerTest {
	private final Disassembler disassembler = new NDebugger(new Nios2()).createDisassembler();

	private void assertAddressRejected(long address) throws MemoryAddressException {
		try {
			disassembler.disassemble(BigInteger.valueOf(address));
			fail("accepted 0x" + Long.toHexString(address));
		} catch (InstructionAddressException e) {
		}
	}

	@Test
	public void rejectsMisalignedAndOutOfRangeAddresses() throws MemoryAddressException {
		// 0x102 is misaligned and 0x100000000 lies beyond 32 bits, so both are rejected before any
		// word is read.
		assertAddressRejected(0x102);
		assertAddressRejected(0x100000000L);
	}

	@Test(expected = MemoryAddressException.class)
	public void aWordThatCannotBeReadWithoutASessionIsAMemoryAddressException() throws Exception {
		// 0x100 passes the address checks, so this failure comes from reading the word with no
		// session open.
		disassembler.disassemble(BigInteger.valueOf(0x100));
	}
}
