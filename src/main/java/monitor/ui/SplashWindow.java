/*
 * Builds a borderless window with the given text beside a chip image, framed by a grey line and
 * padding, and centred on the screen.
 */
package monitor.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JWindow;

/**
 * The window shown while the program starts.
 */
@SuppressWarnings("serial")
public class SplashWindow extends JWindow {

	public SplashWindow(String id, String text) {
		JLabel label = new JLabel(text, new ImageIcon(SplashWindow.class.getResource("/monitor/chip.gif")), JLabel.CENTER);
		label.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.GRAY),
				BorderFactory.createEmptyBorder(30, 40, 30, 40)));
		getContentPane().add(label);
		pack();

		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		// pack() must run first so the width and height are final; a 1920-wide screen and a
		// 400-wide window give x = 760.
		setLocation((screenSize.width - getWidth()) / 2, (screenSize.height - getHeight()) / 2);
	}
}
