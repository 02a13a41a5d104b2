import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * JSR-135 wrapper that plays the game's MIDI tracks from /N.mid
 * resources, one Player at a time, with an optional repeat mode.
 */
public final class MidiPlayer
        extends GameBase
        implements PlayerListener
{
    private String[] trackPaths = { "/0.mid", "/1.mid", "/01.mid", "/02.mid" };

    // Percentage applied to maxVolume when setting the player level.
    private int volume = 100;

    // Base volume level; playback is skipped when it is 0 or less.
    public int maxVolume = 50;

    public byte    mode;
    private Player player;
    private int    activeCount;
    public int     trackIndex;
    public boolean repeat;
    private static StringBuffer[] labels = new StringBuffer[4];
    private VolumeControl volumeControl;

    public MidiPlayer()
    {
        mode         = 1;
        trackIndex   = -1;
        repeat       = false;
    }

    /**
     * Player volume level: maxVolume scaled by the volume percentage.
     */
    private int scaledVolume()
    {
        // Integer math, for example maxVolume 50 and volume 60 give 50*60/100 = 30.
        return (maxVolume * volume) / 100;
    }

    /**
     * Stops and releases the current player when the flag is set.
     */
    public final void stopWhen(boolean b)
    {
        if (b) stopPlayer();
    }

    /**
     * Plays the given track. If it is already loaded it is restarted
     * unless it is playing; otherwise the previous player is released
     * and a new one is created and started. A loopFlag of -1 enables
     * repeat mode.
     */
    public final void playTrack(int newTrack, int loopFlag)
    {
        if (maxVolume <= 0) return;
        // Playback is allowed only in modes 1, 3 and 5.
        if (mode != 1 && mode != 3 && mode != 5) return;             // mode gate

        try
        {
            if (player != null && trackIndex == newTrack)
            {
                // Already on this track: start it unless it is playing.
                if (player.getState() != Player.STARTED)             // not playing
                {
                    player.start();
                }
                return;
            }

            // Different track (or no player yet) — full reset.
            stopPlayer();

            // newTrack must be 0..3; any other index throws, and the catch below leaves no player
            // and trackIndex -1.
            String path = trackPaths[newTrack];
            player = createPlayer(path);
            if (player != null)
            {
                trackIndex = newTrack;
                player.addPlayerListener(this);
                // Realize and prefetch must finish before the VolumeControl is fetched and the
                // level is set.
                player.realize();       // blocks until realized
                if (loopFlag == -1) repeat = true;
                player.prefetch();
                volumeControl = (VolumeControl)
                        player.getControl("javax.microedition.media.control.VolumeControl");
                if (volumeControl != null)
                    volumeControl.setLevel(scaledVolume());
                player.start();
            }
        }
        catch (Exception ex)
        {
            // Any failure releases the player and leaves the state as "nothing loaded", so the next
            // playTrack call builds a fresh player.
            try { stopPlayer(); } catch (Exception e) { }
            trackIndex = -1;
            player     = null;
        }
    }

    private void stopPlayer()
    {
        // Repeat is cleared first so a stop or release is not followed by an automatic restart.
        repeat = false;
        if (player != null)
        {
            // Stop failures are ignored so deallocate and close still run and the fields are
            // reset.
            try { player.stop(); } catch (Exception ex) { }
            player.deallocate();
            player.close();
            player = null;
            volumeControl = null;
            trackIndex = -1;
        }
    }

    /**
     * Creates a MIDI Player for the given resource path, or returns null
     * if the resource is missing or the player cannot be created.
     */
    private static Player createPlayer(String path)
    {
        // The path starts with '/', so it is resolved from the resource root.
        InputStream is = path.getClass().getResourceAsStream(path);
        if (is == null) return null;
        try { return Manager.createPlayer(is, "audio/midi"); }
        catch (Exception e)
        {
            try { is.close(); } catch (Exception ex) { }
            // Show the error on screen and pause before giving up.
            GameMain.canvas.graphics.drawString(e.getMessage(), 40, 40, 0);
            GameMain.canvas.flushGraphics();
            // The calling thread is blocked for 30 seconds before null is returned.
            try { Thread.sleep(30000L); } catch (Exception ex) { }
            return null;
        }
    }

    /**
     * JSR-135 PlayerListener callback: counts started/stopped events and
     * restarts the current track when repeat mode is on.
     */
    public final void playerUpdate(Player src, String e, Object data)
    {
        // Events are matched by reference against the PlayerListener constants, not by string
        // content.
        if (e == PlayerListener.STARTED)
        {
            activeCount++;
        }
        else if (e == PlayerListener.END_OF_MEDIA)
        {
            activeCount--;
            // The track index is kept, so playTrack finds the same player loaded and just starts
            // it again rather than reloading it.
            if (repeat) playTrack(trackIndex, 1);
        }
        else if (e == PlayerListener.STOPPED)
        {
            activeCount--;
            // Same restart path as END_OF_MEDIA, so while repeat is set a stopped track is started
            // again.
            if (repeat) playTrack(trackIndex, 1);
        }
    }

    /**
     * Sets the sound mode. Values above 1 other than 5 become 0, negative
     * values become 1; a change to a muted mode releases the player.
     */
    public final void setMode(int newMode)
    {
        // For example, 3 becomes 0, 5 stays 5 and -2 becomes 1, so mode ends up as 0, 1 or 5.
        if (newMode > 1 && newMode != 5)
            newMode = 0;
        if (newMode < 0)
            newMode = 1;
        if (mode != newMode)
        {
            mode = (byte) newMode;
            if (mode == 1)
            {
                stopWhen(false);
            }
            else if (mode == 0 || mode == 2)
            {
                stopWhen(true);
            }
            else if ((mode & 1) != 0)
            {
                // Only mode 5 reaches this branch, since 1 and 0 are handled above.
                stopPlayer();
            }
        }
    }

    /**
     * Returns the label for the current mode; mode 5 uses entry 2.
     */
    public final StringBuffer getLabel()
    {
        int r = mode;
        // labels must hold entries 0..2; mode 5 shares entry 2.
        if (mode == 5) r = 2;
        return labels[r];
    }

    /**
     * Installs the shared label table.
     */
    public static void setLabels(StringBuffer[] a)
    {
        labels = a;
    }
}
