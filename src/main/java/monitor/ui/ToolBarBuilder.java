package monitor.ui;

import javax.swing.Action;
import javax.swing.JToolBar;

/**
 * Adds buttons and separators to a tool bar.
 */
public class ToolBarBuilder {
	private JToolBar toolBar;

	public ToolBarBuilder(JToolBar toolBar) {
		this.toolBar = toolBar;
	}

	public void addButton(Action action) {
		toolBar.add(action).setFocusable(false);
	}

	public void addSeparator() {
		toolBar.addSeparator();
	}
}
