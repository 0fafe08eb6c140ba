package monitor.architecture.generic.debugger.event;

import monitor.architecture.generic.debugger.Debugger;

/**
 * Told when the debugger's status string changes.
 */
public interface StatusListener {
	void onStatusChanged(Debugger debugger, String status);
}
