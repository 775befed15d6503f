/*
 * Runs the demo bot against a host over TCP on its own thread while the host's game loop plays.
 * The test waits until some faction-0 unit is heading for the centre of a flag planet, then drains
 * faction 0's HP and checks that the bot thread ends by itself, without error, once the game is
 * over. Anything the bot throws is kept in a field and asserted on the test thread.
 */
package valnorix.games.lahing2011.demo;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

import org.junit.Test;

import valnorix.games.lahing2011.core.GameMapPlanet;
import valnorix.games.lahing2011.core.GameServer;
import valnorix.games.lahing2011.core.GameUnit;
import valnorix.games.lahing2011.core.Games;
import valnorix.games.lahing2011.server.Lahing2011Server;
import valnorix.games.lahing2011.server.TCPServer;

/** The demo bot plays a host's match until the game is over. */
public class Lahing2011DemoStraightOnTest
{
	/**
	 * JUnit only sees failures on the test thread, so the bot thread stores what it throws here.
	 */
	private Throwable	failure;

	@Test(timeout = 30000)
	public void sendsUnitsToFlagsUntilGameOver()
		throws Exception
	{
		Lahing2011Server server = new Lahing2011Server();
		TCPServer tcpServer = new TCPServer(server, 0);
		final GameServer game = server.game;
		Socket socket = new Socket("localhost", tcpServer.getPort());
		final Lahing2011DemoStraightOn demo = new Lahing2011DemoStraightOn(
			new BufferedReader(new InputStreamReader(socket.getInputStream())),
			new PrintWriter(socket.getOutputStream()));
		Thread bot = new Thread() {
			public void run()
			{
				try {
					demo.play();
				}
				catch (Throwable e) {
					failure = e;
				}
			}
		};
		bot.start();
		game.playGame();

		assertTrue(Games.waitFor(new Games.Condition() {
			public boolean holds()
			{
				// The game loop changes the units while this check runs, so the scan holds the
				// game's lock.
				synchronized (game) {
					for (GameUnit u : game.getUnits().values())
						for (GameMapPlanet planet : game.getMap().planets)
							if (u.faction == 0 && planet.isFlag && u.destination.equals(planet.p))
								return true;
				}
				return false;
			}
		}));

		// Setting every faction-0 unit to 0 HP ends the game on the loop's next step, which is
		// what lets play() return.
		Games.killFaction(game, 0, game.getFactionHP(0));
		// The join waits at most ten seconds; a bot still running afterwards fails the next
		// assertion.
		bot.join(10000);
		assertFalse(bot.isAlive());
		assertNull(failure);
		assertTrue(game.isGameOver());
		tcpServer.stopListener();
	}
}
