/*
 * Checks the game rules on a real GameServer loaded from the shipped data files: flag capture and
 * decay, shooting, reloading and shielded damage, target priority, the faction HP a lost unit
 * costs, respawn, game end with ties, movement, order checks, and errors that name a missing key.
 * Each test builds a fresh GameServer, places units with Games.add and advances with Games.step at
 * 0.1 s a step. scenarioValue reads keys straight from the scenario file, so the expected numbers
 * follow the data.
 */
package valnorix.games.lahing2011.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.geom.Point2D;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Properties;

import org.junit.Test;

/** The game rules, run by the real GameServer over the shipped data/ files. */
public class GameRulesTest
{
	/**
	 * The file is read again on each call, so the expectations come from the data file itself and
	 * not from what GameServer parsed.
	 */
	private static int scenarioValue(String key)
		throws Exception
	{
		Properties p = new Properties();
		p.load(new FileInputStream("data/scenario01.txt"));
		return Util.getInt(p, key);
	}

	@Test
	public void flagCapture()
		throws Exception
	{
		GameServer game = new GameServer();
		// The flag's control changes by this amount on each processStep.
		int speed = game.scenario.CP_CAPTURE_SPEED;
		GameMapPlanet flag = game.getMap().planets.get(2);
		assertTrue(flag.isFlag);

		// one faction alone captures after max_control / capture_speed steps
		GameUnit red = Games.add(game, 0, 0, flag.p.x, flag.p.y);
		// For example, with a maximum control of 1000 and a speed of 10, steps is 100: after 99
		// steps the flag is still unowned (-1), and the 100th step gives it to faction 0.
		int steps = game.scenario.CP_MAX_CONTROL / speed;
		for (int i = 1; i < steps; i++)
			flag.processStep(game);
		assertEquals(-1, flag.faction);
		flag.processStep(game);
		assertEquals(0, flag.faction);
		assertEquals(game.scenario.CP_MAX_CONTROL, flag.control);

		// two factions on it: the control does not change
		Games.add(game, 1, 0, flag.p.x, flag.p.y);
		// Control is set between 0 and the maximum, so any change in either direction would show.
		flag.control = 500;
		flag.processStep(game);
		assertEquals(500, flag.control);

		// another faction alone on a partly captured flag first wears it down
		game.getUnits().remove(red.id);
		// With faction 0 removed and the owner reset, only faction 1 stands on a flag that faction
		// 0 partly built. The step lowers control by speed, and capturingFaction stays 0.
		flag.faction = -1;
		flag.processStep(game);
		assertEquals(500 - speed, flag.control);
		assertEquals(0, flag.capturingFaction);

		// an empty flag decays while uncontrolled, is reinforced when controlled
		GameMapPlanet empty = game.getMap().planets.get(3);
		// Planet 3 has no units on it, so only decay or reinforcement can act.
		empty.control = 500;
		empty.processStep(game);
		assertEquals(500 - speed, empty.control);
		empty.faction = 1;
		empty.processStep(game);
		// Once faction 1 owns the flag, the step adds speed back: 500 - speed + speed = 500.
		assertEquals(500, empty.control);
	}

	@Test
	public void shooting()
		throws Exception
	{
		GameServer game = new GameServer();
		// Type 0 is the fighter type used for every unit placed here; its range, damage and reload
		// time drive the expected values.
		GameUnitType fighter = game.scenario.getUnitTypes()[0];

		// allies and enemies out of range are not shot
		GameUnit shooter = Games.add(game, 0, 0, 6000, 4800);
		Games.add(game, 0, 0, 6000, 4500);
		// The ally is 300 away and the enemy is 100 beyond range, so no target qualifies and
		// processShot returns null.
		Games.add(game, 1, 0, 6000 - fighter.range - 100, 4800);
		assertNull(shooter.processShot(game));

		// an enemy in range takes the damage, then the shooter reloads
		GameUnit enemy = Games.add(game, 1, 0, 6000 + fighter.range - 100, 4800);
		GameShot shot = shooter.processShot(game);
		assertEquals(enemy.id, shot.toId);
		shot.resolve(game);
		assertEquals(fighter.MAX_HP - fighter.damage[0], enemy.HP);
		// For example, with a reloadTime of 5, the next four calls return null and the fifth fires
		// again.
		for (int i = 1; i < fighter.reloadTime; i++)
			assertNull(shooter.processShot(game));
		assertNotNull(shooter.processShot(game));

		// an enemy on a planet takes the shielded damage
		GameMapPlanet planet = game.getMap().planets.get(2);
		Games.add(game, 1, 0, planet.p.x, planet.p.y);
		// The shooter stands 50 outside the planet's radius, while its target sits on the planet's
		// centre.
		GameUnit outside = Games.add(game, 0, 0, planet.p.x, planet.p.y - planet.r - 50);
		assertEquals(fighter.damageShielded[0], outside.processShot(game).totalDamage());

		// the explicit target comes before the best shot
		GameUnit attacker = Games.add(game, 0, 0, 9000, 5200);
		GameUnit bestTarget = Games.add(game, 1, 0, 9500, 5200);
		GameUnit cruiser = Games.add(game, 1, 1, 9000, 5700);
		assertEquals(bestTarget.id, attacker.processShot(game).toId);
		// Setting the reload timer to zero lets the second call fire at once, so only the choice
		// of target differs.
		attacker.timeToReload = 0;
		attacker.setTarget(cruiser.id);
		assertEquals(cruiser.id, attacker.processShot(game).toId);
	}

	@Test
	public void lossAndRespawn()
		throws Exception
	{
		GameServer game = new GameServer();
		// After the first step, every faction-0 unit must stand on spawn_point, and faction 1's
		// fighters are collected for the loss checks.
		Games.step(game, 1);
		int spawnX = scenarioValue("spawn_point.x");
		int spawnY = scenarioValue("spawn_point.y");
		ArrayList<GameUnit> blueFighters = new ArrayList<GameUnit>();
		for (GameUnit u : game.getUnits().values()) {
			if (u.faction == 0)
				assertEquals(new Point2D.Double(spawnX, spawnY), u.p);
			else if (u.type == 0)
				blueFighters.add(u);
		}
		int max = blueFighters.size();

		// a destroyed unit costs its faction team.default_damage ...
		int hp = game.getFactionHP(1);
		// A unit at 0 HP is moved from the units map to the destroyed units on the next step.
		blueFighters.get(0).HP = 0;
		Games.step(game, 1);
		assertTrue(game.getDestroyedUnits().containsKey(blueFighters.get(0).id));
		assertFalse(game.getUnits().containsKey(blueFighters.get(0).id));
		int damage = scenarioValue("team.default_damage");
		assertEquals(hp - damage, game.getFactionHP(1));

		// ... plus one for each flag the other faction holds
		game.getMap().planets.get(3).faction = 0;
		blueFighters.get(1).HP = 0;
		Games.step(game, 1);
		assertEquals(hp - damage - (damage + 1), game.getFactionHP(1));

		// a unit of the type reappears at the mirrored spawn point respawn_time steps later
		Games.step(game, scenarioValue("respawn_time.fighter") - 1);
		assertEquals(max - 1, countUnits(game, 1, 0));
		Games.step(game, 1);
		assertEquals(max, countUnits(game, 1, 0));
		GameUnit respawned = null;
		for (GameUnit u : game.getUnits().values())
			if (u.faction == 1 && u.type == 0 && !blueFighters.contains(u))
				respawned = u;
		GameMap map = game.getMap();
		// The spawn point is mirrored through the map: (maxX - spawnX, maxY - spawnY).
		assertEquals(new Point2D.Double(map.maxX - spawnX, map.maxY - spawnY), respawned.p);
	}

	private static int countUnits(GameServer game, int faction, int type)
	{
		int cnt = 0;
		for (GameUnit u : game.getUnits().values())
			if (u.faction == faction && u.type == type)
				cnt++;
		return cnt;
	}

	@Test
	public void gameEndsWhenAFactionHasNoHP()
		throws Exception
	{
		GameServer game = new GameServer();
		int hp = game.getFactionHP(0);
		Games.killFaction(game, 0, hp);
		Games.step(game, 1);
		assertTrue(game.isGameOver());
		assertEquals(1, game.getWinner());

		// a tie goes to faction 0
		GameServer tie = new GameServer();
		// Both factions reach 0 HP in the same step; the expected winner is faction 0.
		Games.killFaction(tie, 0, hp);
		Games.killFaction(tie, 1, hp);
		Games.step(tie, 1);
		assertTrue(tie.isGameOver());
		assertEquals(0, tie.getWinner());
	}

	@Test
	public void movementAndOrders()
		throws Exception
	{
		GameServer game = new GameServer();
		GameUnitType fighter = game.scenario.getUnitTypes()[0];
		GameMap map = game.getMap();
		GameMapPlanet planet = map.planets.get(0);
		GameUnit inSpace = Games.add(game, 0, 0, 6000, 4800);
		GameUnit onPlanet = Games.add(game, 0, 0, planet.p.x, planet.p.y);
		GameUnit atEdge = Games.add(game, 1, 0, map.maxX - 50, 4800);
		// Orders given as faction -1 are accepted for a unit of any faction.
		game.setUnitDestination(-1, inSpace.id, 9000, 4800);
		game.setUnitDestination(-1, onPlanet.id, planet.p.x + 1000, planet.p.y);
		game.setUnitDestination(-1, atEdge.id, map.maxX + 1000, 4800);

		// destinations far beyond the map and orders of another faction are ignored
		game.setUnitDestination(-1, inSpace.id, 12 * map.maxX, 4800);
		// Faction 1 gives orders to a faction-0 unit, and each of these orders must leave the unit
		// unchanged.
		game.setUnitDestination(1, inSpace.id, 0, 0);
		game.setTarget(1, inSpace.id, atEdge.id);
		game.setSubfaction(1, inSpace.id, "1.1");
		assertEquals(9000, inSpace.destination.x, 0);
		assertEquals(-1, inSpace.targetId);
		assertEquals("", inSpace.subfaction);

		Games.step(game, 1);
		// The destination lies straight east, so one 0.1 s step moves the unit speed * 0.1 along x
		// only.
		assertEquals(6000 + fighter.speed * 0.1, inSpace.p.x, 1e-6);
		assertEquals(planet.p.x + fighter.speedOnPlanet * 0.1, onPlanet.p.x, 1e-6);
		// A unit 50 from the edge, sent 1000 beyond it, stops exactly at maxX.
		assertEquals(map.maxX, atEdge.p.x, 0);
	}

	@Test
	public void missingKeyIsNamed()
		throws Exception
	{
		// The map file lacks map.height, and the exception message must name that key in quotes.
		File map = write("map.width=100\nmap.planets.count=0\n");
		try {
			new GameMap(map.getPath());
			fail();
		}
		catch (IllegalStateException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("'map.height'"));
		}
		// Every required unit key is present except units.a.range, which the message must name.
		File units = write("units.types=a\nunits.a.speed=1\nunits.a.speed_on_planet=1\n"
			+ "units.a.HP=1\nunits.a.reload_time=1\nunits.a.damage=1 1\n");
		try {
			GameUnitType.loadUnits(units.getPath());
			fail();
		}
		catch (IllegalStateException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("'units.a.range'"));
		}
	}

	private static File write(String text)
		throws Exception
	{
		File f = File.createTempFile("lahing2011", ".txt");
		f.deleteOnExit();
		FileWriter out = new FileWriter(f);
		out.write(text);
		out.close();
		return f;
	}
}
