/*
 * Wraps one MIDI Player created from a class resource and registers itself as that player's
 * listener. The public playing flag therefore follows the player's started, stopped and end
 * events, not the calls made here. play and stop drive the player, and at end of media the
 * listener restarts it when the last play call asked for looping. If creation fails, the error is
 * logged and player is left null.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundPlayer implements PlayerListener
{
    private Player player;
    private boolean looping;
    public boolean playing;
    
    public SoundPlayer (final String resPath)
    {
        this.playing = false;
        this.looping = false;
        Player p = null;
        try
        {
            p = Manager.createPlayer(this.getClass().getResourceAsStream(resPath), "audio/midi");
            p.addPlayerListener(this);
            p.realize();
        }
        catch (Exception ex)
        {
            Game.logMessage(new StringBuffer().append("sound : ").append(resPath).append(" create fail.").toString());
        }
        this.player = p;
    }
    
    public final void stop()
    {
        try
        {
            // Stops only when playing but always rewinds, so the next play starts from the
            // beginning.
            if (this.playing)
            {
                this.player.stop();
            }
            this.player.setMediaTime(0L);
        }
        catch (MediaException ex)
        {
        }
    }
    
    public final void play (final boolean looping)
    {
        this.looping = looping;
        try
        {
            // When already playing with looping requested, only the flag changes: the current pass
            // continues and the listener restarts it at its end.
            if (this.playing)
            {
                if (!looping)
                {
                    this.player.setMediaTime(0L);
                    this.player.start();
                }
            }
            else
            {
                this.player.start();
            }
        }
        catch (MediaException ex)
        {
        }
    }
    
    public final void playerUpdate (final Player unused, final String event, final Object value)
    {
        try
        {
            // The == test works only if the player passes these constant strings themselves, not
            // equal copies.
            if (event == STARTED)
            {
                this.playing = true;
            }
            else if (event == END_OF_MEDIA)
            {
                this.playing = false;
                this.player.stop();
                // looping is read at end of media, so calling play(false) during a loop restarts
                // from the beginning and ends the loop after that pass.
                if (this.looping)
                {
                    this.player.start();
                }
            }
            else if (event == STOPPED || event == ERROR || event == DEVICE_UNAVAILABLE || event == CLOSED)
            {
                this.playing = false;
                this.player.stop();
            }
        }
        catch (Exception ex)
        {
        }
    }
    
    public final void halt()
    {
        // Unlike stop, halt keeps the media position, so a later start resumes where it stopped.
        if (this.playing)
        {
            try
            {
                this.player.stop();
            }
            catch (Exception ex)
            {
            }
        }
    }
}
