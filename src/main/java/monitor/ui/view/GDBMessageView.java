/*
 * Debugger command view: each entered line is echoed in blue after an arrow, then sent on a
 * background thread.
 */
package monitor.ui.view;

import java.awt.Color;

public class GDBMessageView extends EditableMessageView
{
	
	public void userInputAction(){
	    this.addMessage("->"+this.userInputText.getText(),Color.BLUE);
	    
	    GDBCommandThreadFactory.launchGDBCommandThread(this.userInputText.getText(),this.arch,this);
		
		userInputText.setText("");
		scrollToBottom();
    }
}
