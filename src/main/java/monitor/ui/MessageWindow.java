package monitor.ui;

import java.awt.Color;

import monitor.Logger;
import monitor.ui.docking.DockableWindow;
import monitor.ui.view.EditableMessageView;
import monitor.ui.view.InfoAndErrorsMessageView;

/**
 * A dockable window that shows the log messages it is registered for.
 */
@SuppressWarnings("serial")
public class MessageWindow extends DockableWindow implements Logger.Output {
	private EditableMessageView msgView;

	public MessageWindow(String id, String title) {
		this(id, title, new InfoAndErrorsMessageView());
	}

	private MessageWindow(String id, String title, EditableMessageView msgView) {
		super(id, title, msgView);
		this.msgView = msgView;
	}

	/**
	 * Implements the Logger.Output interface.
	 */
	public void log(Object msgType, String msg, Color msgCl) {
		this.msgView.addMessage(msg, msgCl);
	}
}
