package valnorix.games.lahing2011.core;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Represents a single planet on the map and handles the flag-related
 * mechanisms.
 * 
 */
public class GameMapPlanet {

    /**
     * Planet number.
     */
    public int id;

    /**
     * X,y coordinates of the planet center.
     */
    public Point2D.Double p;

    /**
     * The radius of the planet.
     */
    public double r;

    /**
     * True if the planet is flag.
     */
    public boolean isFlag;

    /**
     * These are per-instance and not final because deserilizeFlag overwrites MAX_CONTROL from the
     * server. With the defaults, a capture from 0 takes 1000 / 20 = 50 steps.
     */
    public int MAX_CONTROL = 1000;

    public int CAPTURE_SPEED = 20;

    /**
     * The current faction in control of the planet (-1 if not captured).
     */
    public int faction = -1;

    /**
     * The current faction that is trying to capture the planet (if no faction
     * tries, then this attribute should equal to faction field).
     */
    public int capturingFaction = -1;

    /**
     * The current capture progress. A flag is captured when control reaches
     * MAX_CONTROL.
     */
    public int control = 0;

    /**
     * Constructor.
     * 
     * @param id
     *            Planet id.
     * @param x
     *            Center x.
     * @param y
     *            Center y.
     * @param r
     *            Radius.
     * @param isFlag
     *            True if flag.
     */
    public GameMapPlanet(int id, double x, double y, double r, boolean isFlag) {
        this.id = id;
        this.p = new Point2D.Double(x, y);
        this.r = r;
        this.isFlag = isFlag;
    }

    /**
     * Processes the capturing mechanism for the flag. The rules are as follows:
     * <ol>
     * <li>If more than one faction is trying to capture, the control does not
     * change.</li>
     * <li>If no faction is trying to capture, the control decreases when no
     * faction is in control; otherwise the controlling faction gains control.</li>
     * <li>If exactly one faction tries to capture:
     * <ul>
     * <li>If it is the controlling faction, its control increases.</li>
     * <li>If the capturing faction is different from current capturing faction
     * and control is > 0, then control decreases (effectively stalls the
     * capture process); otherwise it increases.</li>
     * <li>If there is an increase and the control reaches MAX_CONTROL, the
     * given faction becomes the controller of the flag.</li>
     * </ul>
     * </li>
     * </ol>
     */
    public void processStep(GameServer server) {
        // Non-flag planets never change their capture state.
        if (!isFlag)
            return;
        int capturing_faction = findCapturingFaction(server);
        // -2 means the flag is contested.
        if (capturing_faction == -2) {
            // at least two factions are trying to capture the flag, the control
            // does not change
            return;
        }
        if (capturing_faction < 0) {
            // no factions are trying to capture: an uncontrolled flag loses
            // control, a controlled one is reinforced by its owner
            if (faction < 0)
                removeControl();
            else
                addControl(faction);
            return;
        }
        // If a controlling faction is present, its control is reinforced even while another
        // faction's earlier progress is recorded.
        if (capturing_faction == faction) {
            // the faction controlling the flag is trying to re-capture
            addControl(faction);
        } else if (capturing_faction != capturingFaction && control > 0) {
            // another faction wishes to capture
            removeControl();
        } else {
            // the capturing faction increases its control
            addControl(capturing_faction);
        }
    }

    /**
     * Checks how many factions have units on the same planet. If only one
     * faction has been found, then it returns the code of the faction; if
     * two or more factions have been found returns -2; if no factions are
     * trying to capture there, returns -1.
     * 
     * @return See method description for return values.
     */
    private int findCapturingFaction(GameServer server) {
        // Every unit's faction must lie in 0..getFactionsCount()-1, or the increment below throws
        // ArrayIndexOutOfBoundsException.
        int[] cnt = new int[server.getFactionsCount()];
        for (GameUnit u : server.getUnits().values()) {
            // Null and dead units do not count toward capturing.
            if (u == null)
                continue;
            if (!u.alive)
                continue;
            if (id == u.onPlanet) {
                cnt[u.faction]++;
            }
        }
        int factionsHereCnt = 0;
        int bestFaction = -1;
        // bestFaction ends as the highest-numbered faction present. It is used only when exactly
        // one faction is present.
        for (int i = 0; i < cnt.length; i++) {
            if (cnt[i] > 0) {
                bestFaction = i;
                factionsHereCnt++;
            }
        }
        if (factionsHereCnt == 1) {
            return bestFaction;
        } else if (factionsHereCnt > 1) {
            return -2;
        } else {
            return -1;
        }
    }

    /**
     * Adds CAPTURE_SPEED units of control for the given faction. If control
     * reaches MAX_CONTROL, then the faction becomes the controller of this
     * flag.
     * 
     * @param new_faction
     *            The capturing faction.
     */
    private void addControl(int new_faction) {
        capturingFaction = new_faction;
        control += CAPTURE_SPEED;
        // Control is capped, so 990 + 20 becomes 1000, not 1010. Ownership changes only on
        // reaching the cap.
        if (control >= MAX_CONTROL) {
            control = MAX_CONTROL;
            faction = new_faction;
        }
    }

    /**
     * Removes CAPTURE_SPEED units of control. If control drops to 0, the flag
     * is no longer controlled by any faction.
     */
    private void removeControl() {
        control -= CAPTURE_SPEED;
        // Reaching 0 drops ownership, but capturingFaction keeps its previous value.
        if (control <= 0) {
            control = 0;
            faction = -1;
        }
    }

    // ////////
    // Networking utilities.
    // ///////
    public static final String FLAG = "flag";

    /**
     * Wire format: "flag id faction capturingFaction maxControl control". The order must match
     * deserilizeFlag.
     */
    public void serializeFlag(StringBuilder sb) {
        Util.append(sb, FLAG);
        Util.append(sb, id);
        Util.append(sb, faction);
        Util.append(sb, capturingFaction);
        Util.append(sb, MAX_CONTROL);
        Util.append(sb, control);
    }

    public static void deserilizeFlag(StringTokenizer st,
            ArrayList<GameMapPlanet> planets) {
        Util.get(st, FLAG);
        int id = Util.getInt(st);
        // The id is used as a list index, so planets must be stored in id order. An unknown id
        // throws IndexOutOfBoundsException.
        GameMapPlanet planet = planets.get(id);
        // Any flag message marks the planet as a flag, whatever the map data said.
        planet.isFlag = true;
        planet.faction = Util.getInt(st);
        planet.capturingFaction = Util.getInt(st);
        planet.MAX_CONTROL = Util.getInt(st);
        planet.control = Util.getInt(st);
    }
}
