/*
 * Docks a message view that shows each logged message and scrolls to the newest entry. When the
 * message is an error, it also calls display.
 */
package monitor.ui;

import java.awt.Color;

import javax.swing.JPanel;

import monitor.Logger;
import monitor.architecture.nios2.Nios2;
import monitor.ui.docking.DockableWindow;
import monitor.ui.view.EditableMessageView;
import monitor.ui.view.InfoAndErrorsMessageView;

public class InfoAndErrorsMessageWindow extends DockableWindow implements Logger.Output {
	private EditableMessageView msgView;

	public InfoAndErrorsMessageWindow(String id, String title) {
		this(id, title, new InfoAndErrorsMessageView());
	}

	public InfoAndErrorsMessageWindow(String id, String title, JPanel pnlContent) {
		super(id, title, pnlContent);
		// The panel must be an EditableMessageView, or this cast throws ClassCastException.
		this.msgView = (EditableMessageView)pnlContent;
		this.msgView.setArch(this.arch);
	}

	/**
	 * Implements the Logger.Output interface.
	 */

	public void log(Object msgType, String msg, Color msgCl) {
		this.msgView.addMessage(msg, msgCl);
		// Message types are compared by reference, so only the Logger.MSG_ERROR object itself
		// counts as an error.
		if (msgType == Logger.MSG_ERROR) {
			this.display();
			this.scrollToBottom();
		}
		this.scrollToBottom();
	}
	private Nios2 arch;
	public void setArch(Nios2 arch) {
		this.arch = arch;
	}

	public EditableMessageView getEditableMessageView() {
		return this.msgView;
	}

	public String getTabText() {
		return this.getTitle();
	}

	public void scrollToBottom() {
		this.msgView.scrollToBottom();
	}
	
}
