package valnorix.games.lahing2011.ui;

import static org.junit.Assert.assertEquals;

import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.TreeMap;

import javax.swing.JPanel;

import org.junit.Before;
import org.junit.Test;

import valnorix.games.lahing2011.core.GameServer;
import valnorix.games.lahing2011.core.GameUnit;
import valnorix.games.lahing2011.core.Games;

/** The game window's commands, through its own mouse and key listeners. */
public class GamePanelTest
{
	private GameServer	game;

	private GamePanel	panel;

	@Before
	public void open()
		throws Exception
	{
		game = new GameServer();
		// No window is opened; the size alone sets the scale the panel paints with.
		panel = new GamePanel(game, new JPanel());
		panel.setSize(800, 600);
	}

	private void paint()
	{
		// Input follows a paint, as it does in the window.
		panel.paint(new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB).getGraphics());
	}

	/** The screen point of a world point, as the panel draws it. */
	private Point screen(double x, double y)
	{
		// Margins of 5 px at the sides and 15 px at the top, fitted to 790 x 580. For a 12800 x
		// 9600 map the scale is 580 / 9600, about 0.0604, so (6000, 4800) lands on (368, 305).
		double scale = Math.min(790.0 / game.getMap().maxX, 580.0 / game.getMap().maxY);
		return new Point((int)Math.round(5 + x * scale), (int)Math.round(15 + y * scale));
	}

	private MouseEvent mouse(int id, Point p, int button, int modifiers, int clicks)
	{
		return new MouseEvent(panel, id, 0, modifiers, p.x, p.y, clicks, false, button);
	}

	private void drag(Point from, Point to)
	{
		panel.mousePressed(mouse(MouseEvent.MOUSE_PRESSED, from, MouseEvent.BUTTON1, 0, 1));
		panel.mouseDragged(mouse(MouseEvent.MOUSE_DRAGGED, to, MouseEvent.NOBUTTON, 0, 0));
		panel.mouseReleased(mouse(MouseEvent.MOUSE_RELEASED, to, MouseEvent.BUTTON1, 0, 1));
	}

	private void rightClick(Point p, int modifiers)
	{
		panel.mousePressed(mouse(MouseEvent.MOUSE_PRESSED, p, MouseEvent.BUTTON3, modifiers, 1));
	}

	private void key(int keyCode, int modifiers)
	{
		panel.keyPressed(new KeyEvent(panel, KeyEvent.KEY_PRESSED, 0, modifiers, keyCode, KeyEvent.CHAR_UNDEFINED));
	}

	@Test
	public void commandsReachTheGame()
	{
		GameUnit own = Games.add(game, 0, 0, 6000, 4800);
		GameUnit enemy = Games.add(game, 1, 0, 8000, 4800);
		GameUnit other = Games.add(game, 0, 0, 3000, 6000);
		paint();
		Point p = screen(6000, 4800);

		// a drag over the unit selects it, a right-click sends it there
		drag(new Point(p.x - 20, p.y - 20), new Point(p.x + 20, p.y + 20));
		rightClick(screen(2000, 1000), 0);
		// One pixel is about 17 world units at this scale, so 20 covers the rounding.
		assertEquals(2000, own.destination.x, 20);
		assertEquals(1000, own.destination.y, 20);
		// A unit outside the drag box keeps its destination.
		assertEquals(3000, other.destination.x, 0);

		// Ctrl+right-click on an enemy makes it the target
		rightClick(screen(8000, 4800), InputEvent.CTRL_DOWN_MASK);
		assertEquals(enemy.id, own.targetId);

		// Alt+digit puts the selection in a group, the digit alone selects it
		key(KeyEvent.VK_3, InputEvent.ALT_DOWN_MASK);
		// No player faction is set, so the group is named -1.3.
		assertEquals("-1.3", own.subfaction);
		drag(new Point(1, 1), new Point(1, 1)); // a click on empty space clears the selection
		// Digit 3 alone selects the group again, so own moves and other does not.
		key(KeyEvent.VK_3, 0);
		rightClick(screen(4000, 2000), 0);
		assertEquals(4000, own.destination.x, 20);
		assertEquals(3000, other.destination.x, 0);

		// double-click spawns a unit of the faction and type picked
		key(KeyEvent.VK_F2, 0);
		key(KeyEvent.VK_2, 0);
		panel.mouseClicked(mouse(MouseEvent.MOUSE_CLICKED, screen(9000, 7000), MouseEvent.BUTTON1, 0, 2));
		GameUnit spawned = ((TreeMap<Integer, GameUnit>)game.getUnits()).lastEntry().getValue();
		assertEquals(1, spawned.faction);
		assertEquals(1, spawned.type);
		assertEquals(9000, spawned.p.x, 20);
	}

	@Test
	public void playerSelectsOnlyItsOwnFaction()
	{
		GameUnit own = Games.add(game, 0, 0, 6000, 4800);
		GameUnit enemy = Games.add(game, 1, 0, 6500, 4800);
		panel.setPlayerFaction(0);
		paint();
		// The box covers both units, but a player with faction 0 selects only its own.
		drag(screen(5500, 4300), screen(7000, 5300));
		rightClick(screen(2000, 1000), 0);
		assertEquals(2000, own.destination.x, 20);
		assertEquals(6500, enemy.destination.x, 0);
	}
}
