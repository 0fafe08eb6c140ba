package monitor.architecture.nios2.debugger.instruction;

import java.math.BigInteger;

/**
 * A Nios II I-type instruction: A = bits 31..27, B = 26..22, IMM16 = 21..6, OP = 5..0. The custom
 * instruction (OP 0x32) is decoded here too.
 */
public class IType extends NInstruction {
	/** Mnemonic of each OP; null where the OP is no I-type instruction. */
	private static final String[] MNEMONICS = {
		null, null, null, "ldbu", "addi", "stb", "br", "ldb",
		"cmpgei", null, null, "ldhu", "andi", "sth", "bge", "ldh",
		"cmplti", null, null, "initda", "ori", "stw", "blt", "ldw",
		"cmpnei", null, null, "flushda", "xori", null, "bne", null,
		"cmpeqi", null, null, "ldbuio", "muli", "stbio", "beq", "ldbio",
		"cmpgeui", null, null, "ldhuio", "andhi", "sthio", "bgeu", "ldhio",
		"cmpltui", null, "custom", "initd", "orhi", "stwio", "bltu", "ldwio",
		"rdprs", null, null, "flushd", "xorhi", null, null, null
	};

	public IType(BigInteger address, BigInteger value) {
		super(address, value);
	}

	static boolean isInstruction(int word) {
		return MNEMONICS[word & 0x3F] != null;
	}

	public int getOpCodeId() {
		return field(0, 6);
	}

	@Override
	public String getOpCodeAsString() {
		return MNEMONICS[getOpCodeId()];
	}

	@Override
	protected String getOperandsAsString() {
		int op = getOpCodeId();
		String a = reg(field(27, 5));
		String b = reg(field(22, 5));
		int imm = (short)field(6, 16);
		switch (op) {
			case 0x32: // custom N, rC, rA, rB; readra, readrb and writerc (bits 16..14) pick r or c
				return field(6, 8) + ", " + (field(14, 1) == 1 ? "r" : "c") + field(17, 5) + ", "
					+ (field(16, 1) == 1 ? "r" : "c") + field(27, 5) + ", " + (field(15, 1) == 1 ? "r" : "c") + field(22, 5);
			case 0x13: case 0x1B: case 0x33: case 0x3B: // cache lines
				return imm + "(" + a + ")";
			case 0x0C: case 0x14: case 0x1C: case 0x2C: case 0x34: case 0x3C: case 0x28: case 0x30: // IMM16 unsigned
				return b + ", " + a + ", " + field(6, 16);
		}
		switch (op & 7) {
			case 3: case 5: case 7: // loads and stores
				return b + ", " + imm + "(" + a + ")";
			case 6: // branches to PC + 4 + IMM16
				String target = hexString(getAddress().longValue() + 4 + imm);
				return (op == 0x06) ? target : a + ", " + b + ", " + target;
			default:
				return b + ", " + a + ", " + imm;
		}
	}
}
