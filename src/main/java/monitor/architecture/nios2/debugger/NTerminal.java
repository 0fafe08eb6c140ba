package monitor.architecture.nios2.debugger;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;

import monitor.Logger;
import monitor.architecture.generic.debugger.DebuggerOutput;
import monitor.architecture.generic.debugger.terminal.Terminal;
import monitor.architecture.nios2.Nios2;
import monitor.architecture.nios2.config.SystemConfig;

/**
 * The Nios II system's JTAG UART terminal: nios2-terminal run for the configured terminal device's
 * JTAG instance on the configured cable. Its output is read on a thread of its own; bytes travel
 * both ways one character each (ISO-8859-1).
 */
public class NTerminal extends Terminal {
	private static final String CHARSET = "ISO-8859-1";

	private final NDebugger debugger;
	private Process terminalProc;
	private OutputStream terminalIn;

	public NTerminal(NDebugger debugger) {
		this.debugger = debugger;
	}

	/**
	 * Starts nios2-terminal if the system configuration names a terminal device.
	 */
	@Override
	public synchronized void start() {
		Nios2 arch = (Nios2) debugger.getArchitecture();
		SystemConfig sysConfig = arch.getSystemConfig();
		if (terminalProc != null || sysConfig == null || sysConfig.getTerminalDevice() == null) {
			return;
		}
		String[] args = {
			"nios2-terminal",
			"-c",
			sysConfig.getCable(),
			"--instance",
			String.valueOf(sysConfig.getTerminalDeviceID())
		};
		final Process proc;
		try {
			proc = arch.executeCommand(args).start();
		} catch (IOException e) {
			Logger.log(DebuggerOutput.ERROR, "ERROR: Could not start nios2-terminal. (" + e + ")");
			return;
		}
		terminalProc = proc;
		terminalIn = proc.getOutputStream();
		Thread reader = new Thread("nios2-terminal output") {
			public void run() {
				char[] buf = new char[1024];
				try {
					Reader out = new InputStreamReader(proc.getInputStream(), CHARSET);
					int n;
					while ((n = out.read(buf)) > 0) {
						received(new String(buf, 0, n));
					}
				} catch (IOException e) {
					// The terminal was stopped
				}
			}
		};
		reader.setDaemon(true);
		reader.start();
	}

	/**
	 * Closes nios2-terminal's input, which ends it, and ends the process.
	 */
	@Override
	public synchronized void stop() {
		if (terminalProc == null) {
			return;
		}
		try {
			terminalIn.close();
		} catch (IOException e) {
		}
		terminalProc.destroy();
		terminalProc = null;
		terminalIn = null;
	}

	@Override
	public synchronized void send(String text) {
		if (terminalIn == null) {
			return;
		}
		try {
			terminalIn.write(text.getBytes(CHARSET));
			terminalIn.flush();
		} catch (IOException e) {
			Logger.log(DebuggerOutput.ERROR, "ERROR: Could not send to nios2-terminal. (" + e + ")");
		}
	}
}
