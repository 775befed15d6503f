/*
 * Represents one unit firing at another, with a list of per-target damage entries. createShot
 * builds a shot only when the server allows it and it would deal positive damage. GameServer calls
 * resolve to subtract the damage from unit HP. serializeShot and deserializeShot carry a shot to
 * clients as a tag plus shooter, target and damage, keeping only the first damage entry.
 */
package valnorix.games.lahing2011.core;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class GameShot
{
	public int					fromId;
	public int					toId;
	public boolean				splash	= false;
	public double				r;
	public ArrayList<GameShotDamage>	damage	= new ArrayList<GameShotDamage>();
	
	/*******************************************************************************
	 *        *                          Shot creation                        *
	 *******************************************************************************/
	
	public static GameShot createShot(GameServer server, int fromId, int toId) {
		// Null means no shot: the units are missing, allied or out of range, or the damage is
		// zero.
		if (!server.canShoot(fromId, toId))
			return null;
		GameShot shot = new GameShot(fromId, toId);
		shot.splash = false;
		shot.addDamage(toId, server.calculateDamage(fromId, toId));
		// addDamage drops non-positive amounts, so zero total damage means the list is empty and
		// the shot is discarded.
		if (shot.totalDamage() <= 0)
			return null;
		else
			return shot;
	}
	
	private void addDamage(int id, int damage) {
		if (damage > 0)
			this.damage.add(new GameShotDamage(id, damage));
	}

	/*******************************************************************************
	 *        *                            Constructor                        *
	 *******************************************************************************/
	
	private GameShot(int fromId, int toId)
	{
		this.fromId = fromId;
		this.toId = toId;
	}
	
	/*******************************************************************************
	 *        *                            Resolve shot                       *
	 *******************************************************************************/
	
	public void resolve(GameServer server) {
		for (GameShotDamage d : damage) {
			// Targets already removed from the unit map are skipped.
			GameUnit u = server.getUnits().get(d.target);
			if (u == null)
				continue;
			u.HP -= d.damage;
			// HP is floored at 0, and GameServer.processShots uses HP <= 0 to collect destroyed
			// units.
			if (u.HP < 0)
				u.HP = 0;
		}
	}
	
	public int totalDamage() {
		int total = 0;
		for (GameShotDamage d : damage)
			total += d.damage;
		return total;
	}
	
	/*******************************************************************************
	 *        *                       Serialization of shot                   *
	 *******************************************************************************/

	public final static String SHOT = "shot";

	public void serializeShot(StringBuilder sb)
	{
		Util.append(sb, SHOT);
		Util.append(sb, fromId);
		Util.append(sb, toId);
		// Only the first damage entry is written. createShot guarantees there is one, with
		// positive damage.
		Util.append(sb, damage.get(0).damage);
	}

	public static GameShot deserializeShot(StringTokenizer st)
	{
		Util.get(st, SHOT);
		int fromId = Util.getInt(st);
		int toId = Util.getInt(st);
		int damage = Util.getInt(st);
		GameShot shot = new GameShot(fromId, toId);
		// The single damage entry is rebuilt as aimed at toId, matching how createShot fills it.
		shot.damage.add(new GameShotDamage(toId, damage));
		return shot;
	}
}
