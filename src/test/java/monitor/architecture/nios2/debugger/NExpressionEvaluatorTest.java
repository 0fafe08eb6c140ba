/*
 * Checks the Nios II expression evaluator that breakpoint conditions and watches use. One test
 * parses and evaluates a long conjunction over register values. The other feeds malformed text and
 * matches each ParseException message exactly.
 */
package monitor.architecture.nios2.debugger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigInteger;

import org.junit.Test;

import monitor.architecture.generic.debugger.expression.Expression;
import monitor.architecture.generic.debugger.expression.ExpressionEvaluator;

/**
 * The expression language of breakpoint conditions and watches.
 */
public class NExpressionEvaluatorTest {
	private final NExpressionEvaluator eval = new NExpressionEvaluator(null);

	@Test
	public void precedenceRegistersAndCSemantics() throws Exception {
		final NRegisters regs = new NRegisters(null);
		// Register slots are indexed by number: slot 2 is R2, and slot 27 is the register the
		// expression also names as r27, SP and sp.
		final BigInteger[] values = new BigInteger[49];
		values[2] = BigInteger.valueOf(5);
		values[27] = new BigInteger("FFFFFFF0", 16);
		regs.updateAllValues(values);
		eval.updateRegisterValues(regs);
		// Every clause must be 1 for the whole expression to be 1. (R2 | 0x10) is 5 | 16 = 0x15.
		// -7 / 2 and -7 % 2 truncate toward zero as in C. 1 << 4 >> 2 groups left to right, giving
		// 16 >> 2 = 4. The three comparisons sum to 1 + 1 + 0 = 2. sp > 0x7FFFFFFF holds because
		// 0xFFFFFFF0 is compared as a positive value.
		final Expression e = eval.parse(" 1 + 2 * 3 == 7 && (R2 | 0x10) == 0x15 && r27 == SP && sp > 0x7FFFFFFF\n"
				+ " && -7 / 2 == -3 && -7 % 2 == -1 && 1 << 4 >> 2 == 4 && !0 && ~0 == -1 && (1 < 2) + (2 <= 2) + (3 >= 4) == 2"
				+ " && (6 ^ 3) == 5 && (6 & 3) == 2 && (0 || 2) == 1 && 1 != 2");
		assertEquals(BigInteger.ONE, e.evaluate());
		// In the single-line form, the newline and the spaces around it collapse to one space.
		assertTrue(e.getSingleLineExpressionString().startsWith("1 + 2 * 3 == 7 && (R2 | 0x10) == 0x15 && r27 == SP && sp > 0x7FFFFFFF && -7"));
		// An empty condition counts as true.
		assertTrue(eval.parse("").evaluateCondition());
		// A condition that cannot be evaluated holds, so the program stops there
		assertTrue(eval.parse("r2 / (r2 - 5) == 0").evaluateCondition());
	}

	@Test
	public void parseErrorsSayWhatAndWhere() {
		// Positions are 1-based character offsets, and one past the end marks running out of
		// input, as 5 does for the four-character 'r2 +'.
		final String[][] cases = {
			{"r2 +", "Expression ends too early at position 5"},
			{"foo == 1", "Unknown register 'foo' at position 1"},
			{"(1 + 2", "Expected ')' at position 7"},
			{"mem[4", "Expected ']' at position 6"},
			{"0x == 1", "Invalid number '0x' at position 1"},
			{"r2 = 1", "Unexpected '=' at position 4"},
		};
		for (String[] c : cases) {
			try {
				eval.parse(c[0]);
				fail("parsed: " + c[0]);
			} catch (ExpressionEvaluator.ParseException e) {
				// The message is the reason, then the expression in quotes, then a full stop.
				assertEquals(c[1] + " of '" + c[0] + "'.", e.getMessage());
			}
		}
	}
}
