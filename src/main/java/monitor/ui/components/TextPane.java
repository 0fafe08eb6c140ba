package monitor.ui.components;

import java.awt.Component;

import javax.swing.JTextPane;

/**
 * A text pane whose lines wrap at the view's width only when line wrap is on.
 */
@SuppressWarnings("serial")
public class TextPane extends JTextPane {
	private boolean lineWrap;

	public void setLineWrap(boolean lineWrap) {
		this.lineWrap = lineWrap;
		revalidate();
	}

	@Override
	public boolean getScrollableTracksViewportWidth() {
		if (lineWrap) {
			return true;
		}
		Component parent = getParent();
		return parent == null || getUI().getPreferredSize(this).width <= parent.getSize().width;
	}
}
