import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/** The game's sounds. A failure of the phone's audio leaves the game silent. */
public final class Sound
{
	private static Player[] players = new Player[4];
	private static Player current;
	private static int volume;

	/** Entry i of the open pack, a MIDI file. */
	public static void load(int i, int loops)
	{
		try
		{
			Player player = Manager.createPlayer(new ByteArrayInputStream(GameUtil.loadData(i)), "audio/midi");
			player.realize();
			player.setLoopCount(loops);
			players[i] = player;
		}
		catch (Exception e)
		{
			players[i] = null;
		}
	}

	/** Stops the current sound and starts sound i. */
	public static void play(int i)
	{
		stop();
		if (volume <= 0 || players[i] == null)
			return;
		try
		{
			current = players[i];
			current.start();
		}
		catch (Exception e)
		{
			current = null;
		}
	}

	public static void stop()
	{
		try
		{
			if (current != null)
				current.stop();
		}
		catch (Exception e)
		{
		}
		current = null;
	}

	/** 0 is silent. */
	public static void setVolume(int v)
	{
		volume = v;
		for (int i = 0; i < players.length; i++)
			try
			{
				VolumeControl control = (VolumeControl) players[i].getControl("VolumeControl");
				control.setLevel(v);
			}
			catch (Exception e)
			{
			}
	}
}
