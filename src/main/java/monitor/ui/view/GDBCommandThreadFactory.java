/*
 * Starts a daemon thread that sends one typed command to the debugger and reports failures to the
 * view, so the event thread never waits on it.
 */
package monitor.ui.view;

import monitor.architecture.nios2.Nios2;

class GDBCommandThreadFactory
{
    static GDBCommandThread launchGDBCommandThread(String command, Nios2 arch, GDBMessageView messageView){
	
	GDBCommandThread userInputThread = new GDBCommandThread();
	userInputThread.setUserInput(command);
	userInputThread.setArchitecture(arch);
	userInputThread.setGDBMessageView(messageView);
	userInputThread.setDaemon(true);
	userInputThread.start();
	
	
	return userInputThread;
    }
}
