package valnorix.games.lahing2011.core;

import java.lang.reflect.Method;
import java.util.TreeMap;

/** Helpers for the tests: stepping a game and waiting for a condition. */
public class Games
{
	/** Runs n steps of the game, as its own loop does (0.1 s a step). */
	public static void step(GameServer game, int n)
		throws Exception
	{
		// doGameStep is private and reached by reflection; 0.100 is the step length in seconds.
		Method doGameStep = GameServer.class.getDeclaredMethod("doGameStep", double.class);
		doGameStep.setAccessible(true);
		for (int i = 0; i < n; i++)
			doGameStep.invoke(game, 0.100);
	}

	/** Adds a unit and returns it. */
	public static GameUnit add(GameServer game, int faction, int type, double x, double y)
	{
		// The cast assumes getUnits is a TreeMap and that the new unit has the highest id; the
		// lock keeps other adds out between the two.
		synchronized (game) {
			game.addUnit(faction, type, x, y);
			return ((TreeMap<Integer, GameUnit>)game.getUnits()).lastEntry().getValue();
		}
	}

	/** Adds count units to the faction and leaves all its units at 0 HP. */
	public static void killFaction(GameServer game, int faction, int count)
	{
		// The lock keeps a running game loop from stepping between the adds and the zeroing.
		synchronized (game) {
			for (int i = 0; i < count; i++)
				game.addUnit(faction, 0, 6400, 100);
			for (GameUnit u : game.getUnits().values())
				if (u.faction == faction)
					u.HP = 0;
		}
	}

	public interface Condition
	{
		boolean holds() throws Exception;
	}

	/** Waits at most ten seconds for the condition; returns whether it holds. */
	public static boolean waitFor(Condition condition)
		throws Exception
	{
		// It polls every 10 ms; past ten seconds it returns false without checking again.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end)
				return false;
			Thread.sleep(10);
		}
		return true;
	}
}
