/*
 * Loads a two-faction match setup from a scenario properties file and a units file, then runs the
 * respawn and hit-point rules around each game step. Pending spawns are queued as
 * RespawnInformation entries. initStep counts them down and turns the expired ones into units at
 * their faction's respawn point. postStep queues replacements so that live plus pending units of
 * each faction and type reach the configured maximum, and it charges each destroyed unit against
 * its faction's HP. Respawn points and planet control limits are set only when a game state is
 * given.
 */
package valnorix.games.lahing2011.core;

import java.awt.geom.Point2D;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Properties;

public class GameScenario {

    /**
     * HP lost by a faction for each of its destroyed units before the planet bonus is added; read
     * from team.default_damage.
     */
    private int DEFAULT_TEAM_DAMAGE;

    private int FACTION_INITIAL_HP;

    // / team
    private int factionCount;

    private int[] factionHP;
    private Point2D.Double[] factionRespawnPoint;

    // / control points

    public int CP_MAX_CONTROL;

    public int CP_CAPTURE_SPEED;

    // / units

    private int unitTypeCount;

    private GameUnitType[] unitTypes;

    /**
     * The time (in steps) after which a new unit of the given type is spawned.
     */
    private int[] unitTypeRespawnTimes;

    /**
     * The maximal number of units of given type on each team.
     */
    private int[] unitTypeMaxConcurrent;

    /**
     * Queue of pending spawns; initStep removes an entry once its countdown has reached zero and
     * its unit has been added.
     */
    private LinkedList<RespawnInformation> respawns;

    class RespawnInformation {
        public int time = 0;

        public int faction;

        /**
         * Copied from the destroyed unit so that its replacement keeps the same subfaction; it
         * stays empty for units spawned to fill gaps.
         */
        public String subfaction = "";

        public int type;

        public RespawnInformation(int f, int t) {
            faction = f;
            type = t;
        }
    }

    public GameScenario(GameState gameState) throws IOException {
        Properties p = new Properties();
        // The path is resolved against the working directory, so the process must start where the
        // data folder is reachable.
        p.load(new FileInputStream("data/scenario01.txt"));

        DEFAULT_TEAM_DAMAGE = Util.getInt(p, "team.default_damage");
        FACTION_INITIAL_HP = Util.getInt(p, "team.HP");

        CP_MAX_CONTROL = Util.getInt(p, "control_point.max_control");
        CP_CAPTURE_SPEED = Util.getInt(p, "control_point.capture_speed");

        // team setup

        factionCount = 2;
        factionHP = new int[factionCount];
        factionHP[0]=FACTION_INITIAL_HP;
        factionHP[1]=FACTION_INITIAL_HP;

        if (gameState != null) {
            factionRespawnPoint = new Point2D.Double[factionCount];

            double spawnX = Util.getInt(p, "spawn_point.x");
            double spawnY = Util.getInt(p, "spawn_point.y");

            // the second faction spawns at the mirrored point of the map
            factionRespawnPoint[0] = new Point2D.Double(spawnX, spawnY);
            factionRespawnPoint[1] = new Point2D.Double(gameState.map.maxX
                    - spawnX, gameState.map.maxY - spawnY);

            for (GameMapPlanet planet : gameState.map.planets) {
                planet.MAX_CONTROL = CP_MAX_CONTROL;
                planet.CAPTURE_SPEED = CP_CAPTURE_SPEED;
            }
        }

        // unit setup

        unitTypes = GameUnitType.loadUnits("data/units01.txt");
        unitTypeCount = unitTypes.length;

        unitTypeRespawnTimes = new int[unitTypeCount];
        unitTypeMaxConcurrent = new int[unitTypeCount];
        for (int i = 0; i < unitTypeCount; i++) {
            // Property keys are suffixed with the unit type name, such as respawn_time.<name> and
            // max_concurrent.<name>.
            String s = "." + unitTypes[i].name;
            unitTypeRespawnTimes[i] = Util.getInt(p, "respawn_time" + s);
            unitTypeMaxConcurrent[i] = Util.getInt(p, "max_concurrent" + s);
        }

        // respawn mechanism

        respawns = new LinkedList<RespawnInformation>();
        // all units are spawned immediately at the first step
        for (int f = 0; f < factionCount; f++) {
            for (int t = 0; t < unitTypeCount; t++) {
                for (int i = 0; i < unitTypeMaxConcurrent[t]; i++) {
                    RespawnInformation ri = new RespawnInformation(f, t);
                    ri.time = 0;
                    respawns.add(ri);
                }
            }
        }
    }

    public void initStep(GameServer gameServer) {
        Iterator<RespawnInformation> it = respawns.iterator();
        while (it.hasNext()) {
            RespawnInformation ri = it.next();
            // An entry with time T spawns on the (T+1)th call; for example, time 2 goes 2→1, then
            // 1→0, and spawns on the third call.
            if (ri.time > 0) {
                ri.time--;
                continue;
            }
            Point2D.Double point = factionRespawnPoint[ri.faction];
            gameServer.addUnit(ri.faction, ri.type, point.x, point.y,
                    ri.subfaction);
            it.remove();
        }
    }

    public void postStep(GameServer gameServer) {
        // Counts live units and queued spawns for each faction and type, so later steps never
        // queue more than the maximum.
        int[][] cnt = new int[factionCount][unitTypeCount];
        for (GameUnit unit : gameServer.getUnits().values())
            cnt[unit.faction][unit.type]++;
        for (RespawnInformation ri : respawns)
            cnt[ri.faction][ri.type]++;
        int[] capturedPlanets=new int[factionCount];
        for (GameMapPlanet planet : gameServer.getMap().planets)
            if(planet.faction>=0)
                capturedPlanets[planet.faction]++;

        // add respawns to dead units
        for (GameUnit dunit : gameServer.getDestroyedUnits().values())
            if (cnt[dunit.faction][dunit.type] < unitTypeMaxConcurrent[dunit.type]) {
                RespawnInformation ri = new RespawnInformation(dunit.faction,
                        dunit.type);
                ri.subfaction = dunit.subfaction;
                // Taking one off lets a destroyed unit return after exactly respawn_time calls to
                // initStep; for example, a respawn time of 3 spawns on the third call.
                ri.time = unitTypeRespawnTimes[dunit.type] - 1;
                respawns.add(ri);
                cnt[dunit.faction][dunit.type]++;
            }
        
        // each destroyed unit damages its faction, more so for every planet
        // captured by the opposing faction
        for(GameUnit dunit : gameServer.getDestroyedUnits().values()) {
            // The opponent index 1-faction relies on there being exactly two factions; with a
            // default damage of 1 and 2 planets held by the opponent, each loss costs 3 HP.
            int hits=DEFAULT_TEAM_DAMAGE+capturedPlanets[1-dunit.faction];
            factionHP[dunit.faction] -= hits;
        }
        
        // missing units, regardless they were destroyed or not
        for (int f = 0; f < factionCount; f++)
            for (int t = 0; t < unitTypeCount; t++)
                while (cnt[f][t] < unitTypeMaxConcurrent[t]) {
                    RespawnInformation ri = new RespawnInformation(f, t);
                    // A gap not caused by a destruction this step waits the full respawn time, one
                    // step longer than a direct replacement.
                    ri.time = unitTypeRespawnTimes[t];
                    respawns.add(ri);
                    cnt[f][t]++;
                }
    }

    public boolean isGameOver(GameServer gameServer) {
        for (int i = 0; i < factionHP.length; i++) {
            // The game ends as soon as any faction reaches zero or less, even if both do at once.
            if (factionHP[i] <= 0)
                return true;
        }
        return false;
    }

    public int getFactionCount() {
        return factionCount;
    }

    public int getUnitTypeCount() {
        return unitTypeCount;
    }

    public int getFactionHP(int faction) {
        return factionHP[faction];
    }

    public final GameUnitType[] getUnitTypes() {
        return unitTypes;
    }

    /**
     * Returns the id of the faction with more HP. If the HPs are equal, the
     * faction 0 wins by default.
     */
    public int getWinner() {
        // A tie returns faction 0, just as a higher HP for faction 0 does.
        if (getFactionHP(0) == getFactionHP(1))
            return 0;
        else if (getFactionHP(0) > getFactionHP(1))
            return 0;
        else
            return 1;
    }

}
