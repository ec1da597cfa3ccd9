/*
 * Plays looping AMR tracks on one background thread that polls shared static flags every 25 ms.
 * The static methods only set those flags, and run acts on them one step per pass: stop and close,
 * then load a track into memory, then realize, prefetch and start over later passes. startThread
 * must have run for requests to take effect. A switch takes several passes, e.g. play(2) while
 * track 0 plays closes the player on one pass and loads engine_1 on the next.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer implements Runnable {
    /**
     * Player volume level set on start; setVolume values are percentages of it.
     */
    private static int maxVolume = 100;

    private static String[] trackNames = new String[] {
        "music", "engine_0", "engine_1", "engine_2", "engine_3"
    };

    private static MusicPlayer instance;

    /**
     * Index into trackNames waiting to load, or -1.
     */
    private static int pendingTrack = -1;

    private static int currentTrack = -1;

    /**
     * Track saved by pause for resume to request again, or -1.
     */
    private static int resumeTrack = -1;

    private static Player player;

    private static boolean stopRequested;

    private static boolean paused;

    /**
     * -1 until setVolume is called; after that it is reapplied on each pass while a player runs.
     */
    private static int volumePercent = -1;

    public static void startThread() {
        // Creates the single instance and its thread only on the first call.
        if (instance == null) {
            instance = new MusicPlayer();
            new Thread(instance).start();
        }
    }

    public static void play(int trackIndex) {
        // Ignored when sound is off or the track is already the current one.
        if (GameState.isSoundOn() && currentTrack != trackIndex) {
            pendingTrack = trackIndex;
        }
    }

    public final void run() {
        while (true) {
            try {
                // A new request while another track is current, or an explicit stop, closes the
                // player first; the new track loads on a later pass once currentTrack is -1.
                if ((pendingTrack >= 0 && currentTrack >= 0 && currentTrack != pendingTrack) || stopRequested) {
                    stopRequested = false;
                    try {
                        if (player != null) {
                            // Only a running player is stopped before close.
                            if (player.getState() == Player.STARTED) {
                                player.stop();
                            }
                            player.close();
                            player = null;
                        }
                    } catch (Exception ignored) {}
                    currentTrack = -1;
                } else {
                    if (paused) {
                        // paused - do nothing
                    } else if (player != null && player.getState() != Player.STARTED) {
                        try {
                            if (player.getState() == Player.UNREALIZED) {
                                player.realize();
                            } else if (player.getState() == Player.REALIZED) {
                                player.prefetch();
                            } else if (player.getState() == Player.PREFETCHED) {
                                // A loop count of -1 repeats the track without end.
                                player.setLoopCount(-1);
                                VolumeControl volCtrl = (VolumeControl) player.getControl("VolumeControl");
                                volCtrl.setLevel(maxVolume);
                                player.start();
                            }
                        } catch (Exception ex) {
                            // On failure the player is dropped and currentTrack reset;
                            // pendingTrack is already -1, so the track is not retried unless play
                            // is called again.
                            try {
                                player.close();
                            } catch (Exception closeEx) {
                                closeEx.printStackTrace();
                            }
                            player = null;
                            currentTrack = -1;
                            ex.printStackTrace();
                        }
                    } else if (volumePercent != -1 && player != null && player.getState() == Player.STARTED) {
                        VolumeControl volCtrl = (VolumeControl) player.getControl("VolumeControl");
                        // E.g. volumePercent 50 with maxVolume 100 sets level 50.
                        volCtrl.setLevel(volumePercent * maxVolume / 100);
                    } else if (pendingTrack >= 0 && currentTrack == -1) {
                        try {
                            InputStream resourceStream = MusicPlayer.class.getResourceAsStream("/snd/" + trackNames[pendingTrack] + ".amr");
                            // The whole track is read into memory to the end of the stream, then
                            // played from the buffer.
                            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                            byte[] chunk = new byte[1024];
                            // Reading stops at end of stream (-1) or on a zero-length read.
                            for (int n; (n = resourceStream.read(chunk)) > 0; ) {
                                bytes.write(chunk, 0, n);
                            }
                            byte[] buffer = bytes.toByteArray();
                            resourceStream.close();
                            ByteArrayInputStream audioStream = new ByteArrayInputStream(buffer);
                            player = Manager.createPlayer(audioStream, "audio/amr");
                            currentTrack = pendingTrack;
                        } catch (Exception ex) {
                            if (player != null) {
                                try {
                                    player.close();
                                } catch (Exception closeEx) {
                                    closeEx.printStackTrace();
                                }
                            }
                            player = null;
                            currentTrack = -1;
                            ex.printStackTrace();
                        }
                        // Cleared whether or not the load worked.
                        pendingTrack = -1;
                    }
                }
                Thread.sleep(25L);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public static void stop() {
        stopRequested = true;
    }

    public static void pause() {
        // Remembers the current track and raises the stop flag, so the next pass closes the
        // player; paused then holds off loading until resume.
        resumeTrack = currentTrack;
        stopRequested = true;
        paused = true;
    }

    public static void resume() {
        if (resumeTrack != -1) {
            // Requests the remembered track again; play still skips it when sound is off.
            play(resumeTrack);
        }
        resumeTrack = -1;
        paused = false;
    }

    public static boolean isPlaying(int trackIndex) {
        // Reads the field once, so the state check uses the same player even if the thread clears
        // the field meanwhile.
        Player current = player;
        if (currentTrack == trackIndex && current != null && current.getState() == Player.STARTED) {
            return true;
        }
        return false;
    }

    public static void setVolume(int volume) {
        volumePercent = volume;
    }
}
