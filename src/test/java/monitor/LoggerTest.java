/*
 * Checks how Logger routes messages: each registered output gets the messages of its type,
 * registering the same output again replaces its colour, a colour given to log overrides the
 * registered one, and unregistering stops delivery. The second test captures System.out to see
 * that info reaches the MSG_INFO output while error, whose type it leaves unrouted, prints to the
 * console.
 */
package monitor;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * Message routing by type.
 */
public class LoggerTest {

	private static class Recorder implements Logger.Output {
		String text = "";

		public void log(Object msgType, String msg, Color msgCl) {
			// Records each message with its colour, so one string checks both order and colour.
			text += msg + "/" + (msgCl == Color.RED ? "red" : msgCl == Color.BLUE ? "blue" : "other") + " ";
		}
	}

	@Test
	public void messagesGoToTheOutputsOfTheirTypeInTheRegisteredOrGivenColour() {
		Object type = new Object();
		Recorder a = new Recorder();
		Recorder b = new Recorder();
		Logger.registerMessageType(type, a, Color.RED);
		// The expected "one/blue" shows that the later colour wins and that a still gets each
		// message once.
		Logger.registerMessageType(type, a, Color.BLUE);
		Logger.registerMessageType(type, b, Color.RED);
		Logger.log(type, "one");
		Logger.log(type, "two", Color.RED);
		Logger.unregisterMessageType(type, b);
		Logger.log(type, "three");
		assertEquals("one/blue two/red three/blue ", a.text);
		assertEquals("one/red two/red ", b.text);
	}

	@Test
	public void infoAndErrorUseTheirTypesAndUnroutedMessagesGoToTheConsole() {
		Recorder info = new Recorder();
		Logger.registerMessageType(Logger.MSG_INFO, info, Color.BLUE);
		PrintStream console = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			Logger.info("i");
			Logger.info("j", Color.RED);
			Logger.error("e");
		} finally {
			// Puts the console back even when a log call throws.
			System.setOut(console);
		}
		assertEquals("i/blue j/red ", info.text);
		assertEquals("e", out.toString().trim());
	}
}
