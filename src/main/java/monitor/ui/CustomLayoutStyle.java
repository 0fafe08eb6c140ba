/*
 * Supplies fixed pixel gaps to GroupLayouts that consult the shared LayoutStyle, once register()
 * installs it. It gives 12 at a container's edge, 12 between unrelated components and 10 for an
 * indent.
 */
package monitor.ui;

import java.awt.Container;

import javax.swing.JComponent;

import org.jdesktop.layout.LayoutStyle;

/**
 * The gaps the dialogs' GroupLayouts use under the program's look and feel.
 */
public class CustomLayoutStyle extends LayoutStyle {

	public static void register() {
		LayoutStyle.setSharedInstance(new CustomLayoutStyle());
	}

	@Override
	public int getPreferredGap(JComponent component1, JComponent component2, int type, int position, Container parent) {
		if (type == INDENT) {
			return 10;
		}
		// Related components, and any other gap type, get 6.
		return (type == UNRELATED) ? 12 : 6;
	}

	@Override
	public int getContainerGap(JComponent component, int position, Container parent) {
		return 12;
	}
}
