/*
 * Accepts client channels as workers, validates each worker's handshake, assigns it a faction,
 * forwards its text commands to the game server and pushes game state to clients. The worker list
 * and last received state are shared and guarded by this object's monitor. The constructor
 * registers this object as the game's state listener, so newState broadcasts each new state.
 * Clients get state on request only: a "notify" command arms a one-shot flag that the next newer
 * tick clears.
 */
package valnorix.games.lahing2011.server;

import valnorix.games.lahing2011.application.ui.Lahing2011GUI;
import valnorix.games.lahing2011.core.GameServer;
import valnorix.games.lahing2011.core.GameStateInformation;
import valnorix.games.lahing2011.core.GameStateListener;
import valnorix.games.lahing2011.core.Util;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.StringTokenizer;

public class Lahing2011Server implements ServerWorkerMaster, GameStateListener {
	/**
	 * Incremented under the object lock in addServerClient so concurrent connections get distinct
	 * worker IDs.
	 */
	private int WORKER_ID = 0;

	public GameServer game;
	LinkedList<Lahing2011ServerWorker> clients = new LinkedList<Lahing2011ServerWorker>();
	GameStateInformation lastInformation = null;

	public Lahing2011GUI lahingGui;

	/**
	 * Prunes workers that report not good and counts the rest per faction; only factions 0 and 1
	 * are reported to the GUI, when one is set.
	 */
	private synchronized void notifyConnectionCnt() {
		int[] cnt = new int[2];

		// Remove dead channels
		for (Iterator<Lahing2011ServerWorker> it = clients.iterator(); it.hasNext();) {
			Lahing2011ServerWorker worker = it.next();
			if (!worker.isGood()) {
				it.remove();
			} else {
				cnt[worker.faction]++;
			}
		}

		if (lahingGui != null) {
			lahingGui.notifyActiveConnectionsCount(this, cnt[0], cnt[1]);
		}
	}

	@Override
	public void notifyBadWorker(ServerWorker serverWorker) {
		notifyConnectionCnt();
	}

	public Lahing2011Server() throws IOException {
		game = new GameServer();
		game.setGameStateListener(this);
	}

	public boolean addServerClient(ServerChannelInterface client) {
		int workerID;

		// Only the increment is locked; the worker is built and started outside the lock.
		synchronized (this) {
			workerID = WORKER_ID++;
		}

		Lahing2011ServerWorker worker = new Lahing2011ServerWorker(this, workerID, client);

		return worker.startWorker();
	}

	/**
	 * Expected handshake is "lahing2011 <playerName> [faction]", e.g. "lahing2011 bob 1" requests
	 * faction 1. A worker already registered, or any failed check, returns false.
	 */
	public synchronized boolean addServerClient(Lahing2011ServerWorker worker, String handshake) {
		if (clients.contains(worker))
			return false;

		StringTokenizer st = new StringTokenizer(handshake);

		if (!st.hasMoreTokens()) {
			System.out.println("Incomplete handshake: '" + handshake + "'");
			return false;
		}

		String gameName = st.nextToken();

		if (!gameName.equals("lahing2011")) {
			System.out.println("Invalid game ('" + gameName + "'): '" + handshake + "'");
			return false;
		}

		if (!st.hasMoreTokens()) {
			System.out.println("Name missing: '" + handshake + "'");
			return false;
		}
		String playerName = st.nextToken();

		int faction = -1;
		if (st.hasMoreTokens()) {
			String f = st.nextToken();
			try {
				faction = Integer.parseInt(f, 10);
			} catch (Exception e) {
				System.out.println("Invalid preferred faction ('" + f + "'): '"
						+ handshake + "'");
				return false;
			}
			if (faction < 0 || game.getFactionsCount() <= faction) {
				System.out.println("Invalid faction number ('" + faction + "'): '"
						+ handshake + "'");
				return false;
			}
		}

		// With no faction given, selectFaction picks one; -1 means every faction already has a
		// player.
		faction = selectFaction(faction);
		if (faction < 0 || game.getFactionsCount() <= faction) {
			System.out.println("Can't find faction: '"
					+ handshake + "'");
			return false;
		}
		System.out.println("Selected faction " + faction);

		worker.setInformation(playerName, faction);

		GameStateInformation gsi = game.getGameStateInformation();
		// The greeting goes out before the worker joins the list, and the method holds the lock,
		// so newState cannot broadcast to it first.
		worker.sendGreeting(gsi.mapInformation, gsi.stateInformation);

		clients.add(worker);

		notifyConnectionCnt();
		return true;
	}

	private int selectFaction(int preferredFaction) {
		if (preferredFaction >= 0)
			return preferredFaction;

		// Counts players per faction. With two factions and one player in faction 0, the loop
		// below picks faction 1.
		int[] fcnt = new int[game.getFactionsCount()];
		for (Lahing2011ServerWorker i : clients) {
			fcnt[i.getFaction()]++;
		}

		// select the first faction that has no players yet
		int faction = -1;
		for (int i = 0; i < fcnt.length; i++)
			if (fcnt[i] == 0) {
				faction = i;
				break;
			}
		return faction;
	}

	public static final String MOVE = "move";
	public static final String TARGET = "target";
	public static final String NOTIFY = "notify";
	public static final String SET_SUBFACTION = "set_subfaction";

	@Override
	public synchronized void processCommand(ServerWorker serverWorker, String cmd) {
		if (cmd == null)
			return;

		Lahing2011ServerWorker worker = (Lahing2011ServerWorker) serverWorker;

		StringTokenizer st = new StringTokenizer(cmd);
		if (!st.hasMoreTokens())
			return;

		String task = st.nextToken();

		try {
			if (MOVE.equals(task)) {
				int id = Util.getInt(st);
				int x = Util.getInt(st);
				int y = Util.getInt(st);

				game.setUnitDestination(worker.faction, id, x, y);

			} else if (TARGET.equals(task)) {
				int id = Util.getInt(st);
				int target = Util.getInt(st);

				game.setTarget(worker.faction, id, target);
			} else if (NOTIFY.equals(task)) {
				// Sends now if a newer tick is already known; otherwise the next newState sends
				// it.
				worker.notifyTick = true;
				notifyState(worker);
			} else if (SET_SUBFACTION.equals(task)) {
				int id = Util.getInt(st);
				String subfaction = "";
				if (st.hasMoreElements())
					subfaction = st.nextToken();
				game.setSubfaction(worker.faction, id, subfaction);
			}
		} catch (Exception e) {
			System.out.println("Illegal command (faction " + worker.faction + ", worker #" + worker.getId() + "): '"
					+ cmd + "'");
		}
	}

	@Override
	public String getWorkerMasterName() {
		return "L2011Server";
	}

	@Override
	public synchronized void newState(GameStateInformation stateInformation) {
		lastInformation = stateInformation;

		// Prunes dead workers before broadcasting so they are not posted to.
		notifyConnectionCnt();

		for (Lahing2011ServerWorker worker : clients) {
			notifyState(worker);
		}
	}

	private void notifyState(Lahing2011ServerWorker worker) {
		if (lastInformation == null)
			return; // no state received yet
		// Sends only when requested and newer: with lastSentTick 5 and tick 5 nothing is sent and
		// the flag stays set until tick 6 arrives.
		if (worker.notifyTick && worker.lastSentTick < lastInformation.tick) {
			worker.notifyTick = false;
			worker.post(lastInformation.stateInformation);
			worker.lastSentTick = lastInformation.tick;
		}
	}

}
