/*
 * Plays one MIDI track at a time through a single static MMAPI Player, and registers one
 * MusicPlayer instance as the listener on every player it creates. init must run before any
 * playback, because createPlayer reads resources through the stored MIDlet's class and attaches
 * the stored instance. Starting a track stops and deallocates a running one. The listener closes a
 * player and clears the shared reference when that player stops or ends.
 */
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class MusicPlayer implements PlayerListener {
    /**
     * When false, playTrackLooped still records the track but starts nothing.
     */
    private static boolean soundEnabled = true;
    private static MusicPlayer mInstance;
    private static MIDlet mMIDlet;

    //MIDI playback
    private static javax.microedition.media.Player mPlayer = null;

    /**
     * These hold the last requested loop count and track, set even while sound is off;
     * stopPlayer(true) sets mTrack to -2.
     */
    public static int mLoopCount;
    public static int mTrack;

    public static void init(MIDlet app) {
        mMIDlet = app;
        mInstance = new MusicPlayer();
    }

    public static javax.microedition.media.Player createPlayer(String file) throws Exception {
        javax.microedition.media.Player player = javax.microedition.media.Manager.createPlayer(mMIDlet.getClass().getResourceAsStream(file), "audio/midi");

        player.addPlayerListener(mInstance);

        return player;
    }

    /**
     * Only a started player is stopped and deallocated, but the reference is dropped either way,
     * and failures are ignored.
     */
    public static void stopPlayer(boolean resetTrack) {
        if (mPlayer != null) {
            try {
                int state = mPlayer.getState();

                if (state == javax.microedition.media.Player.STARTED) {
                    mPlayer.stop();
                    mPlayer.deallocate();
                }
            } catch (Exception e) {
            }
            mPlayer = null;
        }

        if (resetTrack) {
            mTrack = -2;
        }
    }

    public static void setEnabled(boolean enable) {
        soundEnabled = enable;

        // Disabling only stops the player; the STOPPED event that follows lets onPlayerEvent close
        // it and clear mPlayer.
        if (!soundEnabled) {
            if (mPlayer != null) {
                try {
                    mPlayer.stop();
                } catch (Exception e) {
                }
            }
        }
    }

    public static void playTitle() {
        playTrack(0);
    }

    public static void playTrack(int track) {
        playTrackLooped(track, 1);
    }

    /**
     * Under MMAPI setLoopCount, a loopLength of -1 loops without end and 1 plays once.
     */
    public static void playTrackLooped(int track, int loopLength) {
        mLoopCount = loopLength;
        mTrack = track;

        if (soundEnabled) {
            try {
                //Reset old track
                if (mPlayer != null) {
                    int state = mPlayer.getState();

                    if (state == javax.microedition.media.Player.STARTED) {
                        mPlayer.stop();
                        mPlayer.deallocate();
                    }
                }

                // Track numbers 0 to 12 map to MIDI resources; any other number creates no new
                // player.
                switch (track) {
                    case 0:
                        mPlayer = createPlayer("/title.mid");
                        break;
                    case 1:
                        mPlayer = createPlayer("/spear.mid");
                        break;
                    case 2:
                        mPlayer = createPlayer("/river.mid");
                        break;
                    case 3:
                        mPlayer = createPlayer("/netfish.mid");
                        break;
                    case 4:
                        mPlayer = createPlayer("/lurefish.mid");
                        break;
                    case 5:
                        mPlayer = createPlayer("/memory.mid");
                        break;
                    case 6:
                        mPlayer = createPlayer("/logrun.mid");
                        break;
                    case 7:
                        mPlayer = createPlayer("/gover.mid");
                        break;
                    case 8:
                        mPlayer = createPlayer("/victory.mid");
                        break;
                    case 9:
                        mPlayer = createPlayer("/win.mid");
                        break;
                    case 10:
                        mPlayer = createPlayer("/council.mid");
                        break;
                    case 11:
                        mPlayer = createPlayer("/lose.mid");
                        break;
                    case 12:
                        mPlayer = createPlayer("/menu.mid");
                        break;
                    default:
                        break;
                }

                // The player is prefetched before the volume lookup and start. The volume is set
                // to 40 on the 0 to 100 scale when the control exists, and any failure is
                // swallowed.
                mPlayer.setLoopCount(loopLength);
                mPlayer.prefetch();

                javax.microedition.media.control.VolumeControl vc = (javax.microedition.media.control.VolumeControl) mPlayer.getControl("VolumeControl");

                if (vc != null) {
                    vc.setLevel(40);
                }

                mPlayer.start();
            } catch (Exception e) {
            }
        }
    }

    public static void stopMusic() {
        stopPlayer(false);
    }

    public void playerUpdate(javax.microedition.media.Player player, String event, Object data) {
        onPlayerEvent(player, event, data);
    }

    private void onPlayerEvent(javax.microedition.media.Player p, String event, Object data) {
        // A player is released on STOPPED, or on END_OF_MEDIA when it is no longer started, as
        // happens after its last loop.
        if ((event == javax.microedition.media.PlayerListener.END_OF_MEDIA && p.getState() != javax.microedition.media.Player.STARTED) ||
                event == javax.microedition.media.PlayerListener.STOPPED) {
            // mPlayer is cleared only if it still points at this player, so a newer track started
            // in the meantime is kept.
            if (p == mPlayer) {
                mPlayer = null;
            }

            //Release the finished player
            p.close();
        }
    }
}
