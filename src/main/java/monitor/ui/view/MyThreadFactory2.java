package monitor.ui.view;

import monitor.architecture.nios2.Nios2;

class MyThreadFactory2
{
    /**
     * Same as the GDB variant, but the thread reports its errors to the info-and-errors view.
     */
    static MyThread2 launchMyThread(String command, Nios2 arch, InfoAndErrorsMessageView messageView){
	
	MyThread2 userInputThread = new MyThread2();
	userInputThread.setUserInput(command);
	userInputThread.setArchitecture(arch);
	userInputThread.setInfoAndErrorsMessageView(messageView);
	userInputThread.setDaemon(true);
	userInputThread.start();
	
	
	return userInputThread;
    }
}
