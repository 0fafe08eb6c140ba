package monitor.ui;

import java.awt.Component;
import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds the program's components by id. Each id is registered with a constructor that takes the
 * id followed by the registered extra arguments; the component is built on its first request and
 * the same instance is returned after that.
 */
public class ComponentFactory {

	private static class Registration {
		final Constructor<?> constructor;
		final Object[] extraArgs;

		Registration(Constructor<?> constructor, Object[] extraArgs) {
			this.constructor = constructor;
			this.extraArgs = extraArgs;
		}
	}

	private Map<String, Registration> registrations = new HashMap<String, Registration>();
	private Map<String, Component> components = new HashMap<String, Component>();

	public void registerComponent(String id, Constructor<?> constructor, Object... extraArgs) {
		registrations.put(id, new Registration(constructor, extraArgs));
	}

	/**
	 * Returns the component with the given id, building it on the first request, or null if no
	 * constructor is registered for the id.
	 */
	public synchronized Component getComponent(String id) {
		Component comp = components.get(id);
		if (comp == null) {
			Registration reg = registrations.get(id);
			if (reg == null) {
				return null;
			}
			Object[] args = new Object[reg.extraArgs.length + 1];
			args[0] = id;
			System.arraycopy(reg.extraArgs, 0, args, 1, reg.extraArgs.length);
			try {
				comp = (Component) reg.constructor.newInstance(args);
			} catch (Exception e) {
				throw new RuntimeException("Error creating component '" + id + "'.", e);
			}
			components.put(id, comp);
		}
		return comp;
	}
}
