package monitor.architecture.generic.debugger.gdb;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.Charset;

import monitor.Logger;
import monitor.architecture.generic.debugger.DebuggerOutput;

/**
 * A connection to a GDB server over the GDB remote serial protocol on TCP. A command travels as
 * the packet <code>$payload#cs</code>, cs being the modulo-256 sum of the payload bytes in two
 * hex digits, and is acknowledged with <code>+</code> (<code>-</code> asks for it again); the
 * reply comes back the same way. In a payload <code>}</code> escapes the next byte (XOR 0x20),
 * and in a reply <code>c*n</code> repeats c n - 29 more times. Ctrl-C (0x03) is sent outside any
 * packet to interrupt the running target. Every packet sent is logged as DebuggerOutput.COMMAND,
 * every packet received as DebuggerOutput.RESPONSE.
 */
public class Connection {

	/** The port of the GDB server for JTAG hub instance 0; instance n listens at BASE_PORT - n. */
	public static final int BASE_PORT = 2399;

	private static final Charset BYTES = Charset.forName("ISO-8859-1");

	/** How often a packet is sent again when the server asks for it. */
	private static final int MAX_RESENDS = 3;

	private Socket socket;
	private InputStream in;
	private OutputStream out;

	/** Held while writing, so a Ctrl-C does not land inside a packet. */
	private final Object writeLock = new Object();

	/**
	 * Connects to the GDB server on this machine at port BASE_PORT - tcpOffset.
	 */
	public boolean connect(int tcpOffset) {
		return connect("localhost", BASE_PORT - tcpOffset);
	}

	/**
	 * @return false (and the error logged) if the server could not be reached
	 */
	public boolean connect(String hostName, int tcpPortNum) {
		try {
			socket = new Socket(hostName, tcpPortNum);
			socket.setTcpNoDelay(true);
			in = new BufferedInputStream(socket.getInputStream());
			out = socket.getOutputStream();
			return true;
		} catch (IOException e) {
			Logger.log(DebuggerOutput.ERROR, "GDB ERROR: Could not connect to the GDB server at " + hostName + ":" + tcpPortNum + ". (" + e + ")");
			socket = null;
			return false;
		}
	}

	/**
	 * Detaches from the target ("D") and closes the connection.
	 */
	public void disconnect() {
		if (socket != null) {
			sendCommand("D");
			try {
				socket.close();
			} catch (IOException e) {
			}
			socket = null;
		}
	}

	/**
	 * Sends the command as one packet and waits for the reply; one command is under way at a
	 * time.
	 *
	 * @return the reply's payload, decoded; null (and the error logged) if the connection failed
	 */
	public synchronized String sendCommand(String command) {
		if (socket == null) {
			Logger.log(DebuggerOutput.ERROR, "GDB ERROR: Not connected to the GDB server.");
			return null;
		}
		final String packet = frame(command);
		try {
			int resends = 0;
			do {
				Logger.log(DebuggerOutput.COMMAND, packet);
				write(packet.getBytes(BYTES));
			} while (readAck() == '-' && resends++ < MAX_RESENDS);
			while (true) {
				final String reply = readPacket();
				Logger.log(DebuggerOutput.RESPONSE, reply);
				final String data = reply.substring(1, reply.length() - 3);
				if (reply.substring(reply.length() - 2).equalsIgnoreCase(checksum(data))) {
					write(new byte[] {'+'});
					return decode(data);
				}
				write(new byte[] {'-'});
			}
		} catch (IOException e) {
			Logger.log(DebuggerOutput.ERROR, "GDB ERROR: Connection to the GDB server failed. (" + e + ")");
			return null;
		}
	}

	/**
	 * Sends Ctrl-C to interrupt the running target; its stop reply answers the command under way.
	 */
	public void sendCtrlC() {
		Logger.log(DebuggerOutput.COMMAND, "<Ctrl-C>");
		try {
			write(new byte[] {3});
		} catch (IOException e) {
			Logger.log(DebuggerOutput.ERROR, "GDB ERROR: Could not send Ctrl-C to the GDB server. (" + e + ")");
		}
	}

	/**
	 * Returns the packet for a payload: $, the payload with $ # } * escaped, #, the checksum.
	 */
	public static String frame(String payload) {
		final StringBuilder data = new StringBuilder();
		for (char c : payload.toCharArray()) {
			if (c == '$' || c == '#' || c == '}' || c == '*') {
				data.append('}').append((char) (c ^ 0x20));
			} else {
				data.append(c);
			}
		}
		return "$" + data + "#" + checksum(data.toString());
	}

	/**
	 * Undoes the escapes and run-length encoding of a received payload.
	 */
	public static String decode(String data) {
		final StringBuilder sb = new StringBuilder();
		for (int i = 0; i < data.length(); i++) {
			final char c = data.charAt(i);
			if (c == '}' && i + 1 < data.length()) {
				sb.append((char) (data.charAt(++i) ^ 0x20));
			} else if (c == '*' && i + 1 < data.length() && sb.length() > 0) {
				final char last = sb.charAt(sb.length() - 1);
				for (int n = data.charAt(++i) - 29; n > 0; n--) {
					sb.append(last);
				}
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	private static String checksum(String data) {
		int sum = 0;
		for (char c : data.toCharArray()) {
			sum += c;
		}
		return String.format("%02x", sum & 0xFF);
	}

	private void write(byte[] bytes) throws IOException {
		synchronized (writeLock) {
			out.write(bytes);
			out.flush();
		}
	}

	private int read() throws IOException {
		final int b = in.read();
		if (b < 0) {
			throw new EOFException("The GDB server closed the connection.");
		}
		return b;
	}

	/** Waits for the acknowledgement of a packet sent: + or -. */
	private int readAck() throws IOException {
		int b;
		while ((b = read()) != '+' && b != '-') {
		}
		return b;
	}

	/** Reads the next packet as received, from $ to the checksum. */
	private String readPacket() throws IOException {
		while (read() != '$') {
		}
		final StringBuilder sb = new StringBuilder("$");
		int b;
		while ((b = read()) != '#') {
			sb.append((char) b);
		}
		return sb.append('#').append((char) read()).append((char) read()).toString();
	}
}
