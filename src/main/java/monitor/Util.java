package monitor;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import monitor.misc.NumberFormat;

/**
 * Number conversions and file helpers.
 */
public class Util {

	/**
	 * Returns the value as upper-case hex digits, zero-padded to at least digits characters
	 * (0 for no padding); a negative value is taken as its 32-bit pattern.
	 */
	public static String intToHex(int value, int digits) {
		return pad(Integer.toHexString(value).toUpperCase(), digits);
	}

	/**
	 * Parses hex digits; values up to FFFFFFFF give their 32-bit pattern.
	 *
	 * @throws NumberFormatException if the string is not a hex number that fits in 32 bits
	 */
	public static int hexToInt(String hex) {
		long value = Long.parseLong(hex, 16);
		if (value < Integer.MIN_VALUE || value > 0xFFFFFFFFL) {
			throw new NumberFormatException("Value out of range: " + hex);
		}
		return (int) value;
	}

	/**
	 * Returns the value as upper-case hex digits, zero-padded to at least digits characters
	 * (0 for no padding); a negative value is taken as its 64-bit pattern.
	 */
	public static String longToHex(long value, int digits) {
		return pad(Long.toHexString(value).toUpperCase(), digits);
	}

	/**
	 * Parses hex digits, for example "8000" gives 32768.
	 *
	 * @throws NumberFormatException if the string is not a hex number
	 */
	public static long hexToLong(String hex) {
		return Long.parseLong(hex, 16);
	}

	/**
	 * Reverses the order of the low byteSize bytes of the value, for example 0x12345678 over
	 * 4 bytes gives 0x78563412.
	 */
	public static BigInteger flipBytes(BigInteger value, int byteSize) {
		BigInteger result = BigInteger.ZERO;
		for (int i = 0; i < byteSize; i++) {
			BigInteger b = value.shiftRight(8 * i).and(BigInteger.valueOf(0xFF));
			result = result.or(b.shiftLeft(8 * (byteSize - 1 - i)));
		}
		return result;
	}

	/**
	 * Formats a value of byteSize bytes.
	 *
	 * @param padded true to zero-pad to the full width of byteSize bytes
	 * @param prefixed true to put "0x" before a hexadecimal value
	 */
	public static String convertToString(BigInteger value, int byteSize, NumberFormat format, boolean padded, boolean prefixed) {
		String str = pad(value.toString(16).toUpperCase(), padded ? byteSize * 2 : 0);
		return prefixed ? "0x" + str : str;
	}

	/**
	 * Parses a value written in the given format; a "0x" prefix is allowed.
	 *
	 * @throws NumberFormatException if the string is not a number in that format
	 */
	public static BigInteger convertFromString(String str, int byteSize, NumberFormat format) {
		String digits = str.trim();
		if (digits.startsWith("0x") || digits.startsWith("0X")) {
			digits = digits.substring(2);
		}
		return new BigInteger(digits, 16);
	}

	/**
	 * Copies a file, replacing the destination if it exists.
	 */
	public static void copyFile(String source, String destination) throws IOException {
		Files.copy(Paths.get(source), Paths.get(destination), StandardCopyOption.REPLACE_EXISTING);
	}

	private static String pad(String digits, int width) {
		StringBuilder sb = new StringBuilder();
		for (int i = digits.length(); i < width; i++) {
			sb.append('0');
		}
		return sb.append(digits).toString();
	}
}
