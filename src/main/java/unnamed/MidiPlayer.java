/*
 * Keeps one MIDI Player per slot and plays at most one at a time through the shared current
 * reference. All state is static, so each new instance resets it, and load must fill a slot before
 * play can use it. stop either rewinds and releases current or, while paused is set, halts it in
 * place and keeps it for a later start.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class MidiPlayer
{
    private static Player players[];
    
    private static Player current;
    
    private static int currentIndex;
    
    private static int loopCount;
    
    public static boolean enabled;
    
    public static boolean paused;
    
    private MidiPlayer()
    {
    }
    
    public MidiPlayer(int length)
    {
        players = new Player[length];
        currentIndex = -1;
        loopCount = -1;
        enabled = true;
        paused = false;
    }
    
    public void load(int slot, byte[] data)
    {
        Player p = null;

        try
        {
            // On any failure the slot stays null, and play ignores it.
            p = Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi");

            p.realize();
            players[slot] = p;
        }
        catch (Exception e)
        {

        }

    }
    
    private void startPlayer()
    {
        if ((current != null) && (current.getState() != Player.STARTED))
        {
            try
            {
                // The loop count is set before start because a started player rejects
                // setLoopCount; -1, the constructor's value, loops indefinitely.
                current.prefetch();
                current.setLoopCount(loopCount);
                MidiPlayer.paused = false;
                current.start();
            }
            catch (Exception e)
            {
                // After a failed start current is dropped, so the next play reaches startPlayer
                // without stopping anything.
                current = null;
            }
        }

    }
    
    public void play(int slot, int loop)
    {
        if (enabled && players[slot] != null)
        {
            // Asking for the track that is already playing does nothing, so it is not restarted.
            if ((players[slot] == current) && current.getState() == Player.STARTED)
            {
                return;
            }
            else if (players[slot] != current)
            {
                stop();
            }

            MidiPlayer.loopCount = loop;
            current = players[slot];
            startPlayer();
        }

    }
    
    /**
     * Pausing halts the track but keeps current and its position; passing false releases current,
     * so a later play has to start it again.
     */
    public void setPaused(boolean paused_p)
    {
    	MidiPlayer.paused = paused_p;
        stop();
    }
    
    public void stop()
    {
        if (current == null)
        {
            return;
        }

        try
        {
            if (current.getState() == Player.STARTED)
            {
                current.stop();

                if (!paused)
                {
                    current.setMediaTime(0);
                }
            }
        }
        catch (Exception e)
        {
        }

        if (!paused)
        {
            loopCount = 1;

            if (current.getState() == Player.PREFETCHED)
            {
                current.deallocate();
            }

            current = null;
        }
    }
       
}
