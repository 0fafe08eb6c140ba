package monitor.ui.view;

import monitor.architecture.nios2.Nios2;

class GDBCommandThread
    extends Thread
{

    private String command;
    private Nios2 arch;
    private GDBMessageView messageView;
        
    public void setUserInput(String userInput){
	this.command = userInput;
    }

    public void setArchitecture(Nios2 arch){
	this.arch = arch;
    }

    public void setGDBMessageView(GDBMessageView messageView){
	this.messageView = messageView;
    }
    
    /**
     * If sending fails, execution is stopped and the thread waits 100 ms. A message reports the
     * first error either way; it also names a missing session when that recovery throws.
     */
    public void run(){
	// send the user's command to the debugger
	try{
	    this.arch.getDebugger().sendCommand( this.command );
	}
	catch(Exception e1){
		    //this is bad, unexpected problem with the debugger
		    try{
			this.arch.getDebugger().stopExec();
			Thread.sleep(100); //let's wait 100 ms
			this.messageView.addMessage("Problem sending command to debugger: "+e1);
		    }
		    catch( Exception e ){
			this.messageView.addMessage("Problem sending command to debugger. You may not have an active session: "+e1);
		    }
	}
    }
}
