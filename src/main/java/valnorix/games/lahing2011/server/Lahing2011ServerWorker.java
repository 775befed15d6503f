/*
 * Game-specific worker that reads one handshake line and lets the server decide whether to accept
 * the client. Once accepted, it queues a three-line greeting through the inherited sender.
 */
package valnorix.games.lahing2011.server;

public class Lahing2011ServerWorker extends ServerWorker {
	Lahing2011Server server;
	String playerName;
	int faction;

	long lastSentTick = -1;

	// set when the client asked for the next state
	boolean notifyTick = false;

	public Lahing2011ServerWorker(Lahing2011Server server, int workerID, ServerChannelInterface client) {
		super(server, workerID, client);

		this.server = server;
	}

	@Override
	protected boolean doHandshake() {
		System.out.println("Waiting for handshake..");

		String handshake = readCommand();
		if (handshake == null)
			return false;

		// The server alone decides acceptance. A false result makes startWorker close the channel
		// without starting any threads.
		return server.addServerClient(this, handshake);
	}

	public void sendGreeting(String mapInformation, String stateInfromation) {
		post("ok " + faction + " " + workerID);
		post(mapInformation);
		post(stateInfromation);
	}

	public void setInformation(String playerName, int faction) {
		this.playerName = playerName;
		this.faction = faction;
	}

	public int getFaction() {
		return faction;
	}
}
