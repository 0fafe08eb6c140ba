package monitor.architecture.generic.debugger.expression;

import java.math.BigInteger;

import monitor.Logger;
import monitor.architecture.generic.debugger.DebuggerOutput;

/**
 * An expression parsed by an ExpressionEvaluator (see there for the language). As a watch it
 * also keeps the value (or the error) of its last evaluation.
 */
public class Expression {
	private final ExpressionEvaluator evaluator;
	private final String text;
	private final ExpressionEvaluator.Node root;
	private volatile BigInteger value;
	private volatile String error;

	Expression(ExpressionEvaluator evaluator, String text, ExpressionEvaluator.Node root) {
		this.evaluator = evaluator;
		this.text = text;
		this.root = root;
	}

	public ExpressionEvaluator getEvaluator() {
		return evaluator;
	}

	/**
	 * Returns the expression's text on one line, runs of white space made one space.
	 */
	public String getSingleLineExpressionString() {
		return text.trim().replaceAll("\\s+", " ");
	}

	public boolean isEmpty() {
		return root == null;
	}

	public BigInteger evaluate() throws ExpressionEvaluator.EvaluationException {
		if (root == null) {
			throw new ExpressionEvaluator.EvaluationException("The expression is empty.");
		}
		return root.eval();
	}

	/**
	 * Returns true if the value is not 0, or if the expression is empty. A condition that cannot
	 * be evaluated is logged as an error and holds, so the program stops where it is.
	 */
	public boolean evaluateCondition() {
		if (root == null) {
			return true;
		}
		try {
			return root.eval().signum() != 0;
		} catch (ExpressionEvaluator.EvaluationException e) {
			Logger.log(DebuggerOutput.ERROR, "ERROR: Could not evaluate the condition '" + getSingleLineExpressionString() + "'. (" + e.getMessage() + ")");
			return true;
		}
	}

	/**
	 * Returns the value of the last evaluation as a watch, or null if it failed.
	 */
	public BigInteger getValue() {
		return value;
	}

	/**
	 * Returns why the last evaluation as a watch failed, or null if it did not.
	 */
	public String getError() {
		return error;
	}

	void refresh() {
		try {
			value = evaluate();
			error = null;
		} catch (ExpressionEvaluator.EvaluationException e) {
			value = null;
			error = e.getMessage();
		}
	}
}
