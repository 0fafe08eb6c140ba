package monitor.architecture.generic.debugger;

import java.math.BigInteger;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import monitor.Logger;
import monitor.architecture.generic.Architecture;
import monitor.architecture.generic.debugger.breakpoint.Breakpoint;
import monitor.architecture.generic.debugger.breakpoint.Breakpoints;
import monitor.architecture.generic.debugger.event.DebugEventListener;
import monitor.architecture.generic.debugger.event.StatusListener;
import monitor.architecture.generic.debugger.expression.Expression;
import monitor.architecture.generic.debugger.expression.ExpressionEvaluator;
import monitor.architecture.generic.debugger.instruction.Disassembler;
import monitor.architecture.generic.debugger.memory.Memory;
import monitor.architecture.generic.debugger.terminal.Terminal;
import monitor.architecture.generic.debugger.trace.Trace;

/**
 * The debugger of one session on the target. It holds the session flag, the status string (told
 * to the StatusListeners), and the debug action in progress (single step, continue or another
 * action), whose start and end are told to the DebugEventListeners. The subclass connects to the
 * target and creates the debugger objects through the create* factories; initDebuggerObjects
 * builds them when a session starts and again after a system reset.
 */
public abstract class Debugger {

	/** The kinds of debug action; only single step and continue can be stopped. */
	private enum Action { NONE, OTHER, SINGLE_STEP, CONTINUE }

	protected Architecture arch;
	protected Registers registers;
	protected ExpressionEvaluator expressionEvaluator;
	protected Breakpoints breakpoints;
	protected Disassembler disassembler;
	protected Memory memory;
	protected Symbols symbols;
	protected SourceCode sourceCode;
	protected Terminal terminal;
	protected Trace trace;

	private volatile boolean inSession;
	private volatile String status;
	private volatile Action action = Action.NONE;

	/** The program counter when the debugger objects were last initialized; restart goes back there. */
	private BigInteger startPC;

	private final List<StatusListener> statusListeners = new CopyOnWriteArrayList<StatusListener>();
	private final List<DebugEventListener> debugEventListeners = new CopyOnWriteArrayList<DebugEventListener>();

	public Debugger(Architecture arch) {
		this.arch = arch;
	}

	public Architecture getArchitecture() {
		return arch;
	}

	/**
	 * Marks the session started and starts the terminal; the subclass has connected and
	 * initialized the debugger objects before calling this.
	 */
	public boolean startSession() {
		inSession = true;
		if (terminal != null) {
			terminal.start();
		}
		return true;
	}

	/**
	 * Marks the session ended and stops the terminal; the subclass has dropped its connection
	 * before calling this.
	 */
	public boolean endSession() {
		inSession = false;
		if (terminal != null) {
			terminal.stop();
		}
		return true;
	}

	public boolean isInSession() {
		return inSession;
	}

	public abstract boolean resetSystem();

	/**
	 * Returns the text the main window title shows for this debugger, or null for none.
	 */
	public abstract String getTitleString();

	public String getStatus() {
		return status;
	}

	/**
	 * Sets the status string (for example "Paused") and tells the StatusListeners.
	 */
	public void setStatus(String status) {
		this.status = status;
		for (StatusListener listener : statusListeners) {
			listener.onStatusChanged(this, status);
		}
	}

	public boolean areDebugActionsInProgress() {
		return action != Action.NONE;
	}

	/**
	 * Returns true while a single step or a continue is in progress: stopExec can end those.
	 */
	public boolean areDebugActionsStoppable() {
		return action == Action.SINGLE_STEP || action == Action.CONTINUE;
	}

	/**
	 * Ends the debug action in progress (if any) as its own end event would.
	 */
	public void endDebugAction() {
		switch (action) {
			case SINGLE_STEP:
				onSingleStepEnd();
				break;
			case CONTINUE:
				onContinueEnd(true);
				break;
			case OTHER:
				onDebugActionEnd();
				break;
			default:
				break;
		}
	}

	protected void onDebugActionStart() {
		action = Action.OTHER;
		for (DebugEventListener listener : debugEventListeners) {
			listener.onDebugActionStart(this);
		}
	}

	protected void onDebugActionEnd() {
		endAction();
		for (DebugEventListener listener : debugEventListeners) {
			listener.onDebugActionEnd(this);
		}
	}

	protected void onSingleStepStart() {
		action = Action.SINGLE_STEP;
		for (DebugEventListener listener : debugEventListeners) {
			listener.onSingleStepStart(this);
		}
	}

	protected void onSingleStepEnd() {
		endAction();
		for (DebugEventListener listener : debugEventListeners) {
			listener.onSingleStepEnd(this);
		}
	}

	protected void onContinueStart() {
		action = Action.CONTINUE;
		setStatus("Running");
		for (DebugEventListener listener : debugEventListeners) {
			listener.onContinueStart(this);
		}
	}

	protected void onContinueEnd(boolean forcedHalt) {
		endAction();
		if (inSession) {
			setStatus("Paused");
		}
		for (DebugEventListener listener : debugEventListeners) {
			listener.onContinueEnd(this, forcedHalt);
		}
	}

	protected void onSystemReset() {
		for (DebugEventListener listener : debugEventListeners) {
			listener.onSystemReset(this);
		}
	}

	/**
	 * The target has run or changed: cached memory is dropped, and the expression evaluator takes
	 * the new register values and evaluates its watches again.
	 */
	private void endAction() {
		action = Action.NONE;
		if (memory != null) {
			memory.invalidate();
		}
		if (expressionEvaluator != null && registers != null) {
			expressionEvaluator.updateRegisterValues(registers);
			expressionEvaluator.refreshValues();
		}
	}

	public void addStatusListener(StatusListener listener) {
		statusListeners.add(listener);
	}

	public void removeStatusListener(StatusListener listener) {
		statusListeners.remove(listener);
	}

	public void addDebugEventListener(DebugEventListener listener) {
		debugEventListeners.add(listener);
	}

	public void removeDebugEventListener(DebugEventListener listener) {
		debugEventListeners.remove(listener);
	}

	/**
	 * Builds the debugger objects over the connected target: the registers are read, the other
	 * objects are created on the first call, and on a later call (after a system reset) the
	 * enabled breakpoints are inserted on the target again. The program counter read here is the
	 * one restartExec goes back to.
	 *
	 * @return false if the target could not be initialized
	 */
	protected boolean initDebuggerObjects() {
		if (!initRegisters()) {
			return false;
		}
		memory = createMemory();
		disassembler = createDisassembler();
		if (expressionEvaluator == null) {
			expressionEvaluator = createExpressionEvaluator();
		}
		expressionEvaluator.updateRegisterValues(registers);
		if (breakpoints == null) {
			breakpoints = createBreakpoints();
		} else {
			try {
				if (!breakpoints.insertAll()) {
					return false;
				}
			} catch (DebuggerException e) {
				Logger.log(DebuggerOutput.ERROR, "ERROR: Could not insert the breakpoints. (" + e + ")");
				return false;
			}
		}
		if (terminal == null) {
			terminal = createTerminal();
		}
		if (trace == null) {
			trace = createTrace();
		}
		if (!initSymbols() || !initSourceCode()) {
			return false;
		}
		startPC = registers.getValue(registers.getProgramCounter());
		return true;
	}

	protected boolean initSymbols() {
		symbols = createSymbols();
		return true;
	}

	protected boolean initSourceCode() {
		sourceCode = createSourceCode();
		return true;
	}

	/**
	 * Creates the registers and reads their values from the target.
	 */
	protected boolean initRegisters() {
		registers = createRegisters();
		return registers.refreshAllValues();
	}

	public abstract Symbols createSymbols();

	public abstract SourceCode createSourceCode();

	public abstract Registers createRegisters();

	public abstract Memory createMemory();

	public abstract Disassembler createDisassembler();

	public abstract ExpressionEvaluator createExpressionEvaluator();

	public abstract Breakpoints createBreakpoints();

	public abstract Terminal createTerminal();

	public abstract Trace createTrace();

	public Registers getRegisters() {
		return registers;
	}

	public Memory getMemory() {
		return memory;
	}

	public Disassembler getDisassembler() {
		return disassembler;
	}

	public ExpressionEvaluator getExpressionEvaluator() {
		return expressionEvaluator;
	}

	public Breakpoints getBreakpoints() {
		return breakpoints;
	}

	public Terminal getTerminal() {
		return terminal;
	}

	public Trace getTrace() {
		return trace;
	}

	/**
	 * Sends a command to the target as the user typed it and returns the reply.
	 */
	public abstract String sendCommand(String command) throws Exception;

	public abstract void singleStepExec() throws DebuggerException;

	public abstract void refreshMemoryExec() throws DebuggerException;

	public abstract void continueExec() throws DebuggerException;

	public abstract void runUntilExec(Expression haltCondition) throws DebuggerException;

	public abstract void stopExec() throws DebuggerException;

	/**
	 * Puts the program counter back where it was when the session started (or the system was
	 * last reset).
	 */
	public void restartExec() throws DebuggerException {
		onDebugActionStart();
		try {
			registers.setValue(registers.getProgramCounter(), startPC);
		} finally {
			onDebugActionEnd();
		}
	}

	public abstract void writeRegisterValue(int regId, BigInteger regValue) throws DebuggerException;

	public abstract BigInteger readRegisterValue(int regId) throws DebuggerException;

	public abstract void writeMemoryValues(BigInteger startAddress, BigInteger[] values, int valueByteSize) throws DebuggerException;

	/**
	 * Reads numValues values of valueByteSize bytes each; a value that cannot be read is
	 * Memory.UNMAPPED_VALUE or Memory.INVALID_VALUE.
	 */
	public abstract BigInteger[] readMemoryValues(BigInteger startAddress, int numValues, int valueByteSize) throws DebuggerException;

	/**
	 * Inserts (enabled) or removes the breakpoint on the target.
	 *
	 * @return false if the target refused
	 */
	public abstract boolean setBreakpointEnabledState(Breakpoint breakpoint, boolean enabled) throws DebuggerException;

	public abstract int[] getBreakpointTypes();

	public abstract String getBreakpointTypeName(int type);
}
