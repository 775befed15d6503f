/*
 * Callbacks a worker uses to name itself, deliver commands and report failure.
 */
package valnorix.games.lahing2011.server;

public interface ServerWorkerMaster {
	String getWorkerMasterName();

	void processCommand(ServerWorker serverWorker, String cmd);

	void notifyBadWorker(ServerWorker serverWorker);
}
