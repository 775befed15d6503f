package valnorix.games.lahing2011.core;

import java.awt.geom.Point2D;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Describes the map instance to be played on.
 * 
 */
public class GameMap {

    /**
     * Property keys. Planet keys are built as MAP_PLANETS + index + suffix, so planet 2's x comes
     * from "map.planets.2.x".
     */
    public static final String MAP_WIDTH = "map.width";
    public static final String MAP_HEIGHT = "map.height";
    public static final String MAP_PLANETS_COUNT = "map.planets.count";
    public static final String MAP_PLANETS = "map.planets.";
    public static final String MAP_PLANET_X = ".x";
    public static final String MAP_PLANET_Y = ".y";
    public static final String MAP_PLANET_R = ".r";
    public static final String MAP_PLANET_IS_FLAG = ".is_flag";

    /**
     * Maximal X coordinate of the map.
     */
    public int maxX;

    /**
     * Maximal Y coordinate of the map.
     */
    public int maxY;

    /**
     * List of planets on the map.
     */
    public ArrayList<GameMapPlanet> planets = new ArrayList<GameMapPlanet>();

    /**
     * Used only by deserializeMap, which fills the fields directly.
     */
    private GameMap() {

    }

    /**
     * Creates a map from the given map properties file.
     * 
     * @param mapFile
     *            The map file to use.
     * @throws IOException
     */
    public GameMap(String mapFile) throws IOException {
        load(new FileInputStream(mapFile));
    }

    /**
     * Loads the map data from the properties stream.
     * 
     * @param is
     *            The stream.
     * @throws IOException
     */
    private void load(FileInputStream is) throws IOException {
        Properties p = new Properties();
        p.load(is);

        maxX = Util.getInt(p, MAP_WIDTH);
        maxY = Util.getInt(p, MAP_HEIGHT);

        int planetCount = Util.getInt(p, MAP_PLANETS_COUNT);

        // Planet ids equal their list positions (0..count-1). GameMapPlanet.deserilizeFlag relies
        // on this when it looks up planets by id.
        for (int i = 0; i < planetCount; i++) {
            String s = MAP_PLANETS + i;
            int x = Util.getInt(p, s + MAP_PLANET_X);
            int y = Util.getInt(p, s + MAP_PLANET_Y);
            int r = Util.getInt(p, s + MAP_PLANET_R);
            boolean flag = Util.getBoolean(p, s + MAP_PLANET_IS_FLAG);

            planets.add(new GameMapPlanet(i, x, y, r, flag));
        }
    }

    /**
     * Returns the planet id that lies at the given location in the map. If
     * multiple planets overlap at the location, returns the _last_ planet id.
     * If no planets lie at the location, returns -1.
     * 
     * @param p
     *            The point to analyze.
     * @return Planet id, or -1 if no planet at the given location.
     */
    public int getPlanetId(Point2D.Double p) {
        // Scans from the end, so the last of several overlapping planets wins.
        for (int i = planets.size() - 1; i >= 0; i--) {
            GameMapPlanet planet = planets.get(i);
            GameVector d = new GameVector(p, planet.p);
            // A result of zero also counts as a hit, so a point lying exactly on the radius
            // belongs to the planet.
            if (d.compareLength(planet.r) <= 0) {
                return planet.id;
            }
        }
        return -1;
    }

    // //////////////////////////////
    // Network utility stuff.
    // //////////////////////////////
    public static final String MAP = "map";
    public static final String PLANET = "planet";

    /**
     * Prepares a serialized representation of the planet information (for
     * network).
     * 
     * @param sb
     *            The string builder where to do the preparation.
     */
    public void serializeMap(StringBuilder sb) {
        // Wire format: "map maxX maxY n", then n times "planet id x y r isFlag". Centre and radius
        // are truncated to int, so a radius of 12.8 goes out as 12. The order must match
        // deserializeMap.
        Util.append(sb, MAP);
        Util.append(sb, maxX);
        Util.append(sb, maxY);
        Util.append(sb, planets.size());
        for (GameMapPlanet p : planets) {
            Util.append(sb, PLANET);
            Util.append(sb, p.id);
            Util.append(sb, (int) p.p.x);
            Util.append(sb, (int) p.p.y);
            Util.append(sb, (int) p.r);
            Util.append(sb, p.isFlag);
        }
    }

    /**
     * Reads a serialized representation of the planet information (from
     * network).
     * 
     * @param st
     *            The tokenizer for reading the map information.
     * 
     * @return The instance of the map.
     */
    public static GameMap deserializeMap(StringTokenizer st) {
        // Tokens are read in exactly the order serializeMap writes them.
        Util.get(st, MAP);
        GameMap m = new GameMap();
        m.maxX = Util.getInt(st);
        m.maxY = Util.getInt(st);
        int planetCnt = Util.getInt(st);
        for (int i = 0; i < planetCnt; i++) {
            Util.get(st, PLANET);
            int id = Util.getInt(st);
            int x = Util.getInt(st);
            int y = Util.getInt(st);
            int r = Util.getInt(st);
            boolean isFlag = Util.getBoolean(st);
            // Capture state is not part of the map message. Each planet starts with faction -1 and
            // control 0 until flag messages arrive.
            m.planets.add(new GameMapPlanet(id, x, y, r, isFlag));
        }
        return m;
    }

}
