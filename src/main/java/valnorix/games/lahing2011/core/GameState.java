/*
 * Holds the mutable world: tick counter, map, live and just-destroyed units, and the current
 * step's shots. It also converts this world to and from a whitespace-tokenized text form.
 * GameServer builds a GameStateInformation from the tick, a map string cached once at
 * construction, and a fresh state string. deserializeState reads the same sections back, in the
 * same order, into a GameServerMirror. Each section is a tag, a count and that many entries, so
 * writer and reader must stay in step field by field.
 */
package valnorix.games.lahing2011.core;

import valnorix.games.lahing2011.client.GameServerMirror;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

public class GameState
{
	public long							tick;
	public GameMap						map;
	public Map<Integer, GameUnit>		units;
	public ArrayList<GameShot>			shots;
	public Map<Integer, GameUnit>		destroyedUnits;
	private String						mapInformation;
	
	/*******************************************************************************
	 *        *                          Constructor/serializer                *
	 *******************************************************************************/
	
	public GameState()
		throws IOException
	{
		tick = 0;
		// The map always loads from the same relative path, and a read failure surfaces as the
		// constructor's IOException.
		map = new GameMap("data/map01.txt");
		units = new TreeMap<Integer, GameUnit>();
		shots = new ArrayList<GameShot>();
		destroyedUnits = new TreeMap<Integer, GameUnit>();
		// The map is serialized once here and reused in every snapshot. Flag changes on planets
		// travel in the per-step state string instead.
		mapInformation = getMapInformation();
	}
	
	/*******************************************************************************
	 *        *                Serialization/deserialization of state           *
	 *******************************************************************************/
	
	public GameStateInformation getGameStateInformation(GameServer server, GameScenario scenario)
	{
		return new GameStateInformation(tick, mapInformation, serializeState(server, scenario));
	}
	
	private String getMapInformation()
	{
		StringBuilder sb = new StringBuilder();
		map.serializeMap(sb);
		return sb.toString();
	}
	
	public final static String GAME_STATE = "game_state";

	public String serializeState(GameServer server, GameScenario scenario)
	{
		StringBuilder sb = new StringBuilder();
		// This section order must match deserializeState exactly: header, game-over flag, winner,
		// tick, faction HP, live units, destroyed units, shots, flags.
		Util.append(sb, GAME_STATE);
		// The game-over flag is asked of the scenario at serialization time, not read from the
		// server's stored field.
		Util.append(sb, scenario.isGameOver(server));
		Util.append(sb, server.getWinner());
		Util.append(sb, server.getTick());
		serializeFactionHP(sb, scenario);
		serializeUnits(sb, true, units);
		serializeUnits(sb, false, destroyedUnits);
		serializeShots(sb, shots);
		serializeFlags(sb, map.planets);
		return sb.toString();
	}
	
	private void serializeFactionHP(StringBuilder sb, GameScenario scenario) {
		Util.append(sb, GameState.FACTIONS);
		Util.append(sb, scenario.getFactionCount());
		for (int i = 0; i < scenario.getFactionCount(); i++)
			Util.append(sb, scenario.getFactionHP(i));
	}

	public final static String	FACTIONS				= "factions";

	public final static String	UNITS					= "units";

	public final static String	DESTROYED_UNITS			= "destroyed_units";

	private void serializeUnits(StringBuilder sb, boolean alive, Map<Integer, GameUnit> units)
	{
		Util.append(sb, alive ? UNITS : DESTROYED_UNITS);
		// The count goes before the units because the reader loops that many times.
		Util.append(sb, units.size());
		for (GameUnit unit : units.values())
			unit.serializeUnit(sb);
	}

	public final static String	SHOTS					= "shots";

	private void serializeShots(StringBuilder sb, ArrayList<GameShot> shots)
	{
		Util.append(sb, SHOTS);
		Util.append(sb, shots.size());
		for (GameShot shot : shots)
			shot.serializeShot(sb);
	}
	
	public final static String FLAGS = "flags";

	private void serializeFlags(StringBuilder sb, ArrayList<GameMapPlanet> planets)
	{
		Util.append(sb, FLAGS);
		int cnt = 0;
		// Flagged planets are counted in a first pass, because the count must be written before
		// their entries.
		for (GameMapPlanet planet : planets)
			if (planet.isFlag)
				cnt++;
		Util.append(sb, cnt);
		for (GameMapPlanet planet : planets)
			if (planet.isFlag)
				planet.serializeFlag(sb);
	}

	public static void deserializeState(String stateInfo, GameServerMirror server)
	{
		deserializeState(new StringTokenizer(stateInfo), server);
	}

	/*******************************************************************************
	 *        *                          Deserializer                         *
	 *******************************************************************************/

	public static void deserializeState(StringTokenizer st, GameServerMirror server)
	{
		Util.get(st, GAME_STATE);
		server.setGameOver(Util.getBoolean(st));
		server.setWinner(Util.getInt(st));
		server.setTick(Util.getLong(st));
		deserializeFactionHP(st, server);
		deserializeUnits(st, true, server.getUnits());
		deserializeUnits(st, false, server.getDestroyedUnits());
		deserializeShots(st, server.getShots());
		deserializeFlags(st, server.getMap().planets);
	}

	private static void deserializeFactionHP(StringTokenizer st, GameServerMirror server) {
		Util.get(st, GameState.FACTIONS);
		int cnt = Util.getInt(st);
		server.factionHP = new int[cnt];
		for (int i = 0; i < server.factionHP.length; i++)
			server.factionHP[i] = Util.getInt(st);
	}
	
	private static void deserializeUnits(StringTokenizer st, boolean alive, Map<Integer, GameUnit> units)
	{
		Util.get(st, alive ? UNITS : DESTROYED_UNITS);
		// The target map is cleared first, so the mirror holds exactly the units of this snapshot.
		// Units absent from it disappear.
		units.clear();
		int cnt = Util.getInt(st);
		for (int i = 0; i < cnt; i++) {
			GameUnit unit = GameUnit.deserializeUnit(st);
			units.put(unit.id, unit);
		}
	}

	private static void deserializeShots(StringTokenizer st, ArrayList<GameShot> shots)
	{
		Util.get(st, SHOTS);
		shots.clear();
		int cnt = Util.getInt(st);
		for (int i = 0; i < cnt; i++) {
			GameShot shot = GameShot.deserializeShot(st);
			shots.add(shot);
		}
	}

	private static void deserializeFlags(StringTokenizer st, ArrayList<GameMapPlanet> planets)
	{
		Util.get(st, FLAGS);
		// Every flag is reset before reading, so only the planets listed in this snapshot end up
		// flagged.
		for (GameMapPlanet planet : planets)
			planet.isFlag = false;
		int cnt = Util.getInt(st);		
		for (int i = 0; i < cnt; i++)
			GameMapPlanet.deserilizeFlag(st, planets);
	}
}
