package monitor.architecture.nios2.debugger.instruction;

import java.math.BigInteger;

/**
 * A word that is no Nios II instruction, shown as data: <code>.word 0x...</code>.
 */
public class DataWord extends NInstruction {
	public DataWord(BigInteger address, BigInteger value) {
		super(address, value);
	}

	@Override
	public String getOpCodeAsString() {
		return ".word";
	}

	@Override
	protected String getOperandsAsString() {
		return hexString(word);
	}
}
