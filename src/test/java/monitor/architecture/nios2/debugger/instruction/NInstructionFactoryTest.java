/*
 * Decodes 32-bit Nios II words at a given address through NInstructionFactory and compares the
 * assembly text. The words cover pseudo-instructions, I-type sign handling and operand order,
 * branch and jump targets, R-type forms, and words that decode to no instruction.
 */
package monitor.architecture.nios2.debugger.instruction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;

import monitor.architecture.generic.debugger.instruction.Instruction;

import org.junit.Test;

public class NInstructionFactoryTest {
	private final NInstructionFactory factory = new NInstructionFactory();

	/**
	 * Both the address and the word go in as BigInteger, and the address feeds the pc-relative and
	 * jump targets.
	 */
	private Instruction decode(long address, long word) {
		return factory.createInstruction(BigInteger.valueOf(address), BigInteger.valueOf(word));
	}

	private void check(long address, long word, String text) {
		// The word in hex, such as 0x003DA03A, is the failure message, so a mismatch names the
		// word that failed.
		assertEquals(String.format("0x%08X", word), text, decode(address, word).getAssemblyString());
	}

	@Test
	public void decodesNios2MdSampleWordsAndPseudoOps() {
		check(0x100, 0x003DA03AL, "break 0");
		check(0x100, 0x0001883AL, "nop");
		check(0x100, 0xF800283AL, "ret");
		check(0x100, 0x00800144L, "addi r2, zero, 5");
		// A branch back to its own address decodes as br 0x00000100, with the target shown as an
		// absolute address, not an offset.
		check(0x100, 0x003FFF06L, "br 0x00000100");
	}

	@Test
	public void decodesITypeSignsOperandOrderAndBranchTargets() {
		check(0, 0xDEFFFE04L, "addi sp, sp, -8");
		check(0, 0x10FFFFCCL, "andi r3, r2, 65535");
		check(0, 0xDFFFFF17L, "ldw ra, -4(sp)");
		check(0, 0xE0800205L, "stb r2, 8(fp)");
		check(0, 0x2800013BL, "flushd 4(r5)");
		// The target 0x1F8 lies below the branch at 0x200, so the branch offset is sign-extended.
		check(0x200, 0x10FFFD1EL, "bne r2, r3, 0x000001F8");
		check(0, 0x190541F2L, "custom 7, r2, r3, c4");
	}

	@Test
	public void decodesJTypeTargetsWithTheUpperBitsOfPc() {
		Instruction call = decode(0x10000100L, 0x00010000L);
		assertEquals("call 0x10001000", call.getAssemblyString());
		assertEquals("call", ((NInstruction)call).getOpCodeAsString());
		// With the same pc 0x10000100, this word gives 0x1FFFFFFC: the top hex digit 1 comes from
		// the pc, as in call 0x10001000 above, and the rest comes from the word.
		check(0x10000100L, 0xFFFFFFC1L, "jmpi 0x1FFFFFFC");
	}

	@Test
	public void decodesRTypeForms() {
		check(0, 0x2989883AL, "add r4, r5, r6");
		check(0, 0x1804913AL, "slli r2, r3, 4");
		check(0, 0x0005317AL, "rdctl r2, ctl5");
		check(0, 0x200170FAL, "wrctl ctl3, r4");
		check(0, 0x103EE83AL, "callr r2");
		check(0, 0x003B68FAL, "trap 3");
		// NDebugger.continueExec reports a stop on OPX 0x34 as a software breakpoint.
		Instruction brk = decode(0, 0x003DA03AL);
		assertTrue(brk instanceof RType);
		assertEquals(0x34, ((RType)brk).getOpCodeExtId());
	}

	@Test
	public void showsAWordThatIsNoInstructionAsData() {
		// A word that matches no pattern prints as a .word directive with its raw value, and its
		// opcode string is .word.
		check(0, 0x0000003AL, ".word 0x0000003A");
		check(0, 0x12345602L, ".word 0x12345602");
		assertEquals(".word", ((NInstruction)decode(0, 0x0000003AL)).getOpCodeAsString());
	}
}
