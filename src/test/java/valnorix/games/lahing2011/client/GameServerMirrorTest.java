/*
 * Checks that a player's mirror joined over TCP copies the host's map, units, shots, flags and
 * faction HP after one step, sends move, target and subfaction orders to the host's own units, and
 * reports the end of the game and its winner. The step helper runs the host's game directly, hands
 * the new state to the server, and then polls under the mirror's lock until the mirror's tick
 * equals the host's. The second test runs the server-location dialog on its own thread and answers
 * it on the event thread once a shown event for a JDialog has been seen.
 */
package valnorix.games.lahing2011.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.AWTEvent;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ComponentEvent;
import java.io.File;
import java.net.Socket;
import java.util.ArrayList;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.Test;

import valnorix.games.lahing2011.core.GameMapPlanet;
import valnorix.games.lahing2011.core.GameServer;
import valnorix.games.lahing2011.core.GameServerLocation;
import valnorix.games.lahing2011.core.GameShot;
import valnorix.games.lahing2011.core.GameUnit;
import valnorix.games.lahing2011.core.Games;
import valnorix.games.lahing2011.server.Lahing2011Server;
import valnorix.games.lahing2011.server.ServerTCPChannel;
import valnorix.games.lahing2011.server.TCPServer;

/** A player's mirror of a host's game, joined as the game window joins it. */
public class GameServerMirrorTest
{
	/** Steps the host's game once and hands the new state on, as its loop does. */
	private static void step(Lahing2011Server server, final GameServerMirror mirror)
		throws Exception
	{
		Games.step(server.game, 1);
		// Without this hand-off the mirror never sees the new tick, and the wait below gives up
		// after ten seconds.
		server.newState(server.game.getGameStateInformation());
		// The tick is read after the step, so the wait matches this exact state and not an earlier
		// one.
		final long tick = server.game.getTick();
		// waitFor polls every 10 ms for up to ten seconds and returns false on timeout, which
		// fails the test.
		assertTrue(Games.waitFor(new Games.Condition() {
			public boolean holds()
			{
				// a state is read under the mirror's lock, its tick first
				synchronized (mirror) {
					return mirror.getTick() == tick;
				}
			}
		}));
	}

	@Test(timeout = 30000)
	public void mirrorsTheHostAndSendsOrders()
		throws Exception
	{
		Lahing2011Server server = new Lahing2011Server();
		// Port 0 is passed here, and the client below connects to whatever port getPort reports.
		TCPServer tcpServer = new TCPServer(server, 0);
		GameServer game = server.game;
		GameMapPlanet flag = game.getMap().planets.get(2);
		// The two fighters are 500 apart on one line, so the first step produces at least one
		// shot, which the test requires further down.
		final GameUnit own = Games.add(game, 0, 0, 6000, 4800);
		final GameUnit enemy = Games.add(game, 1, 0, 6500, 4800);
		// A second faction-0 unit on the flag's centre makes faction 0 the capturing faction that
		// the mirror must show.
		Games.add(game, 0, 1, flag.p.x, flag.p.y);
		// The order is given as faction -1 from the host side; the mirror later changes it to
		// "3.2" as faction 0.
		game.setSubfaction(-1, own.id, "3.1");

		Socket socket = new Socket("localhost", tcpServer.getPort());
		final GameServerMirror mirror = new GameServerMirror(new ServerTCPChannel(socket), "tester", 0);
		assertEquals(0, mirror.getFaction());
		// The mirror has no game state until the host steps once and sends one.
		step(server, mirror);

		assertEquals(game.getMap().maxX, mirror.getMap().maxX);
		assertEquals(game.getMap().planets.size(), mirror.getMap().planets.size());
		assertEquals(game.getUnits().keySet(), mirror.getUnits().keySet());
		for (GameUnit u : game.getUnits().values()) {
			GameUnit m = mirror.getUnits().get(u.id);
			assertEquals(u.faction, m.faction);
			assertEquals(u.subfaction, m.subfaction);
			assertEquals(u.type, m.type);
			assertEquals(u.HP, m.HP);
			// Only the whole-number part of each coordinate must match, because both sides are
			// cast to int.
			assertEquals((int)u.p.x, (int)m.p.x);
			assertEquals((int)u.p.y, (int)m.p.y);
			assertEquals(u.onPlanet, m.onPlanet);
		}
		// Shots are compared as ordered lists of "from>to:damage" strings, because GameShot is not
		// compared field by field.
		assertEquals(shots(game.getShots()), shots(mirror.getShots()));
		assertFalse(game.getShots().isEmpty());
		GameMapPlanet mirroredFlag = mirror.getMap().planets.get(2);
		assertTrue(mirroredFlag.isFlag);
		assertEquals(0, mirroredFlag.capturingFaction);
		assertEquals(flag.control, mirroredFlag.control);
		assertEquals(flag.MAX_CONTROL, mirroredFlag.MAX_CONTROL);
		assertEquals(game.getFactionHP(1), mirror.getFactionHP(1));
		assertFalse(mirror.isGameOver());

		// the player's orders reach the host's unit
		mirror.setUnitDestination(0, own.id, 100, 200);
		mirror.setTarget(0, own.id, enemy.id);
		mirror.setSubfaction(0, own.id, "3.2");
		assertTrue(Games.waitFor(new Games.Condition() {
			public boolean holds()
			{
				return own.destination.y == 200 && own.targetId == enemy.id && "3.2".equals(own.subfaction);
			}
		}));

		// the end of the game and its winner
		Games.killFaction(game, 0, game.getFactionHP(0));
		step(server, mirror);
		assertTrue(mirror.isGameOver());
		assertEquals(1, mirror.getWinner());
		tcpServer.stopListener();
	}

	/** The dialog of getSeverLocation, answered with a host and an empty port. */
	@Test(timeout = 30000)
	public void aServerWithAnEmptyPortGetsTheDefaultPort()
		throws Exception
	{
		// An empty temporary file is given as the server-list path, so nothing saved earlier is
		// read.
		final File file = File.createTempFile("lahing2011_servers", ".txt");
		file.deleteOnExit();
		final Object[] result = new Object[1];
		// getSeverLocation blocks while its dialog is open, so it runs off the test thread;
		// result[0] receives either the location or the exception.
		Thread select = new Thread() {
			public void run()
			{
				try {
					result[0] = GameServerLocation.getSeverLocation(file.getPath());
				}
				catch (Exception e) {
					result[0] = e;
				}
			}
		};
		// answered once the dialog's shown event is dispatched: that event resets the dialog's value
		final JDialog[] dialog = new JDialog[1];
		AWTEventListener shown = new AWTEventListener() {
			public void eventDispatched(AWTEvent e)
			{
				if (e.getID() == ComponentEvent.COMPONENT_SHOWN && e.getSource() instanceof JDialog)
					dialog[0] = (JDialog)e.getSource();
			}
		};
		// The listener is registered before the thread starts, so the dialog's shown event cannot
		// be dispatched before anyone is listening.
		Toolkit.getDefaultToolkit().addAWTEventListener(shown, AWTEvent.COMPONENT_EVENT_MASK);
		select.start();
		assertTrue(Games.waitFor(new Games.Condition() {
			public boolean holds()
			{
				return dialog[0] != null;
			}
		}));
		// Removing the listener keeps later dialogs in the same JVM from being caught.
		Toolkit.getDefaultToolkit().removeAWTEventListener(shown);
		// invokeAndWait makes the Swing changes on the event thread and returns only after they
		// are done.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run()
			{
				JOptionPane pane = (JOptionPane)dialog[0].getContentPane().getComponent(0);
				((JComboBox<?>)pane.getMessage()).setSelectedItem("localhost:");
				// Setting the pane's value ends the dialog, so getSeverLocation can return.
				pane.setValue(JOptionPane.YES_OPTION);
			}
		});
		select.join();
		// An exception from the dialog thread is rethrown here so that it fails the test.
		if (result[0] instanceof Exception)
			throw (Exception)result[0];
		GameServerLocation location = (GameServerLocation)result[0];
		assertEquals("localhost", location.host);
		// A fresh GameServerLocation carries the default port, so the expected value follows the
		// class and is not written out.
		assertEquals(new GameServerLocation().port, location.port);
	}

	private static ArrayList<String> shots(ArrayList<GameShot> shots)
	{
		ArrayList<String> res = new ArrayList<String>();
		for (GameShot s : shots)
			res.add(s.fromId + ">" + s.toId + ":" + s.totalDamage());
		return res;
	}
}
