/*
 * Wraps a message view in a dockable window and adds to it every message sent through the
 * Logger.Output interface, whatever its type.
 */
package monitor.ui;

import java.awt.Color;

import javax.swing.JPanel;

import monitor.Logger;
import monitor.architecture.nios2.Nios2;
import monitor.ui.docking.DockableWindow;
import monitor.ui.view.EditableMessageView;
import monitor.ui.view.GDBMessageView;

public class GDBMessageWindow extends DockableWindow implements Logger.Output {
	private EditableMessageView msgView;

	public GDBMessageWindow(String id, String title) {
		this(id, title, new GDBMessageView());
	}

	public GDBMessageWindow(String id, String title, JPanel pnlContent) {
		super(id, title, pnlContent);
		// The content panel must be an EditableMessageView; any other panel makes this cast throw
		// ClassCastException.
		this.msgView = (EditableMessageView)pnlContent;
		this.msgView.setArch(this.arch);
	}

	/**
	 * Implements the Logger.Output interface.
	 */
	public void log(Object msgType, String msg, Color msgCl) {
		// The view is neither displayed nor scrolled here; scrollToBottom does that only when
		// called.
		this.msgView.addMessage(msg, msgCl);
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
