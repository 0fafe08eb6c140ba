/*
 * Checks Util's byte reversal, hex formatting and hex parsing on fixed values. Each test calls the
 * static helpers directly, and no state is shared between them.
 */
package monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.math.BigInteger;

import monitor.misc.NumberFormat;

import org.junit.Test;

/**
 * The hex and number-format conversions the debugger's packets and displays rest on.
 */
public class UtilTest {

	@Test
	public void flipBytesReversesTheLowBytesOfTheGivenSize() {
		// flipBytes reverses the order of the given number of low bytes, so 12 34 56 78 read as
		// four bytes becomes 78 56 34 12.
		assertEquals(BigInteger.valueOf(0x78563412L), Util.flipBytes(BigInteger.valueOf(0x12345678L), 4));
		assertEquals(BigInteger.valueOf(0x3412), Util.flipBytes(BigInteger.valueOf(0x1234), 2));
		// A value narrower than the size counts as zero-padded first: 0x12 as four bytes is 00 00
		// 00 12, which reverses to 12 00 00 00.
		assertEquals(BigInteger.valueOf(0x12000000), Util.flipBytes(BigInteger.valueOf(0x12), 4));
	}

	@Test
	public void hexStringsArePaddedToTheValueSizeAndPrefixedOnRequest() {
		BigInteger v = BigInteger.valueOf(0x1AB);
		assertEquals("000001AB", Util.convertToString(v, 4, NumberFormat.UNSIGNED_HEXADECIMAL, true, false));
		assertEquals("0x01AB", Util.convertToString(v, 2, NumberFormat.UNSIGNED_HEXADECIMAL, true, true));
		// With padding off, the leading zeros are dropped even though the size is four bytes.
		assertEquals("1AB", Util.convertToString(v, 4, NumberFormat.UNSIGNED_HEXADECIMAL, false, false));
		assertEquals("FFFFFFFF", Util.convertToString(BigInteger.valueOf(0xFFFFFFFFL), 4, NumberFormat.UNSIGNED_HEXADECIMAL, true, false));
		assertEquals("0020", Util.intToHex(0x20, 4));
		// The second argument of intToHex is a digit count, not a byte count: 4 gives "0020", and
		// 0 adds no padding.
		assertEquals("20", Util.intToHex(0x20, 0));
		assertEquals("00800000", Util.longToHex(0x800000, 8));
	}

	@Test
	public void hexStringsParseWithOrWithoutPrefixAndRejectOtherText() {
		assertEquals(BigInteger.valueOf(0x1000), Util.convertFromString("0x1000", 4, NumberFormat.UNSIGNED_HEXADECIMAL));
		assertEquals(BigInteger.valueOf(0xFFFFFFFFL), Util.convertFromString("ffffffff", 4, NumberFormat.UNSIGNED_HEXADECIMAL));
		// hexToInt takes all 32 bits into an int, so eight F digits wrap to -1 instead of failing.
		assertEquals(-1, Util.hexToInt("FFFFFFFF"));
		assertEquals(0x800000L, Util.hexToLong("800000"));
		// An empty string, a non-hex digit and a bare prefix with no digits must each throw
		// NumberFormatException.
		for (String bad : new String[] { "", "12g4", "0x" }) {
			try {
				Util.convertFromString(bad, 4, NumberFormat.UNSIGNED_HEXADECIMAL);
				fail(bad);
			} catch (NumberFormatException e) {
			}
		}
		try {
			// Nine hex digits do not fit in an int and must be rejected rather than truncated.
			Util.hexToInt("100000000");
			fail();
		} catch (NumberFormatException e) {
		}
	}
}
