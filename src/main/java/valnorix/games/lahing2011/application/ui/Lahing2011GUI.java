/*
 * Starts the game in one of two modes chosen by the first command-line argument. Host mode builds
 * a Lahing2011Server, links it to this window, starts a TCPServer on the default location's port,
 * and shows play and pause buttons above a GamePanel driven by the server's game. Join mode
 * obtains a server location (given SERVERS_FILE) and a faction, opens a socket, wraps it in a
 * ServerTCPChannel and a GameServerMirror, and shows a GamePanel bound to that mirror, exiting if
 * any step fails. Both paths end in show, which adds the panel and makes the frame visible.
 */
package valnorix.games.lahing2011.application.ui;

import valnorix.games.lahing2011.client.GameServerMirror;
import valnorix.games.lahing2011.core.GameServerLocation;
import valnorix.games.lahing2011.server.Lahing2011Server;
import valnorix.games.lahing2011.server.ServerTCPChannel;
import valnorix.games.lahing2011.server.TCPServer;
import valnorix.games.lahing2011.ui.GamePanel;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.Socket;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * The main window of the game: hosts a match ("server" argument) or joins
 * one (no argument).
 */
public class Lahing2011GUI
{
	/** The file (in the working directory) that remembers the servers joined. */
	public static final String	SERVERS_FILE	= "lahing2011_servers.txt";

	/**
	 * Held as a field so notifyActiveConnectionsCount can update the label that host places in the
	 * control bar.
	 */
	private JLabel				connectionsLabel	= new JLabel();

	public static void main(String[] args)
		throws IOException
	{
		Lahing2011GUI gui = new Lahing2011GUI();
		// Anything other than exactly "server" as the first argument, or no argument at all, joins
		// a match.
		if (args.length > 0 && args[0].equals("server"))
			gui.host();
		else
			gui.join();
	}

	/*******************************************************************************
	 *        *                            Host a match                       *
	 *******************************************************************************/

	private void host()
		throws IOException
	{
		final Lahing2011Server server = new Lahing2011Server();
		// Gives the server this window, whose notifyActiveConnectionsCount updates the shared
		// player-count label.
		server.lahingGui = this;
		TCPServer tcpServer = new TCPServer(server, new GameServerLocation().port);

		// The title shows the port the TCP server reports, not the one requested.
		JFrame frame = new JFrame("Lahing2011 - server on port " + tcpServer.getPort());
		JButton play = new JButton("Play");
		play.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				server.game.playGame();
			}
		});
		JButton pause = new JButton("Pause");
		pause.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				server.game.pauseGame();
			}
		});
		// the keys of the game go to the frame
		play.setFocusable(false);
		pause.setFocusable(false);
		JPanel controls = new JPanel();
		controls.add(play);
		controls.add(pause);
		controls.add(connectionsLabel);
		// Sets the starting text, "Players: <faction 0> 0, <faction 1> 0", before anyone connects.
		notifyActiveConnectionsCount(server, 0, 0);

		frame.getContentPane().add(controls, BorderLayout.NORTH);
		show(frame, new GamePanel(server.game, frame));
	}

	public void notifyActiveConnectionsCount(Lahing2011Server server, int red, int blue)
	{
		// Red maps to FACTION_NAMES[0] and blue to FACTION_NAMES[1].
		connectionsLabel.setText("Players: " + GameServerLocation.FACTION_NAMES[0] + " " + red
			+ ", " + GameServerLocation.FACTION_NAMES[1] + " " + blue);
	}

	/*******************************************************************************
	 *        *                            Join a match                       *
	 *******************************************************************************/

	private void join()
		throws IOException
	{
		GameServerLocation location = GameServerLocation.getSeverLocation(SERVERS_FILE);
		// A null location ends the program with status 0, as a normal quit.
		if (location == null)
			System.exit(0);
		int faction = GameServerLocation.getFaction();
		GameServerMirror mirror = null;
		try {
			Socket socket = new Socket(location.host, location.port);
			// Whitespace becomes underscores, so "my user" is sent as "my_user".
			String name = System.getProperty("user.name").replaceAll("\\s", "_");
			mirror = new GameServerMirror(new ServerTCPChannel(socket), name, faction);
		}
		catch (IOException e) {
			// The error is only logged; mirror stays null and the check below reports the failure.
			System.out.println("Can't connect: " + e.getMessage());
		}
		// Joining also fails if the mirror's worker is not good after construction; this exits
		// with status 1.
		if (mirror == null || !mirror.worker.isGood()) {
			JOptionPane.showMessageDialog(null, "Could not join the match on "
				+ location.host + ":" + location.port);
			System.exit(1);
		}

		JFrame frame = new JFrame("Lahing2011 - "
			+ GameServerLocation.FACTION_NAMES[mirror.getFaction()]);
		GamePanel panel = new GamePanel(mirror, frame);
		panel.setPlayerFaction(mirror.getFaction());
		panel.setPlayerUniqueId(mirror.worker.serverWorkerId);
		show(frame, panel);
	}

	private void show(JFrame frame, GamePanel panel)
	{
		frame.getContentPane().add(panel, BorderLayout.CENTER);
		// Closing either window ends the whole process, including a hosted server.
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setSize(800, 600);
		frame.setVisible(true);
	}
}
