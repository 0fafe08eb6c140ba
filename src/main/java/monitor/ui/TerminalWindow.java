package monitor.ui;

import java.awt.Font;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import monitor.Globals;
import monitor.architecture.generic.Architecture;
import monitor.architecture.generic.debugger.terminal.Terminal;
import monitor.architecture.generic.event.SessionListener;
import monitor.ui.docking.DockableWindow;

import org.jdesktop.layout.GroupLayout;

/**
 * The Terminal window: what the session's terminal device prints, and each key the user types in
 * it is sent to the device (which may echo it). It is cleared when a session starts and keeps the
 * last session's text after it ends.
 */
@SuppressWarnings("serial")
public class TerminalWindow extends DockableWindow implements SessionListener, Terminal.OutputListener {

	/** The session's terminal, or null when none is followed. */
	private volatile Terminal terminal;

	JTextArea txtOutput;

	public TerminalWindow(String id) {
		super(id, "Terminal", new JPanel());
		JPanel pnl = (JPanel) getContentPane();
		txtOutput = new JTextArea();
		txtOutput.setEditable(false);
		txtOutput.setLineWrap(true);
		txtOutput.setWrapStyleWord(true);
		txtOutput.setFont(new Font("Monospaced", Font.PLAIN, 12));
		txtOutput.addKeyListener(new KeyAdapter() {
			@Override
			public void keyTyped(KeyEvent e) {
				Terminal current = terminal;
				if (current != null && e.getKeyChar() != KeyEvent.CHAR_UNDEFINED) {
					current.send(String.valueOf(e.getKeyChar()));
				}
				e.consume();
			}
		});
		JScrollPane scrollPane = new JScrollPane(txtOutput);
		GroupLayout layout = new GroupLayout(pnl);
		pnl.setLayout(layout);
		layout.setHorizontalGroup(layout.createSequentialGroup().add(scrollPane, 0, 300, Short.MAX_VALUE));
		layout.setVerticalGroup(layout.createSequentialGroup().add(scrollPane, 0, 100, Short.MAX_VALUE));
		if (Globals.gArch != null) {
			Globals.gArch.addSessionListener(this);
		}
	}

	/**
	 * Clears the last session's text.
	 */
	public void onSessionPreStart(Architecture arch) {
		detach();
		SwingUtilities.invokeLater(() -> txtOutput.setText(""));
	}

	/**
	 * Shows what the new session's terminal prints, from its start.
	 */
	public void onSessionStart(Architecture arch) {
		terminal = arch.getDebugger().getTerminal();
		terminal.addOutputListener(this);
	}

	public void onSessionPreEnd(Architecture arch) {
	}

	public void onSessionEnd(Architecture arch) {
		detach();
	}

	public void onSessionClear(Architecture arch) {
		detach();
	}

	public void onTerminalOutput(Terminal terminal, final String text) {
		SwingUtilities.invokeLater(() -> {
			txtOutput.append(text);
			txtOutput.setCaretPosition(txtOutput.getDocument().getLength());
		});
	}

	private void detach() {
		Terminal current = terminal;
		if (current != null) {
			current.removeOutputListener(this);
			terminal = null;
		}
	}
}
