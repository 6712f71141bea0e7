import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The game's MIDI sounds. One plays at a time.
 */
public class SoundManager {

    private static byte[][] sounds = new byte[0][];

    private static Player player;

    /** Reads a byte count, then that many sounds, each a short length and a MIDI file. */
    public static void load(DataInputStream stream) throws IOException {
        sounds = new byte[stream.readUnsignedByte()][];
        for (int i = 0; i < sounds.length; i++) {
            sounds[i] = new byte[stream.readShort()];
            stream.readFully(sounds[i]);
        }
    }

    /**
     * Stops what plays, then plays sound index at VolumeControl level volume.
     * A phone that cannot play it stays silent.
     */
    public static void play(int index, boolean loop, int volume) {
        stop();
        try {
            player = Manager.createPlayer(new ByteArrayInputStream(sounds[index]), "audio/midi");
            player.realize();
            if (loop) {
                // -1 loops without end
                player.setLoopCount(-1);
            }
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(volume);
            }
            player.start();
        } catch (Throwable e) {
            stop();
        }
    }

    /** Stops and closes the player; never throws. */
    public static void stop() {
        try {
            if (player != null) {
                player.stop();
                player.close();
            }
        } catch (Throwable e) {
        }
        player = null;
    }
}
