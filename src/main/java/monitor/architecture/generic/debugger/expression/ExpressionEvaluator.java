package monitor.architecture.generic.debugger.expression;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.Registers;
import monitor.architecture.generic.debugger.memory.Memory;
import monitor.misc.NumberFormat;

/**
 * Parses and evaluates the debugger's expressions (breakpoint conditions, watches), written in
 * one small C-like integer language:
 * <ul>
 * <li>numbers: decimal (<code>42</code>) or hexadecimal (<code>0x2A</code>);</li>
 * <li>register names, in any letter case (the names the subclass adds, e.g. <code>r2</code>,
 * <code>sp</code>, <code>pc</code>), giving the register's value;</li>
 * <li><code>mem[address]</code>: the memory word at the address;</li>
 * <li>operators, in C's order of precedence, lowest first: <code>||</code>; <code>&amp;&amp;</code>;
 * <code>|</code>; <code>^</code>; <code>&amp;</code>; <code>== !=</code>;
 * <code>&lt; &lt;= &gt; &gt;=</code>; <code>&lt;&lt; &gt;&gt;</code>; <code>+ -</code>;
 * <code>* / %</code>; the unary <code>- ~ !</code>; and parentheses.</li>
 * </ul>
 * Values are integers of any size: registers and memory read as unsigned, <code>/</code> and
 * <code>%</code> truncate toward zero as in C, comparisons and logic give 1 or 0, and a condition
 * holds when its value is not 0. For example <code>r2 == 5 &amp;&amp; mem[sp + 4] &gt; 0x10</code>.
 * <p>
 * Registers are read from the values last given to updateRegisterValues; the memory is read from
 * the target at each evaluation. refreshValues evaluates the watches added with addWatch again.
 */
public class ExpressionEvaluator {

	/** Thrown for text that is not an expression; the message says what is wrong and where. */
	@SuppressWarnings("serial")
	public static class ParseException extends Exception {
		public ParseException(String msg) {
			super(msg);
		}
	}

	/** Thrown when an expression cannot be evaluated (division by zero, unreadable memory). */
	@SuppressWarnings("serial")
	public static class EvaluationException extends Exception {
		public EvaluationException(String msg) {
			super(msg);
		}
	}

	/** A parsed expression node. */
	interface Node {
		BigInteger eval() throws EvaluationException;
	}

	/** Binary operators by precedence level, lowest first. */
	private static final String[][] LEVELS = {
		{"||"}, {"&&"}, {"|"}, {"^"}, {"&"}, {"==", "!="}, {"<", "<=", ">", ">="},
		{"<<", ">>"}, {"+", "-"}, {"*", "/", "%"}
	};

	protected final Debugger debugger;
	private final Map<String, Integer> registerIds = new HashMap<String, Integer>();
	private volatile BigInteger[] registerValues;
	private final List<Expression> watches = new CopyOnWriteArrayList<Expression>();

	// Parser state
	private String text;
	private int pos;

	public ExpressionEvaluator(Debugger debugger) {
		this.debugger = debugger;
	}

	/**
	 * Makes a name stand for a register in expressions.
	 */
	protected void addRegisterName(String name, int regId) {
		registerIds.put(name.toLowerCase(), regId);
	}

	/**
	 * Parses the text; an empty text gives the empty expression, a condition that always holds.
	 */
	public synchronized Expression parse(String text) throws ParseException {
		this.text = text;
		this.pos = 0;
		if (atEnd()) {
			return new Expression(this, text, null);
		}
		final Node root = parseLevel(0);
		if (!atEnd()) {
			throw error("Unexpected '" + text.charAt(pos) + "'");
		}
		return new Expression(this, text, root);
	}

	/**
	 * Takes the registers' current values for the evaluations that follow.
	 */
	public void updateRegisterValues(Registers registers) {
		final BigInteger[] values = new BigInteger[registers.getCount()];
		for (int i = 0; i < values.length; i++) {
			values[i] = registers.getValue(i);
		}
		registerValues = values;
	}

	/**
	 * Evaluates every watch again.
	 */
	public void refreshValues() {
		for (Expression watch : watches) {
			watch.refresh();
		}
	}

	public void addWatch(Expression watch) {
		watches.add(watch);
		watch.refresh();
	}

	public void removeWatch(Expression watch) {
		watches.remove(watch);
	}

	private Node parseLevel(int level) throws ParseException {
		if (level == LEVELS.length) {
			return parseUnary();
		}
		Node left = parseLevel(level + 1);
		String op;
		while ((op = matchOperator(LEVELS[level])) != null) {
			left = binary(op, left, parseLevel(level + 1));
		}
		return left;
	}

	private Node parseUnary() throws ParseException {
		skipSpaces();
		if (pos < text.length() && "-~!".indexOf(text.charAt(pos)) >= 0 && !text.startsWith("!=", pos)) {
			final char op = text.charAt(pos++);
			final Node operand = parseUnary();
			return () -> {
				final BigInteger v = operand.eval();
				return (op == '-') ? v.negate() : (op == '~') ? v.not() : bool(v.signum() == 0);
			};
		}
		return parsePrimary();
	}

	private Node parsePrimary() throws ParseException {
		skipSpaces();
		if (atEnd()) {
			throw error("Expression ends too early");
		}
		final int start = pos;
		final char c = text.charAt(pos);
		if (c == '(') {
			pos++;
			final Node inner = parseLevel(0);
			expect(')');
			return inner;
		}
		if (Character.isDigit(c)) {
			while (pos < text.length() && Character.isLetterOrDigit(text.charAt(pos))) {
				pos++;
			}
			final String number = text.substring(start, pos);
			try {
				final BigInteger value = number.matches("0[xX].+") ? new BigInteger(number.substring(2), 16) : new BigInteger(number);
				return () -> value;
			} catch (NumberFormatException e) {
				pos = start;
				throw error("Invalid number '" + number + "'");
			}
		}
		if (Character.isLetter(c) || c == '_') {
			while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '_')) {
				pos++;
			}
			final String name = text.substring(start, pos).toLowerCase();
			skipSpaces();
			if (name.equals("mem") && pos < text.length() && text.charAt(pos) == '[') {
				pos++;
				final Node address = parseLevel(0);
				expect(']');
				return () -> readMemory(address.eval());
			}
			final Integer regId = registerIds.get(name);
			if (regId == null) {
				pos = start;
				throw error("Unknown register '" + text.substring(start, start + name.length()) + "'");
			}
			return () -> readRegister(regId);
		}
		throw error("Unexpected '" + c + "'");
	}

	private static Node binary(String op, Node left, Node right) {
		switch (op) {
			case "||": return () -> bool(left.eval().signum() != 0 || right.eval().signum() != 0);
			case "&&": return () -> bool(left.eval().signum() != 0 && right.eval().signum() != 0);
			case "|": return () -> left.eval().or(right.eval());
			case "^": return () -> left.eval().xor(right.eval());
			case "&": return () -> left.eval().and(right.eval());
			case "==": return () -> bool(left.eval().equals(right.eval()));
			case "!=": return () -> bool(!left.eval().equals(right.eval()));
			case "<": return () -> bool(left.eval().compareTo(right.eval()) < 0);
			case "<=": return () -> bool(left.eval().compareTo(right.eval()) <= 0);
			case ">": return () -> bool(left.eval().compareTo(right.eval()) > 0);
			case ">=": return () -> bool(left.eval().compareTo(right.eval()) >= 0);
			case "<<": return () -> left.eval().shiftLeft(shiftCount(right.eval()));
			case ">>": return () -> left.eval().shiftRight(shiftCount(right.eval()));
			case "+": return () -> left.eval().add(right.eval());
			case "-": return () -> left.eval().subtract(right.eval());
			case "*": return () -> left.eval().multiply(right.eval());
			case "/": return () -> left.eval().divide(divisor(right.eval()));
			default: return () -> left.eval().remainder(divisor(right.eval()));
		}
	}

	private static BigInteger bool(boolean b) {
		return b ? BigInteger.ONE : BigInteger.ZERO;
	}

	private static int shiftCount(BigInteger count) throws EvaluationException {
		if (count.signum() < 0 || count.compareTo(BigInteger.valueOf(256)) > 0) {
			throw new EvaluationException("Shift count " + count + " is out of range (0 to 256).");
		}
		return count.intValue();
	}

	private static BigInteger divisor(BigInteger value) throws EvaluationException {
		if (value.signum() == 0) {
			throw new EvaluationException("Division by zero.");
		}
		return value;
	}

	private BigInteger readRegister(int regId) throws EvaluationException {
		final BigInteger[] values = registerValues;
		if (values == null) {
			throw new EvaluationException("No register values are known yet.");
		}
		return values[regId];
	}

	private BigInteger readMemory(BigInteger address) throws EvaluationException {
		final String addressStr = debugger.getArchitecture().convertMemoryAddressValueToString(address, NumberFormat.UNSIGNED_HEXADECIMAL, true, true);
		if (address.signum() < 0 || address.compareTo(debugger.getArchitecture().getMaxMemoryAddress()) > 0) {
			throw new EvaluationException("Address " + addressStr + " is outside the address space.");
		}
		final BigInteger value;
		try {
			value = debugger.readMemoryValues(address, 1, debugger.getArchitecture().getMemoryWordSize())[0];
		} catch (DebuggerException e) {
			throw new EvaluationException(e.getMessage());
		}
		if (value.equals(Memory.UNMAPPED_VALUE) || value.equals(Memory.INVALID_VALUE)) {
			throw new EvaluationException("Memory at " + addressStr + " cannot be read.");
		}
		return value;
	}

	private String matchOperator(String[] ops) {
		skipSpaces();
		for (String op : ops) {
			// A one-character operator must not be the start of a longer one ("<" of "<<")
			if (text.startsWith(op, pos) && (op.length() == 2 || !isLongerOperator(op))) {
				pos += op.length();
				return op;
			}
		}
		return null;
	}

	private boolean isLongerOperator(String op) {
		if (pos + 1 >= text.length()) {
			return false;
		}
		final String two = text.substring(pos, pos + 2);
		for (String[] level : LEVELS) {
			for (String other : level) {
				if (other.equals(two)) {
					return true;
				}
			}
		}
		return false;
	}

	private void expect(char c) throws ParseException {
		skipSpaces();
		if (atEnd() || text.charAt(pos) != c) {
			throw error("Expected '" + c + "'");
		}
		pos++;
	}

	private void skipSpaces() {
		while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
			pos++;
		}
	}

	private boolean atEnd() {
		skipSpaces();
		return pos >= text.length();
	}

	private ParseException error(String msg) {
		return new ParseException(msg + " at position " + (pos + 1) + " of '" + text.trim() + "'.");
	}
}
