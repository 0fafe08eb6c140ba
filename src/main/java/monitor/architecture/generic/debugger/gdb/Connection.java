package monitor.architecture.generic.debugger.gdb;

/**
 * A connection to a GDB server over the GDB remote protocol.
 */
public class Connection {
	public boolean connect(int tcpOffset) {
		return false;
	}

	public boolean connect(String hostName, int tcpPortNum) {
		return false;
	}

	public void disconnect() {
	}

	public String sendCommand(String command) {
		return null;
	}

	public void sendCtrlC() {
	}
}
