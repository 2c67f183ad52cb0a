package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer
{
	// control sound volume
	public VolumeControl[] volumeControls = null;
	// current global volume
	public static int volume = 60;
	// sound players
	public Player[] players = null;
	
	//init sound player
	public SoundPlayer(int numSounds, int initialVolume)
	{
		volumeControls = new VolumeControl[numSounds];
		players = new Player[numSounds];
		volume = initialVolume;
	}
	
	//play sound
	public final void play(int key)
	{
		try
		{
		    // A sound already playing is not restarted; nothing plays at volume 0.
		    if ((volume > 0) && (players[key].getState() != Player.STARTED))
		    {
		        players[key].start();
		    }
		}
		catch (Exception e)
		{
		}
	}
	
	//stop sound
	public final void stop(int key)
	{
		if (players[key] != null) {
			try
			{
				players[key].stop();
			}
			catch (Exception e)
			{
			}
		}
	}
	
	//create MIDI player for a slot
	public final void loadMidi(byte[] midiData, int index)
	{
		String playerType = "audio/midi";
		try {
			players[index] = Manager.createPlayer(new ByteArrayInputStream(midiData, 0, midiData.length), playerType);
			// Each sound plays once per start call.
			players[index].setLoopCount(1);
			players[index].realize();
			players[index].prefetch();
		}
		catch (Exception e)
		{
			System.out.println("Load MIDI: " + e);
		}
	}
	
	//set sound volume
	public final void setVolume(int k)
	{
		// A slot whose player failed to load is skipped.
		volume = k;
		
		for (int i = 0; i < volumeControls.length; i++)
		{
			if (players[i] == null) continue;
			volumeControls[i] = ((VolumeControl)players[i].getControl("javax.microedition.media.control.VolumeControl"));
			if (volumeControls[i] != null)
			{
			    volumeControls[i].setLevel(volume);
				
			    // Volume 0 mutes; any other volume unmutes a muted control.
			    if (volume == 0) {
			        volumeControls[i].setMute(true);
			    } else if (volumeControls[i].isMuted()) {
			        volumeControls[i].setMute(false);
				}
			}
		}
	}
}
