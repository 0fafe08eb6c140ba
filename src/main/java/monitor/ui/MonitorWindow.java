/*
 * Builds the main frame in three steps: initComponents installs the menu bar and the close policy,
 * initLayout stacks a toolbar above a docking port at a default 800x600 size, and centerOnScreen
 * places the packed frame. Getters hand out the docking port, the menu bar and the toolbar.
 */
package monitor.ui;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JToolBar;

import org.flexdock.docking.DockingPort;
import org.flexdock.docking.defaults.DefaultDockingPort;
import org.jdesktop.layout.GroupLayout;

public class MonitorWindow extends javax.swing.JFrame implements MainWindow {
	private DockingPort dockingPort;
	private JToolBar toolBar;
	private String status;

	private JMenuBar menuBar;

	public MonitorWindow(String id) {
		setIconImage(new ImageIcon(MonitorWindow.class
						.getResource("/monitor/chip.gif")).getImage());
		// Layout comes before centering, because centering uses the size that pack gives the
		// frame.
		this.initComponents();
		this.initLayout();
		this.centerOnScreen();
	}

	public DockingPort getDockingPort() {
		return dockingPort;
	}

	public JMenuBar getMainMenuBar() {
		return this.menuBar;
	}

	public JToolBar getMainToolBar() {
		return this.toolBar;
	}

	public JFrame getFrame() {
		return this;
	}

	public void setTitleText(String title) {
		this.setTitle(title);
	}

	@Override
	public void dispose() {
		super.dispose();
		// Ends no JVM: the exit handler does, so a failed start can still return false to its caller.
	}

	private void centerOnScreen() {
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

		Rectangle thisRect = this.getBounds();

		// For example, an 800-pixel-wide frame on a 1920-pixel screen gets x = (1920 - 800) / 2 =
		// 560.
		thisRect.x = (screenSize.width - thisRect.width) / 2;
		thisRect.y = (screenSize.height - thisRect.height) / 2;
		this.setBounds(thisRect);
	}

	private void initLayout() {
		DefaultDockingPort defDockingPort = new DefaultDockingPort();
		this.dockingPort = defDockingPort;

		toolBar = new JToolBar();

		toolBar.setRollover(true);
		toolBar.setFloatable(false);

		GroupLayout layout = new GroupLayout(getContentPane());
		this.getContentPane().setLayout(layout);
		// The empty gap with preferred size 800 sets the preferred width; the matching gap in the
		// vertical group sets 600.
		layout.setHorizontalGroup(layout.createParallelGroup().add(this.toolBar)
				.add(defDockingPort).add(0, 800, Short.MAX_VALUE));
		// The toolbar is held at its preferred height, in sequence above the docking port.
		layout.setVerticalGroup(layout.createParallelGroup().add(
				layout.createSequentialGroup().add(this.toolBar,
						GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE,
						GroupLayout.PREFERRED_SIZE).add(defDockingPort)).add(
				0, 600, Short.MAX_VALUE));

		this.pack();
	}

	private void initComponents() {
		menuBar = new JMenuBar();

		// initLayout later replaces this null layout with a GroupLayout.
		this.getContentPane().setLayout(null);

		// With this policy, the close button neither hides nor disposes the frame by itself.
		this.setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
		this.setTitle("Altera Monitor Program");
		this.setJMenuBar(menuBar);
		this.pack();
	}
}
