/*
 * Runs the authoritative game simulation on its own thread, advancing the shared GameState by
 * fixed 0.1-second steps while the game is playing. Each step calls the scenario hooks, moves
 * units, lets planets and units act, and resolves shots. It then rebuilds a GameStateInformation
 * snapshot and passes it to the registered listener. GUI commands such as adding units, setting
 * destinations and choosing targets run under the same monitor as the step, so they take effect
 * between steps. playGame and pauseGame use wait/notifyAll on that monitor to start and pause the
 * loop.
 */
package valnorix.games.lahing2011.core;

import java.awt.geom.Point2D;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.StringTokenizer;

public class GameServer
	implements Runnable, GameServerInterface
{
	private Thread			thread;

	/**
	 * Starts false, so the simulation thread blocks in waitRunning until playGame is called.
	 */
	private boolean			isRunning		= false;

	private boolean			isGameOver		= false;

	/**
	 * Stays -1 until a step finds the game over and copies the scenario's winner here.
	 */
	private int				winner			= -1;

	public GameScenario		scenario;

	private GameState		gameState;

	private GameStateInformation	gameStateInformation;

	private GameStateListener		listener		= null;

	/*******************************************************************************
	 *        *                        Game control                         *
	 *******************************************************************************/

	public GameServer()
		throws IOException
	{
		gameState = new GameState();
		scenario = new GameScenario(gameState);
		// The snapshot is built before the thread starts, so getGameStateInformation returns a
		// value even before the first step.
		fillGameStateInformation();
		thread = new Thread(this);
		thread.start();
	}

	@Override
	public void run()
	{
		while (!isGameOver()) {
			waitRunning();
			// The same 0.1 s is both the simulated step length and the real sleep, giving roughly
			// ten steps per wall-clock second.
			double time = 0.100;
			doGameStep(time);
			notifyStepOver();
			try {
				Thread.sleep((int)(time * 1000.0));
			}
			catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public synchronized void setGameStateListener(GameStateListener l)
	{
		listener = l;
	}

	private void notifyStepOver()
	{
		// The listener is read once into a local, so a concurrent setGameStateListener(null)
		// cannot clear it between the null check and the call.
		GameStateListener l = listener;
		if (l != null)
			l.newState(gameStateInformation);
	}

	private synchronized void doGameStep(double time)
	{
		// The order matters. Velocities come from positions and destinations before anything
		// fires, planets act on the new positions, and shots use those positions. The game-over
		// check sees HP after this step's shots and removals.
		scenario.initStep(this);
		moveUnits(time);
		for (GameMapPlanet planet : gameState.map.planets)
			planet.processStep(this);
		processShots();
		scenario.postStep(this);
		isGameOver = scenario.isGameOver(this);
		if (isGameOver)
			winner = scenario.getWinner();
		// The tick is advanced before the snapshot, so listeners receive the state labelled with
		// the new tick.
		gameState.tick++;

		fillGameStateInformation();
	}

	private void fillGameStateInformation()
	{
		gameStateInformation = gameState.getGameStateInformation(this, scenario);
	}

	public GameStateInformation getGameStateInformation()
	{
		return gameStateInformation;
	}

	public synchronized void playGame()
	{
		isRunning = true;
		notifyAll();
	}

	public synchronized void pauseGame()
	{
		isRunning = false;
	}

	@Override
	public synchronized boolean isGameOver()
	{
		return isGameOver;
	}

	private synchronized void waitRunning()
	{
		// The thread waits only once per call. playGame's notifyAll wakes it, and the loop goes on
		// to the next step.
		if (!isRunning) {
			System.out.println("Game paused. Waiting for start...");
			waitNoExceptions();
		}
	}

	private void waitNoExceptions()
	{
		// An interrupt does not end the pause. The wait is simply retried until a notify arrives.
		boolean success = false;
		while (!success) {
			try {
				wait();
				success = true;
			}
			catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/*******************************************************************************
	 *        *                     Game events processing                  *
	 *******************************************************************************/

	private void moveUnits(double time)
	{
		// Every velocity is computed in a first pass and applied in a second, so all units are
		// evaluated from positions of the same moment.
		Collection<GameUnit> units = gameState.units.values();
		for (GameUnit u : units)
			calculateAcceleration(time, u, units);
		for (GameUnit u : gameState.units.values())
			moveUnit(time, u, units);
	}

	private void calculateAcceleration(double time, GameUnit u, Collection<GameUnit> units)
	{
		double speed = getCurrentSpeed(u);
		// This is the farthest the unit may travel this step at its current speed, which changes
		// when it is on a planet.
		double max_distance = time * speed;
		GameVector a = new GameVector(u.p, u.destination);
		// When the destination is farther than one step's travel, the direction is kept and the
		// length is set to full speed.
		if (a.compareLength(max_distance) > 0) {
			a.normalize();
			a.multiply(speed);
		}
		else
			a.multiply(1.0 / time);
		u.v = a;
	}

	private void moveUnit(double time, GameUnit u, Collection<GameUnit> units)
	{
		// The displacement is velocity times step length. addToPoint applies it to u.p, and the
		// result is read back below for clamping.
		GameVector d_p = new GameVector(u.v);
		d_p.multiply(time);
		d_p.addToPoint(u.p);
		double x = u.p.x;
		double y = u.p.y;
		// The new position is clamped into the map rectangle [0, maxX] x [0, maxY].
		if (x < 0)
			x = 0;
		if (y < 0)
			y = 0;
		if (gameState.map.maxX < x)
			x = gameState.map.maxX;
		if (gameState.map.maxY < y)
			y = gameState.map.maxY;
		// Moving through setLocation recomputes which planet the unit stands on, and that planet
		// then drives speed and damage lookups.
		u.setLocation(this, x, y);
	}

	private void processShots()
	{
		// The shot list holds only the shots fired in the current step, which is what gets
		// serialized to clients.
		gameState.shots.clear();
		for (GameUnit unit : gameState.units.values()) {
			// Each shot is applied at once, so later units see the reduced HP. A unit already
			// brought to 0 HP earlier in this loop still gets its own turn, because removal
			// happens afterwards.
			GameShot shot = unit.processShot(this);
			if (shot != null) {
				gameState.shots.add(shot);
				shot.resolve(this);
			}
		}
		// destroyedUnits is refilled every step, so it holds only the units that died in this
		// step.
		gameState.destroyedUnits.clear();
		for (GameUnit unit : gameState.units.values()) {
			if (unit.HP > 0)
				continue;
			gameState.destroyedUnits.put(unit.id, unit);
		}
		// Removal happens in a separate loop over destroyedUnits, so units is never changed while
		// it is being iterated.
		for (GameUnit unit : gameState.destroyedUnits.values())
			gameState.units.remove(unit.id);
	}

	/*******************************************************************************
	 *        *                        Shooting rules                        *
	 *******************************************************************************/

	public boolean canShoot(int fromId, int toId)
	{
		GameUnit fromUnit = gameState.units.get(fromId);
		GameUnit toUnit = gameState.units.get(toId);
		if (fromUnit != null && toUnit != null) {
			// Units of the same faction never shoot each other, and this includes a unit targeting
			// itself.
			if (allies(fromUnit, toUnit))
				return false;
			double range = getRange(fromUnit);
			// The range test uses squared distance to avoid a square root. With range 10, a target
			// at distanceSq 100 is in range and one at 101 is not.
			if (fromUnit.p.distanceSq(toUnit.p) <= range * range)
				return true;
			else
				return false;
		}
		return false;
	}

	public int calculateDamage(int fromId, int toId)
	{
		GameUnit fromUnit = gameState.units.get(fromId);
		GameUnit toUnit = gameState.units.get(toId);
		if (fromUnit != null && toUnit != null) {
			if (allies(fromUnit, toUnit))
				return 0;
			// A negative table entry is clamped to 0, and GameShot.createShot then treats the shot
			// as not worth firing.
			return Math.max(getDamage(fromUnit, toUnit), 0);
		}
		return 0;
	}

	public boolean allies(GameUnit from, GameUnit to)
	{
		if (from.faction == to.faction)
			return true;
		else
			return false;
	}

	/*******************************************************************************
	 *        *                       Special functions                      *
	 *******************************************************************************/

	public int getRange(GameUnit gameUnit)
	{
		return scenario.getUnitTypes()[gameUnit.type].range;
	}

	public int getDamage(GameUnit fromUnit, GameUnit toUnit)
	{
		GameUnitType ut = scenario.getUnitTypes()[fromUnit.type];
		// A target on a planet is looked up in the damageShielded table, and one in open space in
		// the plain damage table. Both tables are indexed by the target's type.
		if (!toUnit.isOnPlanet())
			return ut.damage[toUnit.type];
		else
			return ut.damageShielded[toUnit.type];
	}

	public int getCurrentSpeed(GameUnit gameUnit)
	{
		GameUnitType gut = scenario.getUnitTypes()[gameUnit.type];
		if (gameUnit.isOnPlanet())
			return gut.speedOnPlanet;
		else
			return gut.speed;
	}

	public int getTimeToReload(GameUnit gameUnit)
	{
		// The minus one fits GameUnit.processShot, which counts down on each step it skips. With
		// reloadTime 3, a unit fires, skips two steps (2 to 1, then 1 to 0), and fires again on
		// the third.
		return scenario.getUnitTypes()[gameUnit.type].reloadTime - 1;
	}

	public int getMaxHP(GameUnit gameUnit)
	{
		return scenario.getUnitTypes()[gameUnit.type].MAX_HP;
	}

	public int getPlanetId(Point2D.Double p)
	{
		return gameState.map.getPlanetId(p);
	}

	/*******************************************************************************
	 *        *        Methods for modifying game state from GUI               *
	 *******************************************************************************/

	@Override
	public synchronized void addUnit(int faction, int type, double x, double y)
	{
		GameUnit u = new GameUnit(this, faction, type, x, y);
		gameState.units.put(u.id, u);
	}

	public synchronized void addUnit(int faction, int type, double x, double y, String subfaction)
	{
		GameUnit u = new GameUnit(this, faction, type, x, y);
		u.subfaction = subfaction;
		gameState.units.put(u.id, u);
	}

	@Override
	public synchronized void setUnitDestination(int faction, int id, double x, double y)
	{	
		// Ignore destinations more than ten map sizes beyond the edges of the play area.
		int margin = 10;
		double mapW = gameState.map.maxX;
		double mapH = gameState.map.maxY;

		if (x < -margin*mapW) return;
		if (x > (1+margin) * mapW) return;
		if (y < -margin*mapH) return;
		if (y > (1+margin) * mapH) return;
		
		GameUnit u = gameState.units.get(id);
		// canCommand also rejects unknown ids, so a stale or destroyed unit id is ignored.
		if (canCommand(faction, u)) {
			u.destination.setLocation(x, y);
		}
	}

	@Override
	public synchronized void setTarget(int faction, int id, int targetId)
	{
		GameUnit u = gameState.units.get(id);
		if (canCommand(faction, u)) {
			u.setTarget(targetId);
		}
	}
	
	@Override
	public void setSubfaction(int faction, int id, String subfaction)
	{
		if (subfaction == null)
			subfaction = "";
		GameUnit u = gameState.units.get(id);
		if (canCommand(faction, u)) {
			// Only the first whitespace-separated token is kept. GameUnit.deserializeUnit reads
			// the subfaction back as a single token, so "a b" is stored as "a", and null or blank
			// input becomes "".
			StringTokenizer st = new StringTokenizer(subfaction);
			if (st.hasMoreTokens())
				u.subfaction = st.nextToken();
			else
				u.subfaction = "";
		}
	}

	/**
	 * Returns true if faction can order a change on unit.
	 */
	private boolean canCommand(int faction, GameUnit unit)
	{
		if (unit == null)
			return false;
		// A negative faction may command every unit. Any other faction may command only its own
		// units.
		if (faction < 0)
			return true;
		else if (faction == unit.faction)
			return true;
		else
			return false;
	}

	/*******************************************************************************
	 *        *                 Implementation of GameServerInterface         *
	 *******************************************************************************/

	@Override
	public Map<Integer, GameUnit> getUnits()
	{
		// The live map is returned, not a copy, so callers see changes from later steps.
		return gameState.units;
	}
	
	@Override
	public Map<Integer, GameUnit> getDestroyedUnits()
	{
		return gameState.destroyedUnits;
	}

	@Override
	public GameMap getMap()
	{
		return gameState.map;
	}

	@Override
	public ArrayList<GameShot> getShots()
	{
		return gameState.shots;
	}

	@Override
	public int getFactionHP(int faction)
	{
		return scenario.getFactionHP(faction);
	}

	@Override
	public int getFactionsCount()
	{
		return scenario.getFactionCount();
	}

	@Override
	public synchronized long getTick()
	{
		return gameState.tick;
	}

	/**
	 * This has no effect here, because the tick advances only in doGameStep.
	 */
	@Override
	public void setTick(long tick)
	{
	}

	/**
	 * This has no effect here, because game-over is decided only by the scenario inside
	 * doGameStep.
	 */
	@Override
	public void setGameOver(boolean b)
	{
	}

	@Override
	public synchronized int getWinner()
	{
		return winner;
	}

	/**
	 * This has no effect here, because the winner is set only from the scenario when the game
	 * ends.
	 */
	@Override
	public void setWinner(int winner)
	{
	}
}
