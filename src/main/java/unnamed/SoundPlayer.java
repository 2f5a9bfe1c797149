package unnamed;

import java.io.InputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Sound on two channels: 0 music, 1 effects. Each channel holds one player, a volume of 0 to
 * 100 and an enabled flag; active switches all sound. Every media call is guarded, so a missing
 * or unplayable sound is only printed and the game goes on.
 */
public final class SoundPlayer {

    public boolean active = true;
    private Player[] players = new Player[2];
    private int[] volumes = { 50, 50 };
    private boolean[] enabled = { true, true };

    /**
     * Replaces the channel's player with the resource at path (MIDI for .mid, WAV otherwise);
     * music loops forever. A volume of -1 keeps the channel's volume.
     */
    public void load(String path, int volume, int ch) {
        close(ch);
        if (volume != -1) {
            setVolume(ch, volume);
        }
        try {
            InputStream in = getClass().getResourceAsStream(path);
            if (null == in) {
                return;
            }
            Player p = Manager.createPlayer(in, path.toLowerCase().endsWith(".mid") ? "audio/midi" : "audio/x-wav");
            p.realize();
            p.prefetch();
            if (ch == 0) {
                p.setLoopCount(-1);
            }
            players[ch] = p;
            applyVolume(ch);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    // Starts the channel (an effect from its beginning) when sound is on and the channel is enabled.
    public void play(int ch) {
        try {
            Player p = players[ch];
            if (null == p || !active || !enabled[ch] || volumes[ch] <= 0) {
                return;
            }
            if (ch == 1) {
                p.stop();
                p.setMediaTime(0);
            }
            p.start();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    // Stops the channel and rewinds it.
    public void stop(int ch) {
        pause(ch);
        try {
            if (null != players[ch]) {
                players[ch].setMediaTime(0);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    // Stops the channel where it is; play resumes it.
    public void pause(int ch) {
        try {
            if (null != players[ch]) {
                players[ch].stop();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void close(int ch) {
        try {
            if (null != players[ch]) {
                players[ch].close();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        players[ch] = null;
    }

    public void setVolume(int ch, int volume) {
        volumes[ch] = volume < 0 ? 0 : volume > 100 ? 100 : volume;
        applyVolume(ch);
    }

    public int getVolume(int ch) {
        return volumes[ch];
    }

    private void applyVolume(int ch) {
        try {
            if (null != players[ch]) {
                VolumeControl vc = (VolumeControl) players[ch].getControl("VolumeControl");
                if (null != vc) {
                    vc.setLevel(volumes[ch]);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    // A disabled channel does not play; disabling stops it.
    public void setEnabled(int ch, boolean on) {
        enabled[ch] = on;
        if (!on) {
            pause(ch);
        }
    }

    // Switches all sound; off stops both channels.
    public void setSoundOn(boolean on) {
        active = on;
        if (!on) {
            pause(0);
            pause(1);
        }
    }
}
