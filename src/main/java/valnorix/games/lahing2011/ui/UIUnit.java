package valnorix.games.lahing2011.ui;

import valnorix.games.lahing2011.core.GameUnit;

import java.awt.geom.Point2D;

public class UIUnit 
{
    // Displayed position in world coordinates
    public Point2D.Double p; // position
    public double visualR;
    public int scrW2; // half width for screen drawing
    public int scrH2; // half height for screen drawing
    public int scrW;  // width for screen drawing
    public int scrH;  // height for screen drawing
    public GameUnit unit;
    
    public UIUnit(GameUnit unit)
    {
        this.unit = unit;
        p = (Point2D.Double)this.unit.p.clone();
        
        int size = 2 * (10 + (unit.type-1)*4);
        scrH = size;
        scrW = size;

        scrH2 = scrH/2;
        scrW2 = scrW/2;
        
        visualR = 11.0 * (scrW2+scrH2)/2;
    }
}
