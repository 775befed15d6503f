/*
 * Accepts TCP connections on a background thread started by the constructor. Each socket goes to
 * its own short-lived thread that wraps it in a channel and registers it with the game server, so
 * a slow handshake never blocks further accepts.
 */
package valnorix.games.lahing2011.server;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public class TCPServer implements Runnable {
	Lahing2011Server battleServer;
	ServerSocket socket;

	public TCPServer(Lahing2011Server battleServer, int port) throws IOException {
		this.battleServer = battleServer;
		socket = new ServerSocket(port);
		Thread t = new Thread(this);
		t.start();
	}

	@Override
	public void run() {
		try {
			while (true) {
				System.out.println("Waiting TCP connection...");
				Socket s = socket.accept();
				System.out.println("Got TCP connection...");
				new ClientStarter(s);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	class ClientStarter extends Thread {
		Socket s;

		public ClientStarter(Socket s) {
			this.s = s;
			start();
		}

		@Override
		public void run() {
			try {
				battleServer.addServerClient(new ServerTCPChannel(s));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public int getPort() {
		return socket.getLocalPort();
	}

	public void stopListener() throws IOException {
		socket.close();
	}
}
