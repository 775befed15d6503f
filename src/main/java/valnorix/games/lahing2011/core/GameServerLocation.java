/*
 * Holds a host and port for connecting to a game server, and offers static Swing dialogs to pick a
 * server and a faction. getSeverLocation reads remembered "host:port" lines from a file and shows
 * them in an editable combo box. It parses the chosen line and writes the list back with the
 * chosen entry first, so that entry is preselected next time. getFaction maps a chosen name from
 * FACTION_NAMES to its index.
 */
package valnorix.games.lahing2011.core;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;

public class GameServerLocation
{
	public String	host	= "localhost";

	public int		port	= 12345;

	/*******************************************************************************
	 *        *                            Constructor                        *
	 *******************************************************************************/

	public GameServerLocation()
	{
	}

	public GameServerLocation(String h, int p)
	{
		host = h;
		port = p;
		// An empty host string is stored as null rather than "".
		if (host.isEmpty())
			host = null;
	}

	/*******************************************************************************
	 *        *                         Server location select                *
	 *******************************************************************************/

	public static GameServerLocation getSeverLocation(String filename)
		throws IOException
	{
		SortedSet<String> locations = new TreeSet<String>();
		String selection = null;
		try {
			BufferedReader in = new BufferedReader(new FileReader(filename));
			String line;
			while ((line = in.readLine()) != null) {
				line = line.trim();
				if (line.isEmpty())
					continue;
				// The first non-empty line becomes the preselected entry. The others are kept in
				// sorted order with duplicates removed by the TreeSet.
				if (selection == null)
					selection = line;
				locations.add(line);
			}
			in.close();
		}
		catch (FileNotFoundException e) {
		}
		// A missing or empty file falls back to the single entry "localhost:12345", built from the
		// default field values.
		if (locations.isEmpty()) {
			GameServerLocation l = new GameServerLocation();
			selection = l.host + ":" + l.port;
			locations.add(selection);
		}
		Vector<String> options = new Vector<String>();
		for (String s : locations)
			options.add(s);
		JComboBox<String> combo = new JComboBox<String>(options);
		combo.setSelectedItem(selection);
		combo.setEditable(true);
		int res = JOptionPane.showConfirmDialog(null, combo, "Select server", JOptionPane.YES_NO_OPTION);
		// YES_OPTION and OK_OPTION share the same value, so Yes proceeds, and No or closing the
		// dialog returns null.
		if (res != JOptionPane.OK_OPTION)
			return null;
		selection = (String)combo.getSelectedItem();
		// The text is split at the first colon. For example, "server:7000" gives host "server" and
		// port 7000. "server" alone or "server:abc" keeps port 12345.
		int pos = selection.indexOf(":");
		String left = selection;
		String right = null;
		if (pos >= 0) {
			left = selection.substring(0, pos);
			right = selection.substring(pos + 1);
		}
		// Without a port in the selection, or with one that is not a number, fall back to the default port
		int port = new GameServerLocation().port;
		try {
			if (right != null)
				port = Integer.parseInt(right, 10);
		}
		catch (NumberFormatException e) {
		}
		GameServerLocation location = new GameServerLocation(left, port);
		// The typed entry is added so a new location is remembered. It is written first and then
		// again within the sorted list, and the duplicate collapses when the file is read back
		// into the set.
		locations.add(selection);
		try {
			PrintWriter out = new PrintWriter(new FileWriter(filename));
			out.println(selection);
			for (String loc : locations)
				out.println(loc);
			out.close();
		}
		catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return location;
	}
	
	/*******************************************************************************
	 *        *                         Select factions                       *
	 *******************************************************************************/
	
	public static String[] FACTION_NAMES = new String[] {"Red", "Blue"};
	
	public static int getFaction()
	{
		Object selection = JOptionPane.showInputDialog(null, 
			"", 
			"Select faction...", 
			JOptionPane.QUESTION_MESSAGE, 
			null, 
			FACTION_NAMES, 
			FACTION_NAMES[0]);
		int faction = -1;
		// The identity comparison works because the dialog returns one of the array elements
		// themselves. Cancel returns null, leaving -1.
		for (int i = 0; i < FACTION_NAMES.length; i++)
			if (selection == FACTION_NAMES[i])
				faction = i;
		return faction;
	}
}
