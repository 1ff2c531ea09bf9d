/*
 * Keeps one shared object for sounds: a bundled MIDI splash and a notification tone whose source
 * is a stored "type|file" setting. The constructor splits that setting; playTone builds and
 * prefetches a player on first use and then reuses it, rewinding it before each start. setTone
 * closes the player and saves a new preset file, so the next playTone builds a fresh one. A
 * MediaException while creating a player turns off all later playback through a shared static
 * flag.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class ToneManager
{
	private static ToneManager instance;
	private String toneType="preset";
	public String toneFile;
	private Player player;
	private VolumeControl volumeControl;
	/**
	 * Once cleared by a MediaException it is never set back to true in this class.
	 */
	private static boolean playbackEnabled=true;

	private Player splashPlayer=null;
	private ToneManager()
	{
		String tone=FileStore
		.getInstance()
		.getString("mainSettings",
		"defaultTone",
		"preset|ybmsg.mid");
		// Split at the first "|": the default gives type "preset" and file "ybmsg.mid"; a stored
		// value without "|" makes indexOf return -1 and substring throw.
		toneType=
		tone
		.substring(0,tone.indexOf("|"));
		toneFile=
		tone.
		substring(
		tone.indexOf("|")+1,
		tone.length());
	}
	public static ToneManager getInstance()
	{
		if(instance==null)
		{
			instance=new ToneManager();
		}
		return instance;
	}
	public final void playSplash()
	{
		// The splash player is made once and kept until stopSplash closes it and clears it.
		if(splashPlayer==null)
		{
			InputStream stream=
			getClass()
			.getResourceAsStream
			(
				"/files/splash.mid"
			);
			try
			{
				splashPlayer=
				Manager
				.createPlayer
				(
					stream,
					"audio/midi"
				);
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
			catch(MediaException e)
			{
				e
				.printStackTrace();
				playbackEnabled=false;
			}
		}
		// A realize failure is ignored; start is still attempted in finally. A player that could
		// not be created is not played.
		if(playbackEnabled&&splashPlayer!=null)
		{
			try
			{
				splashPlayer
				.realize();
			}
			catch(MediaException e)
			{
			}
			finally
			{
				try
				{
					splashPlayer
					.start();
				}
				catch
				(MediaException e)
				{
				}
			}
		}
	}
	public final void stopSplash()
	{
		try
		{
			if(splashPlayer!=null)
			{
				splashPlayer.stop();
				splashPlayer.close();
				splashPlayer	=
				null;
			}
		}
		catch(MediaException e)
		{
			e.printStackTrace();
		}
	}
	public final void playTone(
	int vol,
	boolean isIncomingMessage)
	{
		if(player==null)
		{
			try
			{
				// For incoming messages a type other than "preset" is itself used as the media
				// locator; other tones always load the bundled file under /files/.
				if(isIncomingMessage)
				{
					if(toneType.equals(
					"preset"))
					{
						player=Manager
						.createPlayer(
							getClass()
							.getResourceAsStream
							(
									"/files/"
									+toneFile
							)
							,"audio/midi"
						);
					}
					else
					{
						player=Manager
						.createPlayer(toneType);
					}
				}
				else
				{
					player=Manager
					.createPlayer(
						getClass()
						.getResourceAsStream
						(
							"/files/"
							+toneFile
						)
						,"audio/midi"
					);
				}
				player.prefetch();
				volumeControl=
				(VolumeControl)
				player
				.getControl
				(
					"VolumeControl"
				);
			}
			catch(MediaException e)
			{
				e.printStackTrace();
				playbackEnabled=
				false;
			}
			catch(IOException e)
			{
				// On an IOException an incoming-message call retries once with the bundled file,
				// then falls back to the preset type. A failing bundled file plays nothing.
				player=null;
				if(isIncomingMessage)
				{
					playTone(
						vol,
						false
					);
				}
				toneType="preset";
				e.printStackTrace();
			}
		}
		if(playbackEnabled&&player!=null)
		{
			try
			{
				// Volume is set and the tone rewound; failures here are ignored and start is still
				// attempted.
				volumeControl
				.setLevel(vol);
				player
				.setMediaTime(0);
			}
			catch(MediaException e)
			{
			}
			finally
			{
				try
				{
					player.start();
				}
				catch(MediaException e)
				{
				}				
			}
		}
	}
	public final void setTone(String ring)
	{
		// Null or empty names are ignored; otherwise the old player is dropped and "preset|" plus
		// the name is saved so the setting survives a restart.
		if(ring!=null&&!ring.equals(""))
		{
			if(player!=null)
			{
				player.close();
			}
			player=null;
			toneFile=ring;
			toneType="preset";
			String tone="preset"+"|"+ring;
			FileStore.getInstance()
			.putBytes(
					"mainSettings",
					"defaultTone",
					tone.getBytes(),
					'S');			
		}
	}

}
