/*
 * Registers a component class with ComponentFactory by its constructor and extra arguments. It
 * checks that getComponent builds the component once, passing the id followed by those arguments,
 * returns the same instance on later calls, and returns null for an id never registered.
 */
package monitor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import javax.swing.JLabel;

import org.junit.Test;

/**
 * A component is built once, from its id and extra arguments, and shared after.
 */
public class ComponentFactoryTest {

	/**
	 * Public and static, so reflection can call its public constructor without an enclosing
	 * instance.
	 */
	@SuppressWarnings("serial")
	public static class Titled extends JLabel {
		/**
		 * The id comes first and the extra argument second, so registering "w" with "Title" gives
		 * the text w:Title.
		 */
		public Titled(String id, String title) {
			super(id + ":" + title);
		}
	}

	@Test
	public void aComponentIsBuiltOnceWithItsIdAndExtraArgumentsAndUnknownIdsGiveNull() throws Exception {
		ComponentFactory factory = new ComponentFactory();
		factory.registerComponent("w", Titled.class.getConstructor(String.class, String.class), "Title");
		JLabel first = (JLabel) factory.getComponent("w");
		assertEquals("w:Title", first.getText());
		assertSame(first, factory.getComponent("w"));
		assertNull(factory.getComponent("other"));
	}
}
