package valnorix.games.lahing2011.server;

public interface ServerChannelInterface {
	// return null if connection closed
	String readCommand();

	// has to be thread safe!!!
	boolean sendCommand(String cmd);

	// has to be thread safe!!!
	void close();
}
