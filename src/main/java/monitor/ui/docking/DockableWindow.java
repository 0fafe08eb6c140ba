package monitor.ui.docking;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.flexdock.docking.Dockable;
import org.flexdock.docking.DockingManager;
import org.flexdock.view.View;

/**
 * A titled panel that can be docked in the main window. Its check item in the Windows menu shows
 * and hides it.
 */
@SuppressWarnings("serial")
public class DockableWindow extends View {
	private JCheckBoxMenuItem menuItem;

	public DockableWindow(String id, String title, JPanel pnlContent) {
		super(id, title, title);
		setContentPane(pnlContent);
	}

	/**
	 * Gives the window its Windows-menu check item.
	 */
	public void initDocking(JCheckBoxMenuItem wndMenuItem) {
		this.menuItem = wndMenuItem;
		menuItem.setSelected(true);
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (menuItem.isSelected()) {
					display();
				} else {
					DockingManager.close(DockableWindow.this);
				}
			}
		});
	}

	public JMenuItem getMenuItem() {
		return menuItem;
	}

	/**
	 * Shows the window if it is hidden and brings it to the front of its tab group.
	 */
	public void display() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (!DockingManager.isDocked((Dockable) DockableWindow.this)) {
					DockingManager.display(DockableWindow.this);
				}
				if (menuItem != null) {
					menuItem.setSelected(true);
				}
				Container parent = getParent();
				if (parent instanceof JTabbedPane) {
					((JTabbedPane) parent).setSelectedComponent(DockableWindow.this);
				}
			}
		});
	}
}
