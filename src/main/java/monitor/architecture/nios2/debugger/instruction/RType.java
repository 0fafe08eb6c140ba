package monitor.architecture.nios2.debugger.instruction;

import java.math.BigInteger;

/**
 * A Nios II R-type instruction (OP 0x3A): A = bits 31..27, B = 26..22, C = 21..17,
 * OPX = 16..11, IMM5 = 10..6. <code>add zero, zero, zero</code> is shown as <code>nop</code>.
 */
public class RType extends NInstruction {
	/** Mnemonic of each OPX; null where the OPX is no instruction. */
	private static final String[] MNEMONICS = {
		null, "eret", "roli", "rol", "flushp", "ret", "nor", "mulxuu",
		"cmpge", "bret", null, "ror", "flushi", "jmp", "and", null,
		"cmplt", null, "slli", "sll", "wrprs", null, "or", "mulxsu",
		"cmpne", null, "srli", "srl", "nextpc", "callr", "xor", "mulxss",
		"cmpeq", null, null, null, "divu", "div", "rdctl", "mul",
		"cmpgeu", "initi", null, null, null, "trap", "wrctl", null,
		"cmpltu", "add", null, null, "break", null, "sync", null,
		null, "sub", "srai", "sra", null, null, null, null
	};

	private static final int NOP = 0x0001883A;

	public RType(BigInteger address, BigInteger value) {
		super(address, value);
	}

	static boolean isInstruction(int word) {
		return MNEMONICS[(word >>> 11) & 0x3F] != null;
	}

	public int getOpCodeExtId() {
		return field(11, 6);
	}

	@Override
	public String getOpCodeAsString() {
		return (word == NOP) ? "nop" : MNEMONICS[getOpCodeExtId()];
	}

	@Override
	protected String getOperandsAsString() {
		String a = reg(field(27, 5));
		String c = reg(field(17, 5));
		int imm5 = field(6, 5);
		if (word == NOP) {
			return "";
		}
		switch (getOpCodeExtId()) {
			case 0x01: case 0x04: case 0x05: case 0x09: case 0x36: // eret, flushp, ret, bret, sync
				return "";
			case 0x02: case 0x12: case 0x1A: case 0x3A: // shifts by IMM5
				return c + ", " + a + ", " + imm5;
			case 0x0C: case 0x0D: case 0x1D: case 0x29: // flushi, jmp, callr, initi
				return a;
			case 0x1C: // nextpc
				return c;
			case 0x14: // wrprs
				return c + ", " + a;
			case 0x26:
				return c + ", ctl" + imm5;
			case 0x2E:
				return "ctl" + imm5 + ", " + a;
			case 0x2D: case 0x34: // trap, break
				return String.valueOf(imm5);
			default:
				return c + ", " + a + ", " + reg(field(22, 5));
		}
	}
}
