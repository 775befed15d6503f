package valnorix.games.lahing2011.client;

import valnorix.games.lahing2011.core.GameMap;
import valnorix.games.lahing2011.core.GameServerInterface;
import valnorix.games.lahing2011.core.GameShot;
import valnorix.games.lahing2011.core.GameState;
import valnorix.games.lahing2011.core.GameStateListener;
import valnorix.games.lahing2011.core.GameUnit;
import valnorix.games.lahing2011.core.Util;
import valnorix.games.lahing2011.server.ServerChannelInterface;
import valnorix.games.lahing2011.server.ServerWorker;
import valnorix.games.lahing2011.server.ServerWorkerMaster;

import java.util.ArrayList;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

/**
 * Serves as the "mirror" of the remote game server.
 */
public class GameServerMirror implements GameServerInterface,
        ServerWorkerMaster {
    /**
     * Channel given by the caller, assumed already connected; the worker created in init reads
     * from and writes to it.
     */
    private ServerChannelInterface channel;

    public GameServerMirrorWorker worker;

    private long tick;

    private boolean isGameOver;

    private int winner;

    private GameMap map;

    private TreeMap<Integer, GameUnit> units = new TreeMap<Integer, GameUnit>();

    private TreeMap<Integer, GameUnit> destroyedUnits = new TreeMap<Integer, GameUnit>();

    private ArrayList<GameShot> shots = new ArrayList<GameShot>();

    /**
     * HP of the factions.
     */
    public int[] factionHP = new int[0];

    // / Used for notifying the game viewer/player about state change.
    private GameStateListener listener;

    /**
     * Creates and opens connection to the server.
     * 
     * @param channel
     *            The channel used by the server.
     * @param clientName
     *            The name of this player. Used by registration.
     */
    public GameServerMirror(ServerChannelInterface channel, String clientName) {
        init(channel, clientName, -1);
    }

    /**
     * Creates and opens connection to the server.
     * 
     * @param channel
     *            The channel used by the server.
     * @param clientName
     *            The name of this player. Used by registration.
     * @param preferredFaction
     *            The preferred faction to control. (-1 means do not care)
     */
    public GameServerMirror(ServerChannelInterface channel, String clientName,
            int preferredFaction) {
        init(channel, clientName, preferredFaction);
    }

    /**
     * Initializes the channel and starts the worker, which performs the
     * handshake (registration) with the server.
     * 
     * @param channel
     *            The channel used by the server.
     * @param clientName
     *            The name of this player. Used by registration.
     * @param preferredFaction
     *            The preferred faction to control. (-1 means do not care)
     */
    protected void init(ServerChannelInterface channel, String clientName,
            int preferredFaction) {
        // assume that the channel is already connected.
        this.channel = channel;

        // fire & forget style.
        worker = new GameServerMirrorWorker(this, 0, this.channel, clientName,
                preferredFaction);
        worker.startWorker();
    }

    @Override
    public String getWorkerMasterName() {
        return "L2011Client";
    }

    @Override
    public synchronized void setGameStateListener(GameStateListener gl) {
        listener = gl;
    }

    /**
     * Runs under this object's lock, so one server line is applied at a time. A line that fails to
     * parse is only logged and dropped, with no listener call and no "notify" sent.
     */
    @Override
    public synchronized void processCommand(ServerWorker workerThread,
            String line) {
        try {
            GameState.deserializeState(line, this);
            if (listener != null) {
                // The listener gets null rather than a state object, so it has to read the new
                // state back through this mirror's getters.
                listener.newState(null);
            }
            // Sent only after a line was applied without error.
            worker.post("notify");
        } catch (Exception e) {
            System.out.println("Illegal command: '" + line + "'");
        }
    }

    /**
     * Processes the "map" command received from the server and creates the map
     * on the client.
     */
    public void readMapData(String mapData) {
        // Replaces the map wholesale. The new planets start uncaptured until flag data sets them.
        map = GameMap.deserializeMap(new StringTokenizer(mapData));
    }

    public int getFaction() {
        return worker.faction;
    }

    @Override
    public Map<Integer, GameUnit> getUnits() {
        // Returns the internal map itself, not a copy. Its contents change while processCommand
        // holds this object's lock.
        return units;
    }

    @Override
    public Map<Integer, GameUnit> getDestroyedUnits() {
        return destroyedUnits;
    }

    @Override
    public GameMap getMap() {
        return map;
    }

    @Override
    public ArrayList<GameShot> getShots() {
        return shots;
    }

    /**
     * The client never adds units; the server owns unit creation.
     */
    @Override
    public void addUnit(int faction, int type, double x, double y) {
        // NOP
    }

    @Override
    public void setUnitDestination(int faction, int id, double x, double y) {
        // The faction argument is not sent; the server gets only the unit id. Coordinates are
        // truncated toward zero, so (12.9, -3.7) goes out as 12 and -3.
        StringBuilder sb = new StringBuilder();
        Util.append(sb, "move");
        Util.append(sb, id);
        Util.append(sb, (int) x);
        Util.append(sb, (int) y);
        worker.post(sb.toString());
    }

    @Override
    public void setTarget(int faction, int id, int targetId) {
        // The faction argument is ignored here too.
        StringBuilder sb = new StringBuilder();
        Util.append(sb, "target");
        Util.append(sb, id);
        Util.append(sb, targetId);
        worker.post(sb.toString());
    }

    @Override
    public void setSubfaction(int faction, int id, String subfaction) {
        StringBuilder sb = new StringBuilder();
        Util.append(sb, "set_subfaction");
        Util.append(sb, id);
        Util.append(sb, subfaction);
        worker.post(sb.toString());
    }

    @Override
    public int getFactionsCount() {
        // factionHP starts empty, so this is 0 until a state from the server sets it.
        return factionHP.length;
    }

    @Override
    public int getFactionHP(int faction) {
        // Throws ArrayIndexOutOfBoundsException for a faction outside 0..getFactionsCount()-1.
        return factionHP[faction];
    }

    @Override
    public long getTick() {
        return tick;
    }

    @Override
    public void setTick(long tick) {
        this.tick = tick;
    }

    /**
     * Only this getter is synchronized; the other state getters read fields without the lock.
     */
    @Override
    public synchronized boolean isGameOver() {
        return isGameOver;
    }

    @Override
    public void setGameOver(boolean gameOver) {
        isGameOver = gameOver;
    }

    @Override
    public int getWinner() {
        return winner;
    }

    @Override
    public void setWinner(int winner) {
        this.winner = winner;
    }

    /**
     * Bad-worker notifications are ignored.
     */
    @Override
    public void notifyBadWorker(ServerWorker w) {
    }
}
