package monitor.architecture.nios2.debugger.trace;

import java.math.BigInteger;

import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.Registers;
import monitor.architecture.generic.debugger.event.DebugEventListener;
import monitor.architecture.generic.debugger.trace.Trace;
import monitor.architecture.nios2.debugger.NDebugger;

/**
 * The instructions a Nios II program stopped at: after each single step and each continue, the
 * instruction at the program counter is disassembled and added.
 */
public class NTrace extends Trace {
	public NTrace(final NDebugger debugger) {
		debugger.addDebugEventListener(new DebugEventListener() {
			public void onDebugActionStart(Debugger debugger) {
			}

			public void onDebugActionEnd(Debugger debugger) {
			}

			public void onSingleStepStart(Debugger debugger) {
			}

			public void onSingleStepEnd(Debugger debugger) {
				addStop(debugger);
			}

			public void onContinueStart(Debugger debugger) {
			}

			public void onContinueEnd(Debugger debugger, boolean forcedHalt) {
				addStop(debugger);
			}

			public void onSystemReset(Debugger debugger) {
			}
		});
	}

	/**
	 * Adds the instruction at the program counter, or why it could not be read.
	 */
	private void addStop(Debugger debugger) {
		if (!debugger.isInSession()) {
			return;
		}
		Registers registers = debugger.getRegisters();
		BigInteger pc = registers.getValue(registers.getProgramCounter());
		String text;
		try {
			text = debugger.getDisassembler().disassemble(pc).getAssemblyString();
		} catch (Exception e) {
			text = e.getMessage();
		}
		add(new Entry(pc, text));
	}
}
