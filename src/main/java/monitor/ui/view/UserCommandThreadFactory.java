/*
 * Sets command, architecture and view on a UserCommandThread, marks it daemon so it never keeps
 * the JVM alive, then starts and returns it.
 */
package monitor.ui.view;

import monitor.architecture.nios2.Nios2;

class UserCommandThreadFactory
{
    static UserCommandThread launchUserCommandThread(String command, Nios2 arch, InfoAndErrorsMessageView messageView){
	
	UserCommandThread userInputThread = new UserCommandThread();
	userInputThread.setUserInput(command);
	userInputThread.setArchitecture(arch);
	userInputThread.setInfoAndErrorsMessageView(messageView);
	userInputThread.setDaemon(true);
	userInputThread.start();
	
	
	return userInputThread;
    }
}
