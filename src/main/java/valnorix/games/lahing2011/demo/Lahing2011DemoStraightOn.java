/*
 * A client that connects to a game server on the local machine and sends each of its own units
 * toward the nearest flag planet that its faction does not yet fully control. Every message is one
 * line of space-separated tokens. After a greeting, it reads its faction id and then a map line,
 * which fills the planets list once. Each state line rebuilds the units map and updates flag
 * ownership on the planets. The ai step issues move commands from that shared state, and "notify"
 * ends the turn before the next state is read.
 */
package valnorix.games.lahing2011.demo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.TreeMap;

public class Lahing2011DemoStraightOn {
	BufferedReader in;
	PrintWriter out;

	class Planet {
		public int id, x, y, r;
		public boolean isFlag;
		public int owner, maxControl, control;

		public Planet(int id, int x, int y, int r, String isFlagStr) {
			this.id = id;
			this.x = x;
			this.y = y;
			this.r = r;
			isFlag = "t".equals(isFlagStr);
		}
	}

	ArrayList<Planet> planets = new ArrayList<Planet>();

	class Unit {
		public int id;
		public int faction;
		public int type;
		public int x, y;
	}

	TreeMap<Integer, Unit> units = new TreeMap<Integer, Unit>();

	public Lahing2011DemoStraightOn(BufferedReader in, PrintWriter out) {
		init(in, out);
	}

	private void init(BufferedReader in, PrintWriter out) {
		this.in = in;
		this.out = out;
	}

	public void send(String cmd) {
		out.println(cmd);
		out.flush();
	}

	public StringTokenizer receive() throws IOException {
		return new StringTokenizer(in.readLine());
	}

	public void play() throws IOException {
		send("lahing2011 DemoStraightOn");
		StringTokenizer response = receive();
		// The first reply token is skipped without checking its value, and the second token is
		// this client's faction id.
		response.nextToken(); // ok
		int faction = getInt(response);
		parseMap(receive());
		boolean gameOver = parseState(receive());
		// The move commands for a turn are all sent before "notify", and the next state line is
		// read only after "notify" goes out.
		while (!gameOver) {
			ai(faction);
			send("notify");
			gameOver = parseState(receive());
		}
	}

	private void ai(int faction) {
		for (Unit unit : units.values()) {
			if (unit.faction != faction)
				continue; // unit is not mine
			// A null best makes dist2 return Integer.MAX_VALUE, so the first eligible flag always
			// wins. The strict comparison keeps the earlier planet on ties: from (0,0), flags at
			// (3,4) and (5,0) both give 25, so the first one listed stays.
			Planet bestPlanet = null;
			for (Planet planet : planets) {
				if (!planet.isFlag)
					continue; // the flag is not to be taken
				// A flag owned by this faction but below full control is still a target.
				if (planet.owner == faction && planet.maxControl == planet.control)
					continue; // the flag is already mine
				if (dist2(unit, planet) >= dist2(unit, bestPlanet))
					continue; // farther than best one
				bestPlanet = planet;
			}
			// When every flag is fully held, this unit gets no command this turn.
			if (bestPlanet != null)
				send("move " + unit.id + " " + bestPlanet.x + " " + bestPlanet.y);
		}
	}

	/**
	 * This returns the squared distance, which orders candidates the same way as the real distance
	 * without needing a square root.
	 */
	private long dist2(Unit u, Planet p) {
		if (u == null || p == null)
			return Integer.MAX_VALUE;
		long dx = u.x - p.x;
		long dy = u.y - p.y;
		return dx*dx + dy*dy;
	}

	/**
	 * parseState looks flags up by list position, so this order has to match planet ids counted
	 * from 0.
	 */
	private void parseMap(StringTokenizer result) {
		check("map", result);
		result.nextToken(); // map width
		result.nextToken(); // map height
		int planetCnt = getInt(result);
		for (int i = 0; i < planetCnt; i++) {
			check("planet", result);
			int id = getInt(result);
			int x = getInt(result);
			int y = getInt(result);
			int r = getInt(result);
			String isFlagStr = result.nextToken();
			planets.add(new Planet(id, x, y, r, isFlagStr));
		}
	}

	/**
	 * The sections must arrive in this fixed order, each led by its keyword; any other order
	 * throws through check.
	 */
	private boolean parseState(StringTokenizer result) {
		check("game_state", result);
		boolean gameOver = "t".equals(result.nextToken());
		result.nextToken(); // winner
		result.nextToken(); // game tick

		check("factions", result);
		result.nextToken(); // factionCnt
		result.nextToken(); // HP of faction 0
		result.nextToken(); // HP of faction 1

		check("units", result);
		// The map is cleared first so units missing from this state do not linger.
		units.clear();
		int unitCnt = getInt(result);
		for (int i = 0; i < unitCnt; i++) {
			Unit unit = parseUnit(result);
			units.put(unit.id, unit); 
		}

		check("destroyed_units", result);
		int destoyedUnitCnt = getInt(result);
		// Destroyed units are parsed only to consume their tokens.
		for (int i = 0; i < destoyedUnitCnt; i++)
			parseUnit(result);

		check("shots", result);
		int shotsCnt = getInt(result);
		for (int i = 0; i < shotsCnt; i++) {
			check("shot", result);
			result.nextToken(); // source unit id
			result.nextToken(); // target unit id
			result.nextToken(); // damage
		}

		check("flags", result);
		int flagsCnt = getInt(result);
		for (int i = 0; i < flagsCnt; i++) {
			check("flag", result);
			int planetId = getInt(result);
			Planet planet = planets.get(planetId);
			planet.owner = getInt(result);
			result.nextToken(); // the faction capturing the flag
			planet.maxControl = getInt(result);
			planet.control = getInt(result);
		}

		return gameOver;
	}

	private Unit parseUnit(StringTokenizer result) {
		check("unit", result);
		Unit unit = new Unit();
		unit.id = getInt(result);
		unit.faction = getInt(result);
		result.nextToken(); // subfaction
		unit.type = getInt(result);
		result.nextToken(); // max HP
		result.nextToken(); // HP
		unit.x = getInt(result);
		unit.y = getInt(result);
		result.nextToken(); // time to reload
		result.nextToken(); // planet id
		return unit;
	}

	/**
	 * This consumes the token whether or not it matches.
	 */
	private void check(String expected, StringTokenizer st) {
		if (!st.hasMoreTokens())
			throw new IllegalStateException("Result processed, expected '"
					+ expected + "'");
		String actual = st.nextToken();
		if (!expected.equals(actual))
			throw new IllegalStateException("Expected '" + expected + "', got '"
					+ actual + "'");
	}

	/**
	 * There is no end-of-line check here, so a short line throws NoSuchElementException and a
	 * non-number throws NumberFormatException.
	 */
	private int getInt(StringTokenizer st) {
		return Integer.parseInt(st.nextToken());
	}

	public static void main(String[] args) throws Exception {
		Socket s = new Socket("localhost", 12345);
		BufferedReader in = new BufferedReader(new InputStreamReader(s
				.getInputStream()));
		// Autoflush is off, so send flushes after each line itself.
		PrintWriter out = new PrintWriter(new OutputStreamWriter(s
				.getOutputStream()), false);
		Lahing2011DemoStraightOn demo = new Lahing2011DemoStraightOn(in, out);
		demo.play();
	}
}
