package monitor.architecture.generic.debugger;

import java.math.BigInteger;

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
 * A debugger of one session on the target.
 */
public abstract class Debugger {
	protected Architecture arch;
	protected Registers registers;
	protected ExpressionEvaluator expressionEvaluator;
	protected Breakpoints breakpoints;
	protected Disassembler disassembler;
	protected Memory memory;

	public Debugger(Architecture arch) {
		this.arch = arch;
	}

	public Architecture getArchitecture() {
		return arch;
	}

	public boolean startSession() {
		return true;
	}

	public boolean endSession() {
		return true;
	}

	public boolean isInSession() {
		return false;
	}

	public abstract boolean resetSystem();

	public abstract String getTitleString();

	public String getStatus() {
		return null;
	}

	public void setStatus(String status) {
	}

	public boolean areDebugActionsInProgress() {
		return false;
	}

	public boolean areDebugActionsStoppable() {
		return false;
	}

	public void endDebugAction() {
	}

	protected void onDebugActionStart() {
	}

	protected void onDebugActionEnd() {
	}

	protected void onSingleStepStart() {
	}

	protected void onSingleStepEnd() {
	}

	protected void onContinueStart() {
	}

	protected void onContinueEnd(boolean forcedHalt) {
	}

	protected void onSystemReset() {
	}

	public void addStatusListener(StatusListener listener) {
	}

	public void removeStatusListener(StatusListener listener) {
	}

	public void addDebugEventListener(DebugEventListener listener) {
	}

	public void removeDebugEventListener(DebugEventListener listener) {
	}

	protected boolean initDebuggerObjects() {
		return true;
	}

	protected boolean initSymbols() {
		return true;
	}

	protected boolean initSourceCode() {
		return true;
	}

	protected boolean initRegisters() {
		return true;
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

	public Memory getMemory() {
		return memory;
	}

	public Disassembler getDisassembler() {
		return disassembler;
	}

	public abstract String sendCommand(String command) throws Exception;

	public abstract void singleStepExec() throws DebuggerException;

	public abstract void refreshMemoryExec() throws DebuggerException;

	public abstract void continueExec() throws DebuggerException;

	public abstract void runUntilExec(Expression haltCondition) throws DebuggerException;

	public abstract void stopExec() throws DebuggerException;

	public void restartExec() throws DebuggerException {
	}

	public abstract void writeRegisterValue(int regId, BigInteger regValue) throws DebuggerException;

	public abstract BigInteger readRegisterValue(int regId) throws DebuggerException;

	public abstract void writeMemoryValues(BigInteger startAddress, BigInteger[] values, int valueByteSize) throws DebuggerException;

	public abstract BigInteger[] readMemoryValues(BigInteger startAddress, int numValues, int valueByteSize) throws DebuggerException;

	public abstract boolean setBreakpointEnabledState(Breakpoint breakpoint, boolean enabled) throws DebuggerException;

	public abstract int[] getBreakpointTypes();

	public abstract String getBreakpointTypeName(int type);
}
