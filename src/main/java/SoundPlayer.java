/*
 * Music player on javax.microedition.media. playMidi loads a MIDI resource as currentSound,
 * replacing the one before; startLoop plays it looping (resuming where it stopped) and stopMusic
 * pauses it. volume runs 0..4 and is pushed to the player's VolumeControl by applyVolume; at 0
 * nothing plays. Every media failure (no resource, no audio device) is printed and leaves the
 * player silent: no method throws.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class SoundPlayer {
    /** Path of the jingle playDefeat plays once. */
    static final String DEFEAT_PATH = "/sound/0.mid";
    Player currentSound;
    /** One-shot player of playDefeat, kept apart so that currentSound still holds the music. */
    Player effectSound;
    /** 0 (off) to 4. */
    int volume;

    public SoundPlayer() {
        this.volume = 2;
    }

    /** Loads path as the new currentSound, set to loop; startLoop starts it. */
    public void playMidi(String path) {
        closePlayer();
        this.currentSound = createPlayer(path);
        if (this.currentSound != null) {
            try {
                this.currentSound.setLoopCount(-1);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /** Starts the loaded music unless it is already playing or the volume is 0. */
    public void startLoop() {
        if (this.currentSound == null || this.volume <= 0) {
            return;
        }
        try {
            if (this.currentSound.getState() != Player.STARTED) {
                setLevel(this.currentSound);
                this.currentSound.start();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void stopMusic() {
        stop(this.currentSound);
    }

    /** Pushes volume to the music; at 0 the music stops. */
    public void applyVolume() {
        if (this.currentSound == null) {
            return;
        }
        if (this.volume <= 0) {
            stopMusic();
        } else {
            setLevel(this.currentSound);
        }
    }

    /** Stops and frees both players. */
    public void closePlayer() {
        close(this.currentSound);
        this.currentSound = null;
        close(this.effectSound);
        this.effectSound = null;
    }

    /** Pauses the music and plays the defeat jingle once; the next startLoop resumes the music. */
    public void playDefeat() {
        stopMusic();
        close(this.effectSound);
        this.effectSound = null;
        if (this.volume <= 0) {
            return;
        }
        this.effectSound = createPlayer(DEFEAT_PATH);
        if (this.effectSound != null) {
            try {
                setLevel(this.effectSound);
                this.effectSound.start();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private Player createPlayer(String path) {
        try {
            InputStream in = getClass().getResourceAsStream(path);
            if (in == null) {
                System.out.println(" no sound path = " + path);
                return null;
            }
            Player player = Manager.createPlayer(in, "audio/midi");
            if (player != null) {
                player.realize();
                player.prefetch();
            }
            return player;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    private void setLevel(Player player) {
        try {
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(this.volume * 25);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void stop(Player player) {
        if (player == null) {
            return;
        }
        try {
            if (player.getState() == Player.STARTED) {
                player.stop();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void close(Player player) {
        if (player == null) {
            return;
        }
        stop(player);
        try {
            player.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
