/*
 * Checks the Memory and Registers windows through their actions: Goto address, in-cell edits,
 * Fill, Load file and refresh. The target is checked by sending GDB packets straight to the
 * fixture's debugger. Setup loads the program and waits until Fill is enabled and the memory table
 * has rows. Dialogs are answered from the test thread by finding the showing JOptionPane, filling
 * its text fields in order and pressing OK, so any action that opens one is started with
 * invokeLater or fireLater. The tests also cover the element-size columns, little-endian byte
 * order, the skipping of I/O devices and the red marking of values that changed.
 */
package monitor.ui.view.memory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.Before;
import org.junit.Test;

import monitor.SessionFixture;
import monitor.architecture.generic.debugger.memory.Memory;
import monitor.architecture.generic.ui.UserInterface;
import monitor.architecture.nios2.ui.NUserInterface;
import monitor.ui.MemoryWindow;

/**
 * The Memory and Registers windows' jobs through their actions against the stand-in GDB server,
 * then the element-size and device-skipping rules.
 */
public class MemoryAndRegisterWindowsTest {
	private SessionFixture fx;
	private MemoryView view;

	@Before
	public void setUp() throws Exception {
		fx = SessionFixture.get();
		fx.reset();
		view = ((MemoryWindow) fx.uiManager.getComponentFactory().getComponent(NUserInterface.COMP_MEMORY_NAME)).getMemoryView();
		fx.fire(UserInterface.EVENT_PROG_LOAD);
		SessionFixture.waitFor("the session", () -> fx.uiManager.getEventAction(MemoryView.EVENT_FILL).isEnabled() && onEdt(() -> view.table.getRowCount() > 0));
	}

	private static <T> T onEdt(Callable<T> call) throws Exception {
		// A FutureTask carries the callable's result out of the event thread; an exception it
		// throws is rethrown by get wrapped in an ExecutionException.
		final FutureTask<T> task = new FutureTask<T>(call);
		EventQueue.invokeAndWait(task);
		return task.get();
	}

	private static String cell(JTable table, int row, int col) throws Exception {
		return onEdt(() -> String.valueOf(table.getValueAt(row, col)));
	}

	private static boolean marked(JTable table, int row, int col) throws Exception {
		// A cell counts as marked when its rendered component has a red foreground, which is how
		// changed values are shown.
		return onEdt(() -> table.prepareRenderer(table.getCellRenderer(row, col), row, col).getForeground().equals(Color.RED));
	}

	private void gotoAddress(String text) throws Exception {
		// invokeLater, because a bad address opens a modal error dialog that would block
		// invokeAndWait until answered.
		EventQueue.invokeLater(() -> {
			view.getGotoAddressPanel().txtAddress.setText(text);
			view.getGotoAddressPanel().btnGo.doClick();
		});
	}

	private String target(String packet) throws Exception {
		return fx.arch.getDebugger().sendCommand(packet);
	}

	/** Waits for an option pane to show, answers it with OK and returns its message. */
	private static Object answer(String... fieldTexts) throws Exception {
		final JOptionPane[] pane = new JOptionPane[1];
		SessionFixture.waitFor("a dialog", () -> {
			for (Window w : Window.getWindows()) {
				// Any showing dialog whose first content component is an option pane matches; if
				// several show, the last one found is answered.
				if (w.isShowing() && w instanceof JDialog && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane) {
					pane[0] = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
				}
			}
			return pane[0] != null;
		});
		final Object message = pane[0].getMessage();
		EventQueue.invokeAndWait(() -> {
			final List<JTextField> fields = new ArrayList<JTextField>();
			// A plain-text message has no fields, so an empty Container stands in and fieldTexts
			// must then be empty, or fields.get throws.
			collect(message instanceof Container ? (Container) message : new Container(), JTextField.class, fields);
			for (int i = 0; i < fieldTexts.length; i++) {
				fields.get(i).setText(fieldTexts[i]);
			}
			pane[0].setValue(JOptionPane.OK_OPTION);
		});
		return message;
	}

	/** Collects the components of the type inside the container, in their order. */
	private static <T> void collect(Container c, Class<T> type, List<T> found) {
		// Depth-first in component order; a matching component is not searched further, so nested
		// matches inside it are skipped.
		for (Component child : c.getComponents()) {
			if (type.isInstance(child)) {
				found.add(type.cast(child));
			} else if (child instanceof Container) {
				collect((Container) child, type, found);
			}
		}
	}

	@Test
	public void gotoShowsTheProgramWordsAsWordsBytesAndHalfWordsAndRefusesBadAddresses() throws Exception {
		fx.fire(MemoryView.EVENT_GOTO_ADDRESS);
		assertTrue(view.getGotoAddressPanel().isVisible());
		gotoAddress("14");
		// A goto shows the 16-byte row that holds the address, so 0x14 shows row 0x10, with 0x14
		// in column 2.
		SessionFixture.waitFor("the row of 0x14", () -> cell(view.table, 0, 0).equals("00000010"));
		assertEquals("003FFF06 F800283A 00000000 00000000", cell(view.table, 0, 1) + " " + cell(view.table, 0, 2) + " " + cell(view.table, 0, 3) + " " + cell(view.table, 0, 4));
		assertEquals(2, (int) onEdt(() -> view.table.getSelectedColumn()));
		gotoAddress("");
		// Each refused address opens an error dialog, and the view stays on row 0x10.
		assertEquals("The entry '' is not a valid hexadecimal address string.", answer());
		gotoAddress("100000000");
		assertEquals("The address '100000000' is outside the valid address space range.", answer());
		assertEquals("00000010", cell(view.table, 0, 0));

		// Little-endian: the word's low byte comes first
		EventQueue.invokeAndWait(() -> view.cmbElementSize.setSelectedItem("byte"));
		// In byte mode the table has 1 address column plus 16 byte columns.
		assertEquals(17, view.table.getColumnCount());
		// The word 003FFF06 at 0x10 is shown as bytes 06 FF 3F 00, followed by the first byte of
		// the next word, 3A.
		assertEquals("06 FF 3F 00 3A", cell(view.table, 0, 1) + " " + cell(view.table, 0, 2) + " " + cell(view.table, 0, 3) + " " + cell(view.table, 0, 4) + " " + cell(view.table, 0, 5));
		EventQueue.invokeAndWait(() -> view.cmbElementSize.setSelectedItem("half-word"));
		// Half-word columns are named by their byte offset within the row, so column 2 is at +2.
		assertEquals("+2", view.table.getColumnName(2));
		assertEquals("FF06 003F 283A", cell(view.table, 0, 1) + " " + cell(view.table, 0, 2) + " " + cell(view.table, 0, 3));
		// Restores the word size, since the view is shared by the later tests.
		EventQueue.invokeAndWait(() -> view.cmbElementSize.setSelectedItem("word"));
	}

	@Test
	public void anEditedWordIsWrittenToTheTargetAndOneTooWideIsRefused() throws Exception {
		EventQueue.invokeAndWait(() -> view.displayAddress(BigInteger.valueOf(0x20)));
		// Row 0 starts at 0x20, so column 2 is word 0x24.
		EventQueue.invokeAndWait(() -> view.table.setValueAt("A5A5F00D", 0, 2));
		// The m reply lists memory bytes in address order, so the word A5A5F00D is stored low byte
		// first as 0d f0 a5 a5.
		assertEquals("0df0a5a5", target("m24,4"));
		assertEquals("A5A5F00D", cell(view.table, 0, 2));
		// invokeLater, since the refused value opens a modal error dialog.
		EventQueue.invokeLater(() -> view.table.setValueAt("123456789", 0, 2));
		assertEquals("The value '123456789' does not fit in a word.", answer());
		// The refused value leaves the target word unchanged.
		assertEquals("0df0a5a5", target("m24,4"));
		// Addresses from 0x80000000 up are read as well
		assertEquals("OK", target("M80000004,4:78563412"));
		EventQueue.invokeAndWait(() -> view.displayAddress(BigInteger.valueOf(0x80000000L)));
		assertEquals("12345678", cell(view.table, 0, 2));
	}

	@Test
	public void fillAndLoadFileChangeTheTargetAndTheWindow() throws Exception {
		EventQueue.invokeAndWait(() -> view.displayAddress(BigInteger.valueOf(0x100)));
		fx.fireLater(MemoryView.EVENT_FILL);
		// The fields are start, end and value; words 0x104 through 0x10C inclusive are filled,
		// three words.
		answer("104", "10c", "11223344");
		SessionFixture.waitFor("the filled words", () -> cell(view.table, 0, 4).equals("11223344"));
		assertEquals("00000000 11223344 11223344", cell(view.table, 0, 1) + " " + cell(view.table, 0, 2) + " " + cell(view.table, 0, 3));
		// The 0x14 = 20 bytes from 0x100 are one zero word, three filled words stored low byte
		// first, then another zero word.
		assertEquals("0000000044332211443322114433221100000000", target("m100,14"));

		final File file = new File(fx.dir, "data.bin");
		Files.write(file.toPath(), "Hello, Nios".getBytes("US-ASCII"));
		fx.fireLater(MemoryView.EVENT_LOAD_FILE);
		// Loading at 0x112 puts the 11 ASCII bytes after the two zero bytes at 0x110, so word
		// 0x110 reads bytes 00 00 48 65, shown as 65480000.
		answer(file.getPath(), "112");
		SessionFixture.waitFor("the loaded bytes", () -> cell(view.table, 1, 1).equals("65480000"));
		// The 0xE = 14 bytes from 0x110 are two zeros, the eleven file bytes, then the untouched
		// zero at 0x11D.
		assertEquals("000048656c6c6f2c204e696f7300", target("m110,e"));
	}

	@Test
	public void ioDevicesAreReadOnlyOnRefreshWhichMarksWhatChanged() throws Exception {
		// As loading a configuration does
		fx.arch.extractMemoryDevices("cpu", fx.arch.getSystemConfig().getSystemPTF());
		EventQueue.invokeAndWait(() -> view.displayAddress(BigInteger.valueOf(0x101000)));
		// The leds PIO at 0x101010 is not read; the memory after the devices is
		assertEquals("-------- 00000000", cell(view.table, 1, 1) + " " + cell(view.table, 2, 1));
		assertEquals("OK", target("M101010,4:0f000000"));
		EventQueue.invokeAndWait(() -> view.getGotoAddressPanel().getRefreshButton().doClick());
		// A refresh does read the device row, so the value written through the packet appears.
		assertEquals("0000000F", cell(view.table, 1, 1));
		// Only the cell whose value changed is marked; the unchanged zero word at 0x101020 is not.
		assertTrue(marked(view.table, 1, 1));
		assertFalse(marked(view.table, 2, 1));
		fx.fire(UserInterface.EVENT_DBG_SINGLE_STEP);
		// The refresh after a step skips the device again and clears the mark.
		SessionFixture.waitFor("the step", () -> cell(view.table, 1, 1).equals("--------"));
		assertFalse(marked(view.table, 1, 1));
		// An invalid value two bytes wide is shown as four question marks, one per hex digit.
		assertEquals("????", MemoryView.valueText(Memory.INVALID_VALUE, 2));
	}

	@Test
	public void registersShowTheStepsChangeAndWriteEditsAndAreEmptyWithNoSession() throws Exception {
		final List<JTable> tables = new ArrayList<JTable>();
		collect((Container) fx.uiManager.getComponentFactory().getComponent(NUserInterface.COMP_REGISTERS_NAME), JTable.class, tables);
		final JTable regs = tables.get(0);
		// Row 32 of the register table is the pc, starting at 0 after the load.
		assertEquals("pc 0x00000000", cell(regs, 32, 0) + " " + cell(regs, 32, 1));
		fx.fire(UserInterface.EVENT_DBG_SINGLE_STEP);
		SessionFixture.waitFor("the step", () -> cell(regs, 32, 1).equals("0x00000004"));
		// The pc changed in the step and is marked, while r2 in row 2 did not change and is not.
		assertTrue(marked(regs, 32, 1));
		assertFalse(marked(regs, 2, 1));
		EventQueue.invokeAndWait(() -> regs.setValueAt("0x1234", 2, 1));
		// The p reply gives the register's bytes low byte first, so 0x1234 reads as 34120000.
		assertEquals("34120000", target("p2"));
		assertEquals("0x00001234", cell(regs, 2, 1));

		fx.fire(UserInterface.EVENT_DBG_END_SESSION);
		// Ending the session empties both tables and disables the memory actions.
		SessionFixture.waitFor("the empty windows", () -> onEdt(() -> regs.getRowCount() == 0 && view.table.getRowCount() == 0));
		assertFalse(fx.uiManager.getEventAction(MemoryView.EVENT_GOTO_ADDRESS).isEnabled());
	}
}
