/*
 * Callbacks through which a Debugger reports the start and end of its actions, single steps and
 * continues, and any system reset; each call passes that debugger.
 */
package monitor.architecture.generic.debugger.event;

import monitor.architecture.generic.debugger.Debugger;

/**
 * Told when the debugger's actions start and end.
 */
public interface DebugEventListener {
	void onDebugActionStart(Debugger debugger);

	void onDebugActionEnd(Debugger debugger);

	void onSingleStepStart(Debugger debugger);

	void onSingleStepEnd(Debugger debugger);

	void onContinueStart(Debugger debugger);

	void onContinueEnd(Debugger debugger, boolean forcedHalt);

	void onSystemReset(Debugger debugger);
}
