/*
 * Starts a host and a TCP server before each test, then pauses the game and stops the listener
 * after it. The first test speaks the line protocol by hand: the "lahing2011 <name>" handshake,
 * the "ok" reply with the faction, the map and game_state lines, "move" orders checked against the
 * client's faction, and "notify" returning a state after the game steps. The second test checks
 * that malformed handshakes get no reply line.
 */
package valnorix.games.lahing2011.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.StringTokenizer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import valnorix.games.lahing2011.core.GameUnit;
import valnorix.games.lahing2011.core.Games;

/** A host's TCP server and the protocol that bots speak. */
public class ProtocolTest
{
	private Lahing2011Server	server;

	private TCPServer			tcpServer;

	private Socket				socket;

	private BufferedReader		in;

	private PrintWriter			out;

	@Before
	public void host()
		throws IOException
	{
		server = new Lahing2011Server();
		tcpServer = new TCPServer(server, 0);
	}

	@After
	public void stop()
		throws IOException
	{
		// The game loop is paused before the listener stops.
		server.game.pauseGame();
		tcpServer.stopListener();
	}

	private void connect(String handshake)
		throws IOException
	{
		socket = new Socket("localhost", tcpServer.getPort());
		// The ten-second read timeout makes readLine throw instead of hanging on a refused
		// connection that stays open; refusedLine turns that into null.
		socket.setSoTimeout(10000);
		in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		// Autoflush sends each println at once, so the server sees the handshake and orders
		// without an explicit flush.
		out = new PrintWriter(socket.getOutputStream(), true);
		out.println(handshake);
	}

	/**
	 * Returns the first reply line, or null if the stream ends or the read fails; a refused
	 * handshake must give null.
	 */
	private String refusedLine(String handshake)
		throws IOException
	{
		connect(handshake);
		try {
			return in.readLine();
		}
		catch (IOException e) {
			return null;
		}
	}

	@Test(timeout = 30000)
	public void handshakeCommandsAndNotify()
		throws Exception
	{
		final GameUnit own = Games.add(server.game, 0, 0, 6000, 4800);
		final GameUnit other = Games.add(server.game, 1, 0, 8000, 4800);

		connect("lahing2011 tester");
		StringTokenizer ok = new StringTokenizer(in.readLine());
		assertEquals("ok", ok.nextToken());
		// The first client to connect is given faction 0.
		assertEquals("0", ok.nextToken());
		// The third token must parse as an integer; its value is not checked.
		Integer.parseInt(ok.nextToken());
		assertTrue(in.readLine().startsWith("map 12800 9600 6 planet 0 "));
		assertTrue(in.readLine().startsWith("game_state f -1 0 factions 2 "));

		// a client orders its own faction's units only
		out.println("move " + other.id + " 100 100");
		out.println("move " + own.id + " 100 200");
		assertTrue(Games.waitFor(new Games.Condition() {
			public boolean holds()
			{
				return own.destination.y == 200;
			}
		}));
		assertEquals(8000, other.destination.x, 0);

		// notify brings the next state once the game has stepped
		out.println("notify");
		server.game.playGame();
		StringTokenizer state = new StringTokenizer(in.readLine());
		assertEquals("game_state", state.nextToken());
		state.nextToken();
		state.nextToken();
		// The two tokens skipped above are followed by a value that must be at least 1, meaning
		// the game has stepped.
		assertTrue(Long.parseLong(state.nextToken()) >= 1);
	}

	@Test(timeout = 30000)
	public void badHandshakesAreRefused()
		throws Exception
	{
		// Each handshake differs from the accepted "lahing2011 <name>" form: another game word, no
		// name, or an extra third token.
		assertNull(refusedLine("othergame tester"));
		assertNull(refusedLine("lahing2011"));
		assertNull(refusedLine("lahing2011 tester 2"));
		assertNull(refusedLine("lahing2011 tester red"));
	}
}
