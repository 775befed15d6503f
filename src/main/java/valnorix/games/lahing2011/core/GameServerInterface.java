/*
 * Contract for a running game: units and destroyed units keyed by integer, the map, shots,
 * per-faction HP, a tick counter, game-over and winner state, and a GameStateListener hook.
 */
package valnorix.games.lahing2011.core;

import java.util.ArrayList;
import java.util.Map;

public interface GameServerInterface
{
	Map<Integer, GameUnit> getUnits();

	Map<Integer, GameUnit> getDestroyedUnits();

	GameMap getMap();

	ArrayList<GameShot> getShots();

	void addUnit(int faction, int type, double x, double y);

	/**
	 * Commands identify the unit by its faction together with its id.
	 */
	void setUnitDestination(int faction, int id, double x, double y);

	void setTarget(int faction, int id, int targetId);

	void setSubfaction(int faction, int id, String subfaction);

	int getFactionsCount();

	int getFactionHP(int faction);

	void setGameStateListener(GameStateListener listener);

	long getTick();

	void setTick(long tick);

	boolean isGameOver();

	void setGameOver(boolean gameOver);

	int getWinner();

	void setWinner(int winner);
}
