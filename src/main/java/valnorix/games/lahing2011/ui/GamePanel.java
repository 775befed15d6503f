/*
 * Draws a live view of the game held behind a server interface and turns mouse and key input into
 * orders for that server. A daemon thread asks for a repaint every 100 ms. Each paint holds the
 * server's monitor, refreshes the displayed units, derives a world-to-screen scale from the panel
 * size and map bounds, then draws planets, units, shots and overlays in that order. Mouse drags
 * build a rectangle selection of unit ids guarded by a separate mouse lock, right clicks send move
 * or attack orders, and number keys store or recall subfaction groups. Where both the panel's
 * monitor and the mouse lock are taken, the panel's monitor is taken first.
 */
package valnorix.games.lahing2011.ui;

import valnorix.games.lahing2011.core.GameMap;
import valnorix.games.lahing2011.core.GameMapPlanet;
import valnorix.games.lahing2011.core.GameScenario;
import valnorix.games.lahing2011.core.GameServerInterface;
import valnorix.games.lahing2011.core.GameShot;
import valnorix.games.lahing2011.core.GameUnit;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.util.Map;
import java.util.TreeSet;

import javax.swing.JPanel;

public class GamePanel extends JPanel implements Runnable, MouseListener, MouseMotionListener, KeyListener 
{  
    
    /**
     * Indexed directly by faction number, so only factions 0 (red) and 1 (blue) have a colour;
     * negative factions use NO_FACTION_COLOR instead.
     */
    private Color[] FACTION_COLOR = {Color.RED, Color.BLUE};
    
    private Color NO_FACTION_COLOR = Color.GRAY;
    
    /**
     * Dash pattern of 1 px drawn and 2 px skipped, used for the dotted weapon range circles.
     */
    static final float dash1[] = {1.0f, 2.0f};
    static final BasicStroke dashed = new BasicStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f, dash1, 0.0f);
    
    private static final long serialVersionUID = 8189912010891405862L;
    
    private Thread thread;
    
    private GameServerInterface server;

    private UIUnits uiunits;
    
    /**
     * Used only to look up the range of a unit's type by index when drawing range circles.
     */
    private GameScenario scenario = new GameScenario(null);
    
    /**
     * Key events are taken from the given component, not from the panel itself. The repaint thread
     * starts last, after all fields are set, and is a daemon so it does not keep the JVM running
     * on its own.
     */
    public GamePanel(GameServerInterface server, Component keyEventSource) throws IOException
    {
        setBackground(Color.BLACK);
        this.server = server;
        this.uiunits = new UIUnits(); 
        addMouseListener(this);
        addMouseMotionListener(this);
        keyEventSource.addKeyListener(this);
        
        thread = new Thread(this);
        thread.setDaemon(true);
        thread.start();
    }

    public void run() 
    {
        // Runs for the life of the program; an interrupt is printed and the loop simply continues.
        while (true)
        {
            repaint();
            try 
            {
                // 1000/10 ms gives about ten repaint requests per second.
                Thread.sleep(1000/10);
            } 
            catch (InterruptedException e) 
            {
                e.printStackTrace();
            }
        }
    }

    public void paint(Graphics g) 
    {
        super.paint(g);

        Graphics2D g2 = (Graphics2D) g;

        // Spaceships move in update/tick time, but we paint many times
        // between ticks.
        // This will cause jerky movement.
        // It is real time that now matters for positions.
        synchronized(server)
        {
            // uiunits must be refreshed before drawing, and initializePainting must run before any
            // w2s call because it sets the scale and offsets that w2s and s2w read. Holding the
            // server lock keeps the units, map and shots unchanged during the whole frame.
            uiunits.update(server);
            initializePainting(g2);
            drawMap(g2);
            drawUnits(g2);
            drawDamages(g2);
            drawInformation(g2);
        }
    }

    //
    // Apply these values in paint method after calling 'update' UIUnits
    //
    boolean T_INITIALIZED = false;
    int T_DRAW_X0;
    int T_DRAW_Y0;
    double T_SCALE;
    int T_BORDER;
    int T_SELECTION_BORDER = 2;
    Font T_SCORE_FONT;
    Stroke stroke2 = new BasicStroke(2);
    
    /**
     * Recomputed on every paint so the map follows panel resizes. Example: a panel 810x615 with
     * map bounds 800x600 gives mapW 800 and mapH 595, so r_x is 1.0, r_y is about 0.992 and the
     * scale is about 0.992. Math.max keeps the area at least 1 px when the panel is tiny.
     */
    private void initializePainting(Graphics2D g2)
    {
        T_BORDER = 5;
        T_DRAW_X0 = T_BORDER;
        // The extra 10 px at the top leave a strip for the score line, which drawGameInformation
        // writes at baseline 12.
        T_DRAW_Y0 = 10 + T_BORDER;

        int mapW = Math.max(getWidth()-T_DRAW_X0-T_BORDER, 1);
        int mapH = Math.max(getHeight()-T_DRAW_Y0-T_BORDER, 1);
        
        double r_x = (double)mapW / server.getMap().maxX;
        double r_y = (double)mapH / server.getMap().maxY;
        
        // Taking the smaller ratio keeps the aspect ratio and fits the whole map in both
        // directions.
        T_SCALE = Math.min(r_x, r_y);
        
        T_SCORE_FONT = new Font("Arial", Font.BOLD, 10);

        T_INITIALIZED = true;
    }
    
    private void drawMap(Graphics2D g2)
    {
        GameMap map = server.getMap();

        for(GameMapPlanet planet: map.planets)
        {
            Point ps = w2s(planet.p);
            int rs = (int)(planet.r * T_SCALE);
            
            Color planetColor = Color.YELLOW;
            
            g2.setColor(planetColor);
            g2.fillOval(ps.x-rs, ps.y-rs, 2*rs, 2*rs);
            
            g2.setColor(Color.GRAY);
            g2.drawOval(ps.x-rs, ps.y-rs, 2*rs, 2*rs);
            
            if(planet.isFlag)
            {
                Stroke oldS = g2.getStroke();
                
                // Draw the capturing process
                // capturingFaction < 0 means no capture
                if(planet.capturingFaction >= 0)
                {
                    // Maps control onto 0..2*rs pixels; multiplying before dividing keeps integer
                    // precision. Example: rs 20, control 30 of 100 gives 12; the left half is
                    // painted in the capturer's colour, then a planet-coloured oval of half-width
                    // 8 covers its inner part, leaving a 12 px wide band. With control 75, filled
                    // is 30, so the coloured oval of half-width 10 extends the band 10 px past the
                    // centre.
                    int filled = 2 * rs * planet.control / planet.MAX_CONTROL;
                    
                    if(filled < rs)
                    {
                        g2.setColor(getFactionColor(planet.capturingFaction));
                        g2.fillArc(ps.x-rs, ps.y-rs, 2*rs, 2*rs, 90, 180);
                        
                        int rs2 = rs-filled;
                        
                        g2.setColor(planetColor);
                        g2.fillOval(ps.x-rs2, ps.y-rs, 2*rs2, 2*rs);
                        
                    } else {
                        g2.setColor(getFactionColor(planet.capturingFaction));
                        g2.fillArc(ps.x-rs, ps.y-rs, 2*rs, 2*rs, 90, 180);

                        int rs2 = filled-rs;
                        g2.fillOval(ps.x-rs2, ps.y-rs, 2*rs2, 2*rs);
                    }
                }
                
                // A thick white ring marks a flag planet that is owned by a faction.
                if(planet.faction >= 0)
                {
                    g2.setStroke(stroke2);
                    g2.setColor(Color.WHITE);
                    g2.drawOval(ps.x-rs, ps.y-rs, 2*rs, 2*rs);
                    
                    g2.setStroke(oldS);
                }
                
                // Flag cross
                g2.setColor(Color.BLACK);
                g2.drawLine(ps.x-5, ps.y-5, ps.x+5, ps.y+5);
                g2.drawLine(ps.x-5, ps.y+5, ps.x+5, ps.y-5);
            }
        }
    }
    
    /**
     * Two passes, so every range circle and real-position marker lies under all unit bodies. Map
     * iteration is in ascending key order, so units with higher ids are painted on top.
     */
    private void drawUnits(Graphics2D g2)
    {
        for(Map.Entry<Integer, UIUnit> e: uiunits.units.entrySet())
        {
            UIUnit u = e.getValue();
            drawUnitRealLocation(g2, u);
        }

        for(Map.Entry<Integer, UIUnit> e: uiunits.units.entrySet())
        {
            UIUnit u = e.getValue();
            drawUnit(g2, u);
        }
    }
    
    private Color getFactionColor(int faction)
    {
        if(faction < 0)
        {
            return NO_FACTION_COLOR;
        }
        
        return FACTION_COLOR[faction];
    }
    
    /**
     * uiunit.p is the displayed position and unit.p is the position reported by the server. A line
     * joins the two, and a small dot marks the reported one. The range circle is centred on the
     * reported position.
     */
    private void drawUnitRealLocation(Graphics2D g2, UIUnit uiunit)
    {
        GameUnit unit = uiunit.unit;
        Point p = w2s(uiunit.p);
        Point p_real = w2s(unit.p);

        Color color = getFactionColor(unit.faction);
        
        // The range of the unit's type is scaled like any world length, with no offset.
        int range = (int)Math.round(w2s(scenario.getUnitTypes()[unit.type].range));
        
        // Range
        g2.setColor(color);
        Stroke oldStroke = g2.getStroke();
        g2.setStroke(dashed);
        g2.drawOval(p_real.x - range, p_real.y-range, 2*range, 2*range);
        g2.setStroke(oldStroke);
        
        // Real position
        int pointRadius = 3;
        g2.setColor(color);
        g2.drawLine(p.x, p.y, p_real.x, p_real.y);
        g2.fillOval(p_real.x - pointRadius, p_real.y - pointRadius, 2*pointRadius, 2*pointRadius);
        
        g2.setColor(Color.BLACK);
        g2.drawOval(p_real.x - pointRadius, p_real.y - pointRadius, 2*pointRadius, 2*pointRadius);
    }
    
    private void drawUnit(Graphics2D g2, UIUnit uiunit)
    {
        GameUnit unit = uiunit.unit;
        Point p = w2s(uiunit.p);

        Color color = getFactionColor(unit.faction);
        // True for an allied unit whose group name belongs to another player; such units get a
        // thicker light grey outline.
        boolean isAllysExclusive = isAlly(uiunit.unit) && !isSelectableSubfaction(uiunit.unit);
        String subfactionS = extractSubfaction(uiunit.unit);
        boolean onPlanet = uiunit.unit.isOnPlanet();
        
        g2.setColor(color);
        
        // Units on a planet are drawn as squares, others as circles, both sized by the unit's
        // screen dimensions.
        if(onPlanet)
            g2.fillRect(p.x-uiunit.scrW2, p.y-uiunit.scrH2, uiunit.scrW, uiunit.scrH);
        else
            g2.fillOval(p.x-uiunit.scrW2, p.y-uiunit.scrH2, uiunit.scrW, uiunit.scrH);
        
        Stroke oldS = g2.getStroke();
        if(!isAllysExclusive)
        {
            g2.setColor(Color.GRAY);
        }
        else
        {
            g2.setStroke(stroke2);
            g2.setColor(Color.LIGHT_GRAY);
        }
        if(onPlanet)
            g2.drawRect(p.x-uiunit.scrW2, p.y-uiunit.scrH2, uiunit.scrW, uiunit.scrH);
        else
            g2.drawOval(p.x-uiunit.scrW2, p.y-uiunit.scrH2, uiunit.scrW, uiunit.scrH);

        g2.setStroke(oldS);
        
        // hp bar
        int HP_w2 = uiunit.scrW2;
        int HP_h2 = 2;
        int HP_x = p.x-HP_w2 + 1;
        int HP_y = p.y-HP_h2;
        int HP_w = uiunit.scrW - 1;
        int HP_h = 2 * HP_h2;
        // Example: scrW 20 gives HP_x at p.x-9 and HP_w 19; at 50 of 100 HP, 19*50/100 is 9, so 9
        // px are green and 10 px red.
        int HP_filled = HP_w * unit.HP / unit.MAX_HP;
        g2.setColor(Color.BLACK);
        g2.drawRect(HP_x-1, HP_y-1, HP_w+1, HP_h+1);
        
        g2.setColor(Color.GREEN);
        g2.fillRect(HP_x, HP_y, HP_filled, HP_h);
        g2.setColor(Color.RED);
        g2.fillRect(HP_x+HP_filled, HP_y, HP_w-HP_filled, HP_h);
        
        // Subfaction
        if(subfactionS != null)
        {
            g2.setColor(Color.ORANGE);
            // Only groups of this player are labelled, and only with the part after the dot.
            g2.drawString(subfactionS, p.x, p.y);
        }
    }
    
    /**
     * Looking in destroyed units too means a shot whose target has just died is still drawn. Shots
     * whose units cannot be found are skipped.
     */
    private void drawDamages(Graphics2D g2)
    {
        for(GameShot shot: server.getShots())
        {
            GameUnit fromUnit = findUnit(shot.fromId);
            GameUnit toUnit = findUnit(shot.toId);
            
            if(fromUnit != null && toUnit != null)
            {
                Color c = getFactionColor(fromUnit.faction);
                Point from = w2s(fromUnit.p);
                Point to = w2s(toUnit.p);
                
                g2.setColor(c);
                // The 1 px inset on each end keeps the line slightly off the exact unit centres.
                g2.drawLine(from.x+1, from.y+1, to.x-1, to.y-1);
            }
        }
    }
    
    private void drawInformation(Graphics2D g2)
    {
        drawMouseRectangle(g2);
        drawSelectedUnits(g2);
        drawGameInformation(g2);
    }
    
    /**
     * Shows both the committed selection and units inside an active drag, each framed
     * T_SELECTION_BORDER px outside its body.
     */
    private void drawSelectedUnits(Graphics2D g2)
    {
        TreeSet<Integer> selected = calculateMouseSelected();
        
        g2.setColor(Color.GREEN);
        
        for(Integer i: selected)
        {
            UIUnit unit = uiunits.units.get(i);
            if(unit == null)
            {
                // selected units are 'not updated data' so it can be that the unit
                // has been destroyed and removed already from uiunits.units
                continue;
            }

            Rectangle unitRect = calculateUnitRect(unit);
            
            g2.drawRect(unitRect.x-T_SELECTION_BORDER, unitRect.y-T_SELECTION_BORDER, 
                    unitRect.width+2*T_SELECTION_BORDER, unitRect.height+2*T_SELECTION_BORDER);
        }
    }
    
    /**
     * The two faction totals go at x 5 and x 55, and the tick count with any winner text at x 155,
     * all on baseline 12.
     */
    private void drawGameInformation(Graphics2D g2)
    {
        g2.setFont(T_SCORE_FONT);

        for(int team=0; team<2; team++)
        {
            g2.setColor(getFactionColor(team));
            g2.drawString(""+server.getFactionHP(team), 5+50*team, 12);
        }
        
        String winnerS = "";
        if(server.isGameOver())
        {
            String[] factionNames = {"RED", "BLUE"};
            // getWinner is used as an index into the two names.
            winnerS = "  Game over - winner is "+factionNames[server.getWinner()];
        }
        
        g2.setColor(Color.WHITE);
        g2.drawString(""+server.getTick()+winnerS, 155, 12);
    }
    
    private void drawMouseRectangle(Graphics2D g2)
    {
        Rectangle r = null;
        // The drag points are written from mouse handlers, so they are read under the same lock.
        synchronized(m_mouseLock)
        {
            r = calculateMouseSelectionRectangle();
        }
        if(r == null)
        {
            return;
        }

        g2.setColor(Color.GREEN);
        g2.drawRect(r.x, r.y, r.width, r.height);
    }
    
    /*
     * Searches unit with given ID from active or destroyed units.
     */
    private GameUnit findUnit(int id)
    {
        // Active units are checked first; destroyed units are the fallback.
        GameUnit u = server.getUnits().get(id);
        if(u != null)
        {
            return u;
        }
        return server.getDestroyedUnits().get(id);
    }
    
    /*
     * Converts world position to screen position to be used in drawing.
     */
    private Point w2s(Point2D.Double p)
    {
        // Example: with offsets 5 and 15 and scale 0.5, the world point (100, 40) maps to screen
        // (55, 35).
        double x = T_DRAW_X0 + p.getX() * T_SCALE;
        double y = T_DRAW_Y0 + p.getY() * T_SCALE;
        return new Point((int)Math.round(x), (int)Math.round(y));
    }
    
    private double w2s(double value)
    {
        // For lengths such as radii: only the scale applies, with no offset.
        return value * T_SCALE;
    }

    /*
     * Converts screen coordinate to world coordinate using scaling
     * and offset that are used for drawing.
     */
    private Point2D.Double s2w(Point p)
    {
        // Inverse of w2s: with offsets 5 and 15 and scale 0.5, screen (55, 35) gives world (100,
        // 40).
        double x = (p.getX() - T_DRAW_X0) / T_SCALE;
        double y = (p.getY() - T_DRAW_Y0) / T_SCALE;
        return new Point2D.Double(x, y);
    }
    
    private Rectangle calculateUnitRect(UIUnit u)
    {
        Point p = w2s(u.p);
        // Same box as the unit body drawn in drawUnit, so hit testing matches what is on screen.
        return new Rectangle(p.x-u.scrW2, p.y-u.scrH2, u.scrW, u.scrH);
    }
    
    // >=0 player controlled faction
    // -1 all visible
    int playerFaction = -1;
    /**
     * A negative id turns subfaction filtering off, and group names then start with "-1.".
     */
    int playerUniqueID = -1;
    
    public void setPlayerFaction(int f)
    {
        this.playerFaction = f;
    }
    
    public int getPlayerFaction()
    {
        return this.playerFaction;
    }
    
    public void setPlayerUniqueId(int i)
    {
        this.playerUniqueID = i;
    }
    
    //
    // TEST
    // Test features (for quick prototyping)
    // Use F1 (red) and F2 (blue) to choose the faction of spawned units,
    // double click spawns a new unit
    // Use keys to set the type of the created unit
    private int spawnFaction = 0;
    private int spawnType = 0;
    /**
     * Digit keys 1 to 9 set both the spawn type and the group action below; 0 only acts on groups.
     */
    @Override
    public void keyPressed(KeyEvent e) 
    {
         switch(e.getKeyCode()) 
         { 
             case KeyEvent.VK_F1: spawnFaction = 0; break; 
             case KeyEvent.VK_F2: spawnFaction = 1; break; 
         }

         switch(e.getKeyCode()) 
         { 
             case KeyEvent.VK_1: spawnType = 0; break; 
             case KeyEvent.VK_2: spawnType = 1; break; 
             case KeyEvent.VK_3: spawnType = 2; break; 
             case KeyEvent.VK_4: spawnType = 3; break; 
             case KeyEvent.VK_5: spawnType = 4; break; 
             case KeyEvent.VK_6: spawnType = 5; break; 
             case KeyEvent.VK_7: spawnType = 6; break; 
             case KeyEvent.VK_8: spawnType = 7; break; 
             case KeyEvent.VK_9: spawnType = 8; break; 
         }
         
         //
         // Subfactions
         //
         if(KeyEvent.VK_0 <= e.getKeyCode() && e.getKeyCode() <= KeyEvent.VK_9)
         {
             // Group names join the player id and the digit: player 7 pressing 3 gives "7.3".
             int subFaction = e.getKeyCode() - KeyEvent.VK_0;
             String subFactionS = "" + playerUniqueID + "." + subFaction;
             
             // Panel monitor before mouse lock, the same order as in mouseReleased.
             synchronized(this)
             {
                 // Alt+number sets the subfaction and number selects
                 // subfaction (ctrl adds to the selection)
                 
                 synchronized(m_mouseLock)
                 {
                     // Alt assigns the group name to every unit in the current selection,
                     // including units inside a drag that is still in progress.
                     if((e.getModifiersEx() & KeyEvent.ALT_DOWN_MASK) != 0)
                     {
                         // Set group
                         for(Integer id: calculateMouseSelected())
                         {
                             server.setSubfaction(-1, id, subFactionS);
                         }
                     }
                     else
                     {
                         // Select group
                         if((e.getModifiersEx() & KeyEvent.CTRL_DOWN_MASK) == 0)
                         {
                             // Without Ctrl the recalled group replaces the selection; with Ctrl
                             // it is added.
                             m_mouseSelected.clear();
                         }
                         
                         // Every active unit with a matching name is selected, whatever its
                         // faction.
                         for(GameUnit unit: server.getUnits().values())
                         {
                             if(subFactionS.equals(unit.subfaction))
                             {
                                 m_mouseSelected.add(unit.id);
                             }
                         }
                     }
                 }
             }
         }
         
         // Alt+C sets an empty group name, which isSelectableSubfaction and extractSubfaction
         // treat as no group.
         if(KeyEvent.VK_C == e.getKeyCode() && (e.getModifiersEx() & KeyEvent.ALT_DOWN_MASK) != 0)
         {
             synchronized(this)
             {
                 synchronized(m_mouseLock)
                 {
                     for(Integer id: calculateMouseSelected())
                     {
                         server.setSubfaction(-1, id, "");
                     }
                 }
             }
         }
    }
    @Override
    public void keyReleased(KeyEvent e) 
    {
    }
    @Override
    public void keyTyped(KeyEvent e) 
    {
    }
    

    //
    // Mouse interface
    //
    
    private Object m_mouseLock = new Object();
    /**
     * Start and end are set together on press and cleared together on release; end is read only
     * when start is set.
     */
    private Point m_mouseStart; // != null while selection is active
    private Point m_mouseEnd; // != null while selection is active
    // The filtering of subfactions used in last mouse selection.
    // The mouse moving does not consider this property
    private boolean m_filterSubfactions = true;
    /**
     * Committed selection as unit ids; drag results are added to it only on release.
     */
    private TreeSet<Integer> m_mouseSelected = new TreeSet<Integer>();
    
    static final int MOUSE_SELECTION_BUTTON = MouseEvent.BUTTON1;
    static final int MOUSE_ADD_SELECTION_MODIFIER_EX = MouseEvent.CTRL_DOWN_MASK;
    static final int MOUSE_GOTO_BUTTON = MouseEvent.BUTTON3;
    
    /**
     * Must not be called while holding m_mouseLock from outside the panel monitor order. First
     * drops ids whose units are no longer active on the server, then returns a new set with the
     * committed ids plus units under the current drag. Callers can iterate the result without the
     * lock.
     */
    private TreeSet<Integer> calculateMouseSelected()
    {
        synchronized(m_mouseLock)
        {
            Map<Integer, GameUnit> units = server.getUnits();
            
            // Clean selection and add only valid selection back
            TreeSet<Integer> tmp = new TreeSet<Integer>(m_mouseSelected);
            m_mouseSelected.clear();
            for(Integer i: tmp)
            {
                if(units.containsKey(i))
                {
                    m_mouseSelected.add(i);
                }
            }
            
            TreeSet<Integer> res = new TreeSet<Integer>();
            res.addAll(m_mouseSelected);
            addCurrentSelection(res);
            return res;
        }
    }
    
    /**
     * Callers hold m_mouseLock. Uses the units refreshed by the latest paint, so hit boxes match
     * the last drawn frame.
     */
    private void addCurrentSelection(TreeSet<Integer> res)
    {
        Rectangle mouseRect = calculateMouseSelectionRectangle();
        
        if(mouseRect == null)
        {
            return; // drag not active
        }
 
        // A click without a drag yields a 1x1 rectangle, which picks at most one unit.
        boolean selectOne = mouseRect.height <= 1 && mouseRect.width <= 1;
        
        // uiunits keys sorted => check from the last key down
        for(Map.Entry<Integer, UIUnit> e = uiunits.units.lastEntry(); e != null; e = uiunits.units.lowerEntry(e.getKey()))
        {
            // Walking from the highest key down checks the topmost drawn unit first, so a single
            // click picks the visible one.
            UIUnit u = e.getValue();
            Rectangle unitRect = calculateUnitRect(u);
            if(unitRect != null && unitRect.intersects(mouseRect) && isMouseSelectable(u.unit))
            {
                res.add(e.getKey());
                
                if(selectOne)
                {
                    // Only one unit can be selected at a time
                    return;
                }
            }
        }
    }
    
    /**
     * Unlike selection, there is no faction filter here, so an enemy unit can be found as an
     * attack target.
     */
    private synchronized GameUnit findMouseUnit(Point point)
    {
        // uiunits keys sorted => check from the last key down
        for(Map.Entry<Integer, UIUnit> e = uiunits.units.lastEntry(); e != null; e = uiunits.units.lowerEntry(e.getKey()))
        {
            UIUnit u = e.getValue();
            Rectangle unitRect = calculateUnitRect(u);
            if(unitRect != null && unitRect.contains(point))
            {
                return u.unit;
            }
        }
        
        return null;
    }
    
    /**
     * Units outside the player's faction are never selectable. When the filter is on, units
     * grouped by another player are excluded too.
     */
    private boolean isMouseSelectable(GameUnit unit)
    {
        if(!isAlly(unit))
        {
            return false;
        }
        
        if(!m_filterSubfactions)
        {
            return true;
        }
        
        return isSelectableSubfaction(unit);
    }
    
    /**
     * A negative playerFaction makes every unit count as allied.
     */
    private boolean isAlly(GameUnit unit)
    {
        if(unit == null)
        {
            return false;
        }
        
        if(playerFaction < 0)
        {
            return true;
        }

        if(playerFaction == unit.faction)
        {
            return true;
        }

        return false;
    }
    
    /**
     * With player id 7, "7.3" and an empty or null name are selectable, while "12.1" is not. The
     * trailing dot in the prefix stops "71.2" from matching.
     */
    private boolean isSelectableSubfaction(GameUnit unit)
    {
        if(unit == null)
        {
            return false;
        }
        
        if(playerUniqueID < 0)
        {
            return true;
        }
        
        String subfaction = unit.subfaction;
        if(subfaction == null || subfaction.isEmpty())
        {
            return true;
        }

        return subfaction.startsWith(""+playerUniqueID+".");
    }
    
    /**
     * Returns the label after the first dot only for this player's groups. For player -1 the name
     * "-1.3" matches the prefix "-1." and yields "3".
     */
    private String extractSubfaction(GameUnit unit)
    {
        String sub = unit.subfaction;
        if(sub == null || sub.isEmpty())
        {
            return null;
        }
        
        if(!sub.startsWith(""+playerUniqueID+"."))
        {
            return null;
        }
        
        int pos = sub.indexOf('.');
        return sub.substring(pos+1);
    }
    
    /**
     * @return rectangle if mouse selection is active, otherwise null.
     *  Width and height of the rectangle are at least 1
     */
    private Rectangle calculateMouseSelectionRectangle()
    {
        if(m_mouseStart == null)
        {
            return null;
        }
                
        // A rectangle built from a point has zero size; add grows it to cover the end point. Start
        // (50,40) and end (20,70) give x 20, y 40, width 30, height 30.
        Rectangle r = new Rectangle(m_mouseStart);
        r.add(m_mouseEnd);
        Dimension size = r.getSize();

        // Raising zero sizes to 1 matters because Rectangle.intersects returns false for an empty
        // rectangle, so a plain click would select nothing.
        if(size.height <= 0)
        {
            size.height = 1;
        }
        
        if(size.width <= 0)
        {
            size.width = 1;
        }
        
        r.setSize(size);
        
        return r;
    }

    @Override
    public void mouseDragged(MouseEvent e) 
    {
        synchronized(m_mouseLock)
        {
            // Drags only extend a selection that a press of the selection button started. Shift is
            // read again on each move.
            if(m_mouseStart != null)
            {
               m_mouseEnd = e.getPoint();
               fillMFilterSubfactions(e);
            } 
        }
    }

    @Override
    public void mouseMoved(MouseEvent arg0) 
    {
    }

    @Override
    public void mouseClicked(MouseEvent e) 
    {
        // A double click spawns a unit at the clicked world point, with the faction and type
        // chosen by the keys.
        if(e.getClickCount() >= 2)
        {
            Point2D.Double p = s2w(e.getPoint());
            server.addUnit(spawnFaction, spawnType, p.x, p.y);
        }
    }

    @Override
    public void mouseEntered(MouseEvent e) 
    {
    }

    @Override
    public void mouseExited(MouseEvent e) 
    {
    }

    @Override
    public void mousePressed(MouseEvent e) 
    {
        if(e.getButton() == MOUSE_SELECTION_BUTTON)
        {
            synchronized(m_mouseLock)
            {
                // Without Ctrl, a new press drops the committed selection at once.
                if((e.getModifiersEx() & MOUSE_ADD_SELECTION_MODIFIER_EX) == 0)
                {
                    // Add modifier not in use, reset selection now
                    m_mouseSelected.clear();
                }

                m_mouseStart = e.getPoint();
                // End equal to start makes a 1x1 rectangle until the mouse moves.
                m_mouseEnd = m_mouseStart;
            }
        }
        else if(e.getButton() == MOUSE_GOTO_BUTTON)
        {
            // Includes units inside any drag that is still active.
            TreeSet<Integer> selection = calculateMouseSelected();
            Point2D.Double dest = s2w(e.getPoint());
            
            if((e.getModifiersEx() & MOUSE_ADD_SELECTION_MODIFIER_EX) == 0)
            {
                if(selection != null)
                {
                    for(Integer i: selection)
                    {
                        server.setUnitDestination(-1, i, dest.x, dest.y);
                    }
                }
            }
            else
            {
                // ctrl used -> attack hovered unit
                
                GameUnit targetUnit = findMouseUnit(e.getPoint());
                
                // Each selected unit is given the unit under the cursor as its target; nothing is
                // sent if no unit is there.
                if(selection != null && targetUnit != null)
                {
                    for(Integer i: selection)
                    {
                        server.setTarget(-1, i, targetUnit.id);
                    }
                }
            }
        }
    }

    @Override
    public void mouseReleased(MouseEvent e) 
    {
        if(e.getButton() == MOUSE_SELECTION_BUTTON)
        {
            // Take the locks in the same order as elsewhere
            synchronized(this)
            {
                // Panel monitor before mouse lock, as in keyPressed.
                synchronized(m_mouseLock)
                {
                    // If mouse has moved => new selection is set
                    m_mouseEnd = e.getPoint();
                    fillMFilterSubfactions(e);
                    // The final rectangle is merged into the committed selection before the drag
                    // state is cleared.
                    addCurrentSelection(m_mouseSelected);
                    m_mouseStart = null;
                    m_mouseEnd = null;
                }
            }
        }
    }
    
    private void fillMFilterSubfactions(MouseEvent e)
    {
        // Holding Shift turns subfaction filtering off, so allied units grouped by other players
        // can be selected.
        m_filterSubfactions = (e.getModifiersEx() & KeyEvent.SHIFT_DOWN_MASK) == 0;
    }
}
