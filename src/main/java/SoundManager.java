/*
 * Plays game sounds through one SoundClip per file and treats any file whose name contains "music"
 * as looping. playSound keeps separate three-slot histories for looping and one-shot sounds,
 * stopping the oldest entry before adding a new one. It also listens for application status
 * changes: a() sets paused and stops every clip, and b() clears paused. paused and the static
 * soundEnabled together gate every playSound call.
 */
import android.content.res.AssetFileDescriptor;

import com.herocraft.sdk.android.AppCtrl;
import com.herocraft.sdk.android.e;
import com.herocraft.sdk.android.ed;
import com.herocraft.sdk.android.r;

public final class SoundManager implements r {
    public static int firstSound = 0;
    public static int secondSound = 1;
    public static int thirdSound = 2;
    public static int fourthSound = 3;
    public static int fifthSound = 4;

    public static boolean soundEnabled = false;

    static boolean paused = false;

    static final Object PLAY_COMMAND = new Object();

    static final Object STOP_COMMAND = new Object();

    private SoundClip[] players = null;

    /**
     * Last three looping tracks started, oldest first; -1 marks an empty slot.
     */
    private int[] musicQueue = new int[3];

    /**
     * The same history for one-shot sounds.
     */
    private int[] effectQueue = new int[3];

    public SoundManager(String[] files, int softPlay, boolean precache) {
        this(null, null, files, softPlay, precache);
    }

    /**
     * A file that fails to load leaves a null player slot; the other methods check for null before
     * using one.
     */
    public SoundManager(e activity, ed glSurf, String[] files, int softPlay, boolean precache) {
        AppCtrl.addApplicationStatusListener(this);
        this.players = new SoundClip[files.length];
        for (int i = 0; i < files.length; i++) {
            this.players[i] = createPlayer(files[i], files[i].indexOf("music") >= 0);
        }
        for (int slot = 0; slot < 3; slot++) {
            this.musicQueue[slot] = -1;
            this.effectQueue[slot] = -1;
        }
    }

    public void release() {
        int i;
        AppCtrl.removeApplicationStatusListener(this);
        if (this.players != null) {
            for (i = 0; i < this.players.length; i++) {
                if (this.players[i] != null) {
                    this.players[i].release();
                    this.players[i] = null;
                }
            }
            this.players = null;
        }
        SoundClip.releaseAll();
    }

    // Shifts the queue left, clearing earlier entries of the same track, and appends the track at the end.
    private final void pushQueue(int[] queue, int track) {
        // E.g. {1, 2, 3} pushed with 2 becomes {-1, 3, 2}; playSound has already stopped the entry
        // shifted out of slot 0.
        for (int i = 0; i < queue.length - 1; i++) {
            queue[i] = queue[i + 1] == track ? -1 : queue[i + 1];
        }
        queue[queue.length - 1] = track;
    }

    public void playSound(int soundId, int offset) {
        // A one-shot sound already playing is not restarted. Starting a looping track or a new
        // one-shot first stops the oldest track in its own history.
        if (!paused && soundEnabled && soundId < this.players.length && this.players[soundId] != null) {
            if (this.players[soundId].looping) {
                if (this.musicQueue[0] != -1) {
                    stopChannel(this.musicQueue[0]);
                }
                pushQueue(this.musicQueue, soundId);
            } else if (this.players[soundId].isPlaying()) {
                return;
            } else {
                if (this.effectQueue[0] != -1) {
                    stopChannel(this.effectQueue[0]);
                }
                pushQueue(this.effectQueue, soundId);
            }
            this.players[soundId].play(offset);
        }
    }

    public void stopAll(boolean force) {
        // Does nothing while sound is enabled, unless force is set.
        if (!soundEnabled || force) {
            for (int i = 0; i < this.players.length; i++) {
                if (this.players[i] != null) {
                    stopChannel(i);
                }
            }
        }
    }

    public boolean isPlaying(int i) {
        return i < this.players.length && this.players[i] != null && this.players[i].isPlaying();
    }

    public void stopChannel(int index) {
        if (index < this.players.length && this.players[index] != null) {
            this.players[index].stop();
        }
    }

    /**
     * Any construction failure yields null instead of an exception.
     */
    public SoundClip createPlayer(String filename, boolean looping) {
        try {
            return new SoundClip(filename, looping);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void a() {
        paused = true;
        // paused is set before stopping, so playSound refuses new sounds even if a stop throws.
        try {
            int i = 0;
            while (i < this.players.length) {
                if (this.players[i] != null) {
                    this.players[i].stop();
                }
                i++;
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void b() {
        paused = false;
    }

    public static AssetFileDescriptor openAssetFd(String name) {
        try {
            // Asset paths are relative, so a leading slash is removed; any failure, including an
            // empty name, returns null.
            if (name.charAt(0) == '/') {
                name = name.substring(1);
            }
            return AppCtrl.context.getAssets().openFd(name);
        } catch (Exception err) {
            return null;
        }
    }
}
