/*
 * Loads unit type definitions from a properties file into an array indexed by type id. loadUnits
 * reads the comma- or space-separated "units.types" list, then reads each type's speed, HP, reload
 * time, range and damage from keys of the form "units.<name>.<field>" through the Util helpers.
 * Each type holds one plain and one shielded damage value per target type.
 */
package valnorix.games.lahing2011.core;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.StringTokenizer;

/** The class represents a game unit type on the server */
public class GameUnitType {
	public int id;
	public String name;

	public int MAX_HP;

	public int speed, speedOnPlanet;
	public int reloadTime, range;
	public int[] damage, damageShielded;

	public boolean hasSplash = false;
	public int splashR;

	public GameUnitType(int id, String name) {
		this.id = id;
		this.name = name;
	}

	public static GameUnitType[] loadUnits(String filename) throws IOException {
		Properties p = new Properties();
		p.load(new FileInputStream(filename));

		StringTokenizer st = new StringTokenizer(Util.getString(p,
				"units.types"), ", ");
		GameUnitType[] res = new GameUnitType[st.countTokens()];
		for (int i = 0; i < res.length; i++) {
			GameUnitType t = new GameUnitType(i, st.nextToken());
			String s = "units." + t.name + ".";
			t.speed = Util.getInt(p, s + "speed");
			t.speedOnPlanet = Util.getInt(p, s + "speed_on_planet");
			t.MAX_HP = Util.getInt(p, s + "HP");
			t.reloadTime = Util.getInt(p, s + "reload_time");
			t.range = Util.getInt(p, s + "range");
			String damage = Util.getString(p, s + "damage");
			// Both damage arrays are sized by the total count of types, with index d meaning the
			// target type id.
			t.damage = new int[res.length];
			t.damageShielded = new int[res.length];
			int d = -1;
			try {
				StringTokenizer dam = new StringTokenizer(damage, " ,;");
				// The damage string must list pairs in type order: with 3 types it needs 6
				// numbers, and a missing or non-numeric token is rethrown with d, the target index
				// reached.
				for (d = 0; d < res.length; d++) {
					t.damage[d] = Integer.parseInt(dam.nextToken(), 10);
					t.damageShielded[d] = Integer.parseInt(dam.nextToken(), 10);
				}
			} catch (Exception e) {
				throw new IllegalStateException("Can't parse '" + s + "damage"
						+ "' to " + d + ": " + e.getMessage());
			}
			res[i] = t;
		}

		return res;
	}

}
