/*
 * A single game unit holds identity, faction and optional subfaction, type, hit points, reload
 * counter, chosen target, position, destination and velocity. GameServer creates units through the
 * public constructor, which assigns a new id and takes max HP from the unit type. Each step it
 * calls processShot, which handles reloading and target choice. serializeUnit and deserializeUnit
 * write and read the fields sent to clients, and the reader uses the private constructor so the
 * server's ids are kept.
 */
package valnorix.games.lahing2011.core;

import java.awt.geom.Point2D;
import java.util.StringTokenizer;

public class GameUnit
{
	/**
	 * A process-wide counter. Ids start at 0 and increase by one per unit created through the
	 * public constructor.
	 */
	static int				ID_SEQ		= 0;

	public int				id;

	public boolean			alive;

	public int				MAX_HP;

	public int				HP			= 0;

	public int				type		= 0;

	public int				faction		= 0;
	
	public String			subfaction	= "";

	public int				timeToReload= 0;

	public int				targetId	= -1;

	public int				onPlanet	= -1;

	public Point2D.Double	p			= new Point2D.Double();

	public Point2D.Double	destination	= new Point2D.Double();

	public GameVector		v			= new GameVector(0.0, 0.0);

	/*******************************************************************************
	 *        *                            Constructor                        *
	 *******************************************************************************/

	private GameUnit()
	{
	}

	public GameUnit(GameServer gameServer, int faction, int type, double x, double y)
	{
		id = generateID();
		alive = true;
		this.faction = faction;
		this.type = type;
		// type must already be set here, because getMaxHP looks the unit up by its type.
		MAX_HP = gameServer.getMaxHP(this);
		HP  = MAX_HP;
		setLocation(gameServer, x, y);
		// The destination starts at the spawn point, so the unit stays still until given a
		// destination.
		destination.setLocation(p);
	}

	static int generateID()
	{
		return ID_SEQ++;
	}

	/*******************************************************************************
	 *        *                          Shooting actions                     *
	 *******************************************************************************/

	public void setTarget(int targetId)
	{
		this.targetId = targetId;
	}

	public GameShot processShot(GameServer gameServer)
	{
		// While reloading, the unit only counts down and does not fire. See
		// GameServer.getTimeToReload for how this gives one shot every reloadTime steps.
		if (timeToReload > 0) {
			timeToReload--;
			return null;
		}
		GameShot bestShot = null;
		// The chosen target is used if a shot at it is possible. Otherwise the unit falls back to
		// the best available target.
		if (targetId >= 0) {
			bestShot = GameShot.createShot(gameServer, id, targetId);
			if (bestShot != null) {
				timeToReload = gameServer.getTimeToReload(this);
				return bestShot;
			}
		}
		for (GameUnit u : gameServer.getUnits().values()) {
			GameShot shot = GameShot.createShot(gameServer, id, u.id);
			if (shot == null)
				continue;
			// The highest total damage wins. On a tie the strict comparison keeps the earlier unit
			// in the map's ascending-id order. The unit itself is rejected by createShot as an
			// ally.
			if (bestShot == null || bestShot.totalDamage() < shot.totalDamage())
				bestShot = shot;
		}
		if (bestShot != null) {
			timeToReload = gameServer.getTimeToReload(this);
			return bestShot;
		}
		else
			return null;
	}

	/*******************************************************************************
	 *        *                          Helper methods                       *
	 *******************************************************************************/

	public void setLocation(GameServer gameServer, double x, double y)
	{
		p.setLocation(x, y);
		// p and onPlanet must always change together, since speed and shielding decisions read
		// onPlanet.
		onPlanet = gameServer.getPlanetId(p);
	}

	public boolean isOnPlanet()
	{
		if (onPlanet >= 0)
			return true;
		else
			return false;
	}

	/*******************************************************************************
	 *        *                           Serialization                       *
	 *******************************************************************************/
	
	public static final String UNIT = "unit";

	public void serializeUnit(StringBuilder sb)
	{
		Util.append(sb, UNIT);
		Util.append(sb, id);
		Util.append(sb, faction);
		// The "." prefix keeps an empty subfaction from vanishing as a token. deserializeUnit
		// strips it with substring(1).
		Util.append(sb, "." + (subfaction != null ? subfaction : ""));
		Util.append(sb, type);
		Util.append(sb, MAX_HP);
		Util.append(sb, HP);
		// Coordinates are truncated to whole numbers, so clients see positions rounded toward
		// zero.
		Util.append(sb, (int)p.x);
		Util.append(sb, (int)p.y);
		Util.append(sb, timeToReload);
		Util.append(sb, onPlanet);
	}

	public static GameUnit deserializeUnit(StringTokenizer st)
	{
		Util.get(st, UNIT);
		// The private constructor leaves ID_SEQ untouched. Destination, velocity, target and alive
		// are not transmitted and keep their defaults.
		GameUnit unit = new GameUnit();
		unit.id = Util.getInt(st);
		unit.faction = Util.getInt(st);
		unit.subfaction = Util.getString(st).substring(1);
		unit.type = Util.getInt(st);
		unit.MAX_HP = Util.getInt(st);
		unit.HP = Util.getInt(st);
		unit.p.x = Util.getInt(st);
		unit.p.y = Util.getInt(st);
		unit.timeToReload = Util.getInt(st);
		unit.onPlanet = Util.getInt(st);
		return unit;
	}
}
