/*
 * Callback for GameStateInformation snapshots, attached through
 * GameServerInterface.setGameStateListener.
 */
package valnorix.games.lahing2011.core;

public interface GameStateListener
{
	public void newState(GameStateInformation gameStateInformation);
}
