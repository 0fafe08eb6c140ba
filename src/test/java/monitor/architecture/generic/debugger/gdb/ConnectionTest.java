package monitor.architecture.generic.debugger.gdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/**
 * The GDB remote protocol framing against a server played by the test.
 */
public class ConnectionTest {

	private static String readPacket(InputStream in) throws Exception {
		final StringBuilder sb = new StringBuilder();
		int b;
		while ((b = in.read()) != '#') {
			sb.append((char) b);
		}
		return sb.append('#').append((char) in.read()).append((char) in.read()).toString();
	}

	@Test
	public void escapesChecksumsAcksAndRunLengthReplies() throws Exception {
		final ServerSocket server = new ServerSocket(0);
		final Connection conn = new Connection();
		assertTrue(conn.connect("localhost", server.getLocalPort()));
		final Socket sock = server.accept();
		final InputStream in = sock.getInputStream();
		final OutputStream out = sock.getOutputStream();
		final String[] reply = new String[1];
		final Thread client = new Thread() {
			public void run() {
				reply[0] = conn.sendCommand("a$b#c}d*");
			}
		};
		client.start();
		// $ # } * escaped, checksum over the escaped bytes
		final String packet = readPacket(in);
		assertEquals("$a}\u0004b}\u0003c}]d}\n#" + String.format("%02x", sumOf(packet.substring(1, packet.length() - 3))), packet);
		out.write("-".getBytes("ISO-8859-1")); // asked again: the same packet comes back
		assertEquals(packet, readPacket(in));
		out.write("+$OK#00".getBytes("ISO-8859-1")); // bad checksum: the client asks again
		assertEquals('-', in.read());
		final String data = "0*'}]x";
		out.write(("$" + data + "#" + String.format("%02X", sumOf(data))).getBytes("ISO-8859-1"));
		assertEquals('+', in.read());
		client.join(5000);
		assertEquals("00000000000}x", reply[0]);
		// Ctrl-C travels as the single byte 0x03; a closed connection gives null
		conn.sendCtrlC();
		assertEquals(3, in.read());
		sock.close();
		assertEquals(null, conn.sendCommand("g"));
		server.close();
	}

	private static int sumOf(String s) {
		int sum = 0;
		for (char c : s.toCharArray()) {
			sum += c;
		}
		return sum & 0xFF;
	}
}
