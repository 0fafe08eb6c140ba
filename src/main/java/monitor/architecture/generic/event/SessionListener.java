package monitor.architecture.generic.event;

import monitor.architecture.generic.Architecture;

/**
 * Told about the stages of an architecture's debugging sessions.
 */
public interface SessionListener {
	void onSessionPreStart(Architecture arch);

	void onSessionStart(Architecture arch);

	void onSessionPreEnd(Architecture arch);

	void onSessionEnd(Architecture arch);

	void onSessionClear(Architecture arch);
}
