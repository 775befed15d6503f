/*
 * Pairs each client channel with two threads. A receiver thread forwards incoming lines to a
 * master, and a daemon sender thread drains a shared queue. The shared good flag stops both loops,
 * and any read or write failure clears it, closes the channel and wakes the sender. Call
 * startWorker once: the handshake runs on the caller's thread before either thread exists.
 */
package valnorix.games.lahing2011.server;

import java.util.LinkedList;

public class ServerWorker extends Thread {
	private boolean LOG_COMMUNICATION = false;

	boolean good = true;

	protected ServerWorkerMaster master;

	ServerChannelInterface channel;

	int workerID = -1;

	LinkedList<String> sendQueue = new LinkedList<String>();

	class Sender extends Thread {
		public Sender() {
			setDaemon(true);
			start();
		}

		public void run() {
			System.out.println(getWorkerName() + "=started sender...");
			while (good) {
				String cmd = null;

				synchronized (sendQueue) {
					if (!good)
						continue;

					if (sendQueue.isEmpty()) {
						try {
							// Waits only while the queue is empty. Emptiness is rechecked after
							// waking because setBad also notifies.
							sendQueue.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					if (!sendQueue.isEmpty()) {
						// post pushes at the head, so taking from the tail sends lines in the
						// order they were posted.
						cmd = sendQueue.removeLast();
					}
				}

				if (cmd != null) {
					sendCommand(cmd);
				}
			}
			System.out.println(getWorkerName() + "=stopped sender");
		}
	}

	Sender senderThread;

	public ServerWorker(ServerWorkerMaster master, int workerID, ServerChannelInterface channel) {
		this.master = master;
		this.workerID = workerID;
		this.channel = channel;

		setDaemon(true);
	}

	public boolean startWorker() {
		if (!doHandshake()) {
			setBad();
			return false;
		}

		senderThread = new Sender();
		start();
		return true;
	}

	protected boolean doHandshake() {
		return true;
	}

	public void run() {
		System.out.println(getWorkerName() + "=started receiver...");
		while (good) {
			String cmd = readCommand();
			// A null read has already cleared good, so the loop ends on its next check.
			if (cmd == null)
				continue;
			master.processCommand(this, cmd);
		}
		System.out.println(getWorkerName() + "=stopped receiver");
	}

	protected String readCommand() {
		String cmd = channel.readCommand();
		// A null from the channel is treated as a lost connection, and the master is told about
		// the failed worker.
		if (cmd == null) {
			setBad();
			master.notifyBadWorker(this);
			return null;
		}
		if (LOG_COMMUNICATION)
			System.out.println(getWorkerName() + "<" + cmd);
		return cmd;
	}

	// Returns true if command was sent
	protected boolean sendCommand(String cmd) {
		if (!good)
			return false;

		if (LOG_COMMUNICATION)
			System.out.println(getWorkerName() + ">" + cmd);
		if (!channel.sendCommand(cmd + "\n")) {
			setBad();
			return false;
		}
		return true;
	}

	protected String getWorkerName() {
		return "#" + master.getWorkerMasterName() + "." + workerID;
	}

	private void setBad() {
		good = false;
		// wake the sender so it can stop
		synchronized (sendQueue) {
			sendQueue.notify();
		}
		channel.close();
	}

	public boolean isGood() {
		return good;
	}

	public synchronized void post(String cmd) {
		if (!good)
			return;
		if (cmd == null)
			return;
		synchronized (sendQueue) {
			sendQueue.push(cmd);
			sendQueue.notifyAll();
		}
	}
}
