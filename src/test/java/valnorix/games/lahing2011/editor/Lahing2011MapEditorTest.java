package valnorix.games.lahing2011.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Method;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.Test;

import valnorix.games.lahing2011.core.GameMap;
import valnorix.games.lahing2011.core.Games;

/** The map editor, in its window, through its own listeners. */
public class Lahing2011MapEditorTest
{
	private Lahing2011MapEditor	editor;

	private void key(int keyCode)
	{
		editor.keyPressed(new KeyEvent(editor, KeyEvent.KEY_PRESSED, 0, 0, keyCode, KeyEvent.CHAR_UNDEFINED));
	}

	@Test(timeout = 30000)
	public void editsAndSavesAMap()
		throws Exception
	{
		// built before the window opens: the first MouseEvent takes the AWT lock, which the toolkit
		// thread may hold while it waits for MouseEvent's class to initialize
		MouseEvent doubleClick = new MouseEvent(new JPanel(), MouseEvent.MOUSE_PRESSED, 0, 0, 205, 105, 2, false,
			MouseEvent.BUTTON1);
		// The constructor opens the window; input is sent only once T_INITIALIZED is set.
		editor = new Lahing2011MapEditor();
		try {
			assertTrue(Games.waitFor(new Games.Condition() {
				public boolean holds()
				{
					return editor.T_INITIALIZED;
				}
			}));

			// double-click creates a planet and selects it
			editor.mousePressed(doubleClick);
			assertEquals(1, editor.planets.size());
			Lahing2011MapEditor.Planet planet = editor.planets.get(0);
			assertSame(planet, editor.selectedPlanet);
			assertEquals(200 / editor.T_SCALE, planet.x, 1);
			int x = planet.x, y = planet.y, r = planet.r;

			// S/E/D/F move it, A/Z resize it within 100..4000, W toggles its flag
			key(KeyEvent.VK_S);
			key(KeyEvent.VK_E);
			assertEquals(x - 10, planet.x);
			assertEquals(y - 10, planet.y);
			key(KeyEvent.VK_F);
			key(KeyEvent.VK_D);
			key(KeyEvent.VK_D);
			assertEquals(x, planet.x);
			assertEquals(y + 10, planet.y);
			key(KeyEvent.VK_A);
			assertEquals(r + 10, planet.r);
			// At 4000 A no longer grows the radius, and at 100 Z no longer shrinks it.
			planet.r = 4000;
			key(KeyEvent.VK_A);
			assertEquals(4000, planet.r);
			planet.r = 100;
			key(KeyEvent.VK_Z);
			assertEquals(100, planet.r);
			key(KeyEvent.VK_W);
			assertTrue(planet.flag);

			// the map saved with its mirrored planets is a map the game loads
			File file = File.createTempFile("lahing2011map", ".txt");
			file.deleteOnExit();
			editor.fileChooser.setSelectedFile(file);
			// saveFile is private and reached by reflection; it writes to the chooser's selected
			// file.
			Method saveFile = Lahing2011MapEditor.class.getDeclaredMethod("saveFile", boolean.class);
			saveFile.setAccessible(true);
			saveFile.invoke(editor, true);
			GameMap map = new GameMap(file.getPath());
			assertEquals(2, map.planets.size());
			assertEquals(planet.x, (int)map.planets.get(0).p.x);
			// A mirrored planet sits at maxX - x - 1; for example, with maxX 12800 and x 100 it
			// sits at 12699.
			assertEquals(map.maxX - planet.x - 1, (int)map.planets.get(1).p.x);
			assertTrue(map.planets.get(1).isFlag);

			// Q deletes it
			key(KeyEvent.VK_Q);
			assertTrue(editor.planets.isEmpty());
			assertNull(editor.selectedPlanet);
		}
		finally {
			// The window is disposed even on failure, so it outlives no test.
			SwingUtilities.getWindowAncestor(editor).dispose();
		}
	}
}
