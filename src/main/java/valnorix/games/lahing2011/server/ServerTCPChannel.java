/*
 * Carries text commands over a TCP socket: readCommand returns one line, or null at end of stream
 * or on an I/O error, sendCommand writes and flushes a string, and close shuts the socket.
 */
package valnorix.games.lahing2011.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;

public class ServerTCPChannel implements ServerChannelInterface {
	Socket socket;
	BufferedReader in;
	Writer out;

	public ServerTCPChannel(Socket socket) throws IOException {
		this.socket = socket;
		in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		out = new OutputStreamWriter(socket.getOutputStream());
	}

	@Override
	public String readCommand() {
		try {
			return in.readLine();
		} catch (IOException e) {
			return null;
		}
	}

	@Override
	public synchronized boolean sendCommand(String cmd) {
		try {
			out.write(cmd);
			out.flush();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public void close() {
		try {
			// Closing the socket also closes its streams, so a blocked readCommand returns null.
			socket.close();
		} catch (IOException e) {
		}
	}
}
