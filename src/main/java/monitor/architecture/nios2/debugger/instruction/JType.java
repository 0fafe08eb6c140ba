package monitor.architecture.nios2.debugger.instruction;

import java.math.BigInteger;

/**
 * A Nios II J-type instruction, call (OP 0x00) or jmpi (OP 0x01): IMM26 = bits 31..6; the target
 * is (PC &amp; 0xF0000000) | (IMM26 &lt;&lt; 2).
 */
public class JType extends NInstruction {
	public JType(BigInteger address, BigInteger value) {
		super(address, value);
	}

	@Override
	public String getOpCodeAsString() {
		return (field(0, 6) == 0x00) ? "call" : "jmpi";
	}

	@Override
	protected String getOperandsAsString() {
		return hexString((getAddress().longValue() & 0xF0000000L) | ((long)field(6, 26) << 2));
	}
}
