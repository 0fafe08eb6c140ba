/*
 * Display-only message view whose constructor hides the input field; userInputAction would send a
 * line as a user command.
 */
package monitor.ui.view;

public class InfoAndErrorsMessageView extends EditableMessageView {

    public InfoAndErrorsMessageView(){
	this.makeUserInputTextInvisible();
    }
    
    public void userInputAction(){
	this.addMessage("Info And Errors User Input: "+this.userInputText.getText());
	UserCommandThreadFactory.launchUserCommandThread(this.userInputText.getText(),this.arch,this);
	userInputText.setText("");
	scrollToBottom();

    }
    
}
