/*
 * Thread that wraps its single command in a one-element array and passes it to the architecture's
 * sendUserCommand, reporting any exception in blue on the info-and-errors view. All three setters
 * must be called before start.
 */
package monitor.ui.view;

import java.awt.Color;

import monitor.architecture.nios2.Nios2;

class UserCommandThread
    extends Thread
{

    private String command;
    private Nios2 arch;
    private InfoAndErrorsMessageView messageView;
        
    public void setUserInput(String userInput){
	this.command = userInput;
    }

    public void setArchitecture(Nios2 arch){
	this.arch = arch;
    }

    public void setInfoAndErrorsMessageView(InfoAndErrorsMessageView messageView){
	this.messageView = messageView;
    }
    
    public void run(){
	
	try{
	    String commands[] = new String[1];
	    commands[0] = this.command;
	    this.arch.sendUserCommand( commands );
	  }
	catch(Exception e){
	    this.messageView.addMessage("Problem sending executing command"+e,Color.BLUE);
	}
    }
}
