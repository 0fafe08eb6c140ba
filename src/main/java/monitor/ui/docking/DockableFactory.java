package monitor.ui.docking;

import java.awt.Component;

import org.flexdock.docking.Dockable;
import org.flexdock.view.View;

/**
 * Finds the program's dockable windows by their persistent id for the docking framework.
 */
public class DockableFactory implements org.flexdock.docking.DockableFactory {

	public Component getDockableComponent(String dockableId) {
		return View.getInstance(dockableId);
	}

	public Dockable getDockable(String dockableId) {
		return View.getInstance(dockableId);
	}
}
