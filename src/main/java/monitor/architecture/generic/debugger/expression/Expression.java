package monitor.architecture.generic.debugger.expression;

/**
 * A parsed expression.
 */
public class Expression {
	public String getSingleLineExpressionString() {
		return "";
	}

	public boolean evaluateCondition() {
		return false;
	}
}
