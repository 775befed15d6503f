/*
 * Edits a rectangular map of circular planets that are kept in world units and drawn scaled to fit
 * the panel. Mouse presses select or create planets, plain key presses move, resize, flag or
 * delete the selected one, and Ctrl chords save or load a key=value properties file. Each planet
 * is drawn with a point-mirrored copy across the map centre, and saving can write those copies out
 * as well. paint recomputes the scale before drawing, and the mouse handler converts screen points
 * back with that scale, so it relies on a paint having run first. The planet list, selection and
 * map size are shared by the synchronized handlers.
 */
package valnorix.games.lahing2011.editor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.FileReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class Lahing2011MapEditor extends JPanel implements  MouseMotionListener, MouseListener, KeyListener{

	JButton b_load;
	JButton b_save;
	JPanel p_toolbar = new JPanel();

	JTextField tf_width = new JTextField();
	JTextField tf_height = new JTextField();
	
	/**
	 * Builds its own frame and registers itself for mouse and key events; the key listener sits on
	 * the frame, so keys arrive while the frame has focus.
	 */
	public Lahing2011MapEditor(){
		JFrame frame = new JFrame("Map editor...");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		Container cp = frame.getContentPane();
		cp.setLayout(new BorderLayout());

		cp.add(this);
		addMouseListener(this);
		addMouseMotionListener(this);
		frame.addKeyListener(this);
		
		frame.setSize(800,600);
		frame.setVisible(true);
	}
	
	@Override
	public synchronized void paint(Graphics g) {
		super.paint(g);
		Graphics2D g2 = (Graphics2D)g;
		// Recomputed on every paint so the scale follows both panel resizes and a map size changed
		// by loading a file.
		initgraphics();

		for(Planet p: planets){
			drawPlanet(g2,p);
			drawPlanet(g2,p.getMirrorPlanet());
		}
		g2.setColor(Color.BLACK);
		// Outline of the whole map, using the same offset and scale as the planets.
		g2.drawRect(T_X0, T_Y0, w2s(mapWidth), w2s(mapHeight));
	}

	private void drawPlanet(Graphics2D g2, Planet p) {
		// Mirror copies are light gray, the selected planet green and the others black; a flagged
		// planet gets a red cross whose size is fixed at 10 pixels, whatever the scale.
		if(p.isMirror){
			g2.setColor(Color.LIGHT_GRAY);			
		}else{
			if(selectedPlanet == p)  g2.setColor(Color.GREEN); else g2.setColor(Color.BLACK);
		}
		Point ps = w2s(new Point(p.x,p.y));
		int rs = w2s(p.r);
		g2.drawOval(ps.x-rs, ps.y-rs, 2*rs, 2*rs);
		if(p.flag){
			g2.setColor(Color.RED);
			g2.drawLine(ps.x-5, ps.y-5, ps.x+5, ps.y+5);
			g2.drawLine(ps.x-5, ps.y+5, ps.x+5, ps.y-5);
		}
	}

	boolean T_INITIALIZED = false;
	int T_X0, T_Y0;
	double T_SCALE;
	int T_LAST_R = 500;

	/**
	 * Fits the map inside the panel with a 5-pixel margin on each side, taking the smaller axis
	 * scale to keep the aspect ratio. For a 790x570 panel and a 12800x9600 map, scale_x is
	 * 780/12800 = 0.0609 and scale_y is 560/9600 = 0.0583, so 0.0583 wins. Math.max keeps the
	 * scale positive when the panel is tiny.
	 */
	private void initgraphics(){
		T_X0 = 5;
		T_Y0 = 5;
		double scale_x = (double)Math.max(1, getWidth()-10) / mapWidth; 
		double scale_y = (double)Math.max(1, getHeight()-10) / mapHeight;
		T_SCALE = Math.min(scale_x, scale_y);
		// The selected planet's radius becomes the radius of the next planet created by double
		// click.
		if(selectedPlanet != null) T_LAST_R = selectedPlanet.r;
		T_INITIALIZED = true;
	}
	
	/**
	 * Length conversions apply only the scale, with no offset.
	 */
	private int w2s(int p){
		return (int)Math.round(p*T_SCALE);
	}
	private int s2w(int p){
		return (int)Math.round(p/T_SCALE);
	}
	/**
	 * Point conversions add or remove the 5-pixel offset: at scale 0.05, world (1000,2000) maps to
	 * screen (55,105), and s2w maps it back.
	 */
	private Point w2s(Point p){
		int x = (int)Math.round(p.x*T_SCALE) + T_X0;
		int y = (int)Math.round(p.y*T_SCALE) + T_Y0;
		return new Point(x,y);
	}
	private Point s2w(Point p){
		int x = (int)Math.round((p.x-T_X0)/T_SCALE);
		int y = (int)Math.round((p.y-T_Y0)/T_SCALE);
		return new Point(x,y);
	}

	class Planet{
		int x,y;
		int r;
		boolean isMirror = false;
		boolean flag = false;
		
		public Planet(int x, int y, int r){
			this.x = x; this.y = y; this.r=r;
		}
		
		/**
		 * Clamps the centre into the map rectangle and the radius into 100..4000; called after
		 * every key edit.
		 */
		public void checkPlanet(){
			if(x<0) x=0;
			if(x>mapWidth) x=mapWidth;
			if(y<0) y=0;
			if(y>mapHeight) y=mapHeight;
			if(r<100) r=100;
			if(r>4000) r=4000;
		}
		
		/**
		 * Point reflection through the map centre, returning a new planet each call: on a
		 * 12800x9600 map, (1000,2000) becomes (11799,7599). Changes to the copy do not reach the
		 * original.
		 */
		public Planet getMirrorPlanet(){
			Planet p = new Planet(mapWidth-x-1, mapHeight-y-1, r);
			p.isMirror = true;
			p.flag = flag;
			return p;
		}
		
		/**
		 * Strict inside test on squared distance, with the point in world units.
		 */
		public boolean inPlanet(Point p){
			int dx = p.x - x;
			int dy = p.y - y;
			if(dx*dx+dy*dy < r*r) 
				return true; else return false;
		}
	}
	
	int mapWidth=12800;
	int mapHeight=9600;
	ArrayList<Planet> planets = new ArrayList<Planet>();
	
	Planet selectedPlanet = null;
	
	public static void main(String[] args) {
		
		JOptionPane.showMessageDialog(null,
				"Double click: create planet\n" +
				"S, E, D, F: move planet\n" +
				"Q: delete planet\n" +
				"A, Z: resize planet\n" +
				"ctrl-s/o: save/open template\n" +
				"ctrl-z: save with mirror planets"
		);
		
		new Lahing2011MapEditor();
	}

	@Override
	public void keyPressed(KeyEvent e) {
		// Ctrl held routes the key to file commands; otherwise it is an editing key.
		if( (e.getModifiersEx()&KeyEvent.CTRL_DOWN_MASK) != 0){
			processCtrl(e);
		}else{
			processKey(e);
		}
	}

	/**
	 * Moves and resizes step 10 world units and are clamped by checkPlanet; Z shrinks, A grows, W
	 * toggles the flag.
	 */
	private synchronized void processKey(KeyEvent e) {
		switch(e.getKeyCode()){
		case KeyEvent.VK_LEFT:
		case KeyEvent.VK_S:
			if(selectedPlanet != null){ selectedPlanet.x-=10; selectedPlanet.checkPlanet(); repaint(); } break;
		case KeyEvent.VK_UP:
		case KeyEvent.VK_E:
			if(selectedPlanet != null){ selectedPlanet.y-=10; selectedPlanet.checkPlanet(); repaint(); } break;
		case KeyEvent.VK_RIGHT:
		case KeyEvent.VK_F:
			if(selectedPlanet != null){ selectedPlanet.x+=10; selectedPlanet.checkPlanet(); repaint(); } break;
		case KeyEvent.VK_DOWN:
		case KeyEvent.VK_D:
			if(selectedPlanet != null){ selectedPlanet.y+=10; selectedPlanet.checkPlanet(); repaint(); } break;
		case KeyEvent.VK_Z:
			if(selectedPlanet != null){ selectedPlanet.r-=10; selectedPlanet.checkPlanet(); repaint(); } break;
		case KeyEvent.VK_A:
			if(selectedPlanet != null){ selectedPlanet.r+=10; selectedPlanet.checkPlanet(); repaint(); } break;
		case KeyEvent.VK_Q:
		case KeyEvent.VK_DELETE:
			if(selectedPlanet != null){ planets.remove(selectedPlanet); selectedPlanet = null; repaint(); } break;
		case KeyEvent.VK_W:
			if(selectedPlanet != null){ selectedPlanet.flag = !selectedPlanet.flag; repaint(); } break;
		}
	}
	JFileChooser fileChooser = new JFileChooser(".");
	/**
	 * A planet's key is the prefix, its index and a suffix, for example map.planets.3.r.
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
	 * Approving a dialog sets the selected file that saveFile and openFile then read from the
	 * shared chooser.
	 */
	private void processCtrl(KeyEvent e) {
		switch(e.getKeyCode()){
		case KeyEvent.VK_S:
			if(fileChooser.showSaveDialog( this) == JFileChooser.APPROVE_OPTION){
				saveFile(false);
			}
			break;
		case KeyEvent.VK_Z:
			if(fileChooser.showSaveDialog( this) == JFileChooser.APPROVE_OPTION){
				saveFile(true);
			}
			break;
		case KeyEvent.VK_O:
			if(fileChooser.showOpenDialog( this) == JFileChooser.APPROVE_OPTION){
				openFile();
			}
			break;
		}
	}
	
	/**
	 * Reads the size and count, then planets 0 to cnt-1; any missing or bad key throws from the
	 * helpers and its message is shown. A failure partway leaves the map size and the planets read
	 * so far in place.
	 */
	private synchronized void openFile(){
		try{
			Properties in = new Properties();
			in.load(new FileReader(fileChooser.getSelectedFile()));
			mapWidth = getInt(in, MAP_WIDTH);
			mapHeight = getInt(in, MAP_HEIGHT);
			int cnt = getInt(in, MAP_PLANETS_COUNT);
			planets.clear();
			for(int i=0;i<cnt;i++){
				String s = MAP_PLANETS + i;
				Planet p = new Planet(
						getInt(in, s+MAP_PLANET_X), 
						getInt(in, s+MAP_PLANET_Y), 
						getInt(in, s+MAP_PLANET_R)
					 );
				p.flag = getBoolean(in, s+MAP_PLANET_IS_FLAG);
				planets.add(p);
			}
			repaint();
		}catch(Exception e){
			JOptionPane.showMessageDialog(this, e.getMessage());
		}
	}
	
	private int getInt(Properties props, String item){
		try{
			// A missing key and a non-numeric value both become an IllegalStateException that
			// names the key.
			return Integer.parseInt((String)props.get(item), 10 ); 
		}catch(Exception e){
			throw new IllegalStateException("Error reading tag '" + item + "'");
		}
	}
	private boolean getBoolean(Properties props, String item){
		try{
			String value = (String)props.get(item);
			// Any case of "true" gives true and any other text gives false; a missing key throws.
			return value.equalsIgnoreCase(Boolean.TRUE.toString());
		}catch(Exception e){
			throw new IllegalStateException("Error reading tag '" + item + "'");
		}
	}

	
	/**
	 * Writes key=value lines that Properties.load can read back. With full set, each planet is
	 * followed by its mirror, so the count doubles; isMirror is not written, so on reload the
	 * mirrors are ordinary planets.
	 */
	private synchronized void saveFile(boolean full){
		try{
			PrintWriter out = new PrintWriter(fileChooser.getSelectedFile());
			out.print(MAP_WIDTH+ "=" + mapWidth + "\n");
			out.print(MAP_HEIGHT+ "=" + mapHeight + "\n");
			ArrayList<Planet> pl;
			if(full){
				pl = new ArrayList<Planet>();
				for(Planet p:planets){
					pl.add(p);
					pl.add(p.getMirrorPlanet());
				}
			}else pl = planets;
			
			out.print(MAP_PLANETS_COUNT+ "=" + pl.size() + "\n");
			int i=0;
			for(Planet p:pl){
				out.print(MAP_PLANETS + i + MAP_PLANET_X + "=" + p.x + "\n");
				out.print(MAP_PLANETS + i + MAP_PLANET_Y + "=" + p.y + "\n");
				out.print(MAP_PLANETS + i + MAP_PLANET_R + "=" + p.r + "\n");
				out.print(MAP_PLANETS + i + MAP_PLANET_IS_FLAG  + "=" + p.flag + "\n");
				i++;
			}
			out.close();
		}catch(Exception e){
			JOptionPane.showMessageDialog(this, e.getMessage());
		}
	}
	
	@Override
	public void keyReleased(KeyEvent e) {
	}

	@Override
	public void keyTyped(KeyEvent e) {
	}

	@Override
	public void mouseClicked(MouseEvent e) {
	}

	@Override
	public void mouseEntered(MouseEvent e) {
	}

	@Override
	public void mouseExited(MouseEvent e) {
	}

	@Override
	public synchronized void mousePressed(MouseEvent e) {
		if(e.getButton() == MouseEvent.BUTTON1 ){
			if( e.getClickCount() <= 1 ){
				selectedPlanet = null;
				for(Planet p:planets){
					if(p.inPlanet(s2w(e.getPoint()))){ selectedPlanet = p; break;}
				}
				repaint();
			}else if(e.getClickCount() == 2){
				Point ps = s2w(e.getPoint());
				Planet p = new Planet(ps.x, ps.y, T_LAST_R); 
				selectedPlanet = p;
				planets.add(p);
				repaint();
			}
		}
	}

	@Override
	public void mouseReleased(MouseEvent e) {
	}

	@Override
	public void mouseDragged(MouseEvent e) {
	}

	@Override
	public void mouseMoved(MouseEvent e) {
	}
	
}
