/*
 * Carries a tick number with map and state text to GameStateListener.newState.
 */
package valnorix.games.lahing2011.core;

public class GameStateInformation
{
	public long		tick;
	public String	mapInformation;
	public String	stateInformation;

	public GameStateInformation(long t, String m, String s)
	{
		tick = t;
		mapInformation = m;
		stateInformation = s;
	}
}
