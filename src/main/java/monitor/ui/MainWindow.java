package monitor.ui;

import java.awt.Cursor;

import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JToolBar;

import org.flexdock.docking.DockingPort;

/**
 * The main application window: its docking port, menu bar, tool bar and title.
 */
public interface MainWindow {
	DockingPort getDockingPort();

	JMenuBar getMainMenuBar();

	JToolBar getMainToolBar();

	JFrame getFrame();

	void setTitleText(String title);

	Cursor getCursor();

	void setCursor(Cursor cursor);
}
