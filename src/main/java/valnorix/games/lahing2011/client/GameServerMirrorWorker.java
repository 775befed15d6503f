/*
 * Performs the client side of the handshake with a remote game server. It sends the player name
 * and an optional preferred faction, then reads three lines in a fixed order: an acknowledgement
 * carrying the assigned faction and worker id, the map data, and the initial state. The map line
 * goes to the owning GameServerMirror's map reader, and the state line goes through the master's
 * ordinary command processing.
 */
package valnorix.games.lahing2011.client;

import valnorix.games.lahing2011.core.Util;
import valnorix.games.lahing2011.server.ServerChannelInterface;
import valnorix.games.lahing2011.server.ServerWorker;

import java.util.StringTokenizer;

/**
 *
 * Handles low-level connection with the remote game server.
 *
 */
public class GameServerMirrorWorker extends ServerWorker {

    String playerName;

    /**
     * The preferred faction to control.
     */
    int preferredFaction;

    /**
     * Assigned faction.
     */
    int faction;

    /**
     * Assigned server worker ID.
     */
    public int serverWorkerId;

    public GameServerMirrorWorker(GameServerMirror server, int id,
            ServerChannelInterface channel, String clientName, int preferredFaction) {
        super(server, id, channel);
        playerName = clientName;
        this.preferredFaction = preferredFaction;
    }

    @Override
    protected boolean doHandshake() {
        // A negative preferred faction means no preference, so the greeting then ends with the
        // player name.
        String prefFactionString="";
        if(preferredFaction>=0)
            prefFactionString=" "+preferredFaction;
        if (!sendCommand("lahing2011 " + playerName + prefFactionString)) // try to connect to the server.
            return false;

        String line = null;
        try {
            line = readHandShakeCommand("ok-message");
            StringTokenizer st = new StringTokenizer(line);
            // The first token must be "ok"; for example "ok 1 3" assigns faction 1 and worker id
            // 3.
            Util.get(st, "ok");

            faction = Util.getInt(st);
            serverWorkerId=Util.getInt(st);
            // map information
            line = readHandShakeCommand("map data");
            ((GameServerMirror) master).readMapData(line);

            // initial state
            line = readHandShakeCommand("initial state");
            master.processCommand(this, line);

            return true;
        } catch (IllegalStateException e) {
            System.out.println("Last message: '" + line + "'");
            System.out.println("Error: " + e.getMessage());
            return false;
        }
    }

    private String readHandShakeCommand(String typeOfMessage) {
        System.out.println("Waiting " + typeOfMessage + "...");
        String line = readCommand();
        if (line == null) {
            throw new IllegalStateException("Could not read " + typeOfMessage
                    + "!");
        }
        System.out.println("Waiting " + typeOfMessage + "... DONE");
        return line;
    }

}
