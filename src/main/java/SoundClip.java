/*
 * Wraps one prepared MediaPlayer for a sound asset and lets the game thread control it without
 * blocking. play and stop record the wanted state, put a command token on the clip itself (the
 * clip is a queue) and put the clip on one static worker that all clips share. The playing flag is
 * set at once by the callers and cleared by the completion listener, so it follows the requests
 * rather than asking the player. release frees the player, after which applyPlay and applyStop do
 * nothing; releaseAll stops the worker, and the next send creates a new one.
 */
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * One sound asset in a MediaPlayer. play() and stop() queue their command on the clip and hand
 * the clip to the shared CommandQueue worker, which applies it off the game thread:
 * SoundManager.PLAY_COMMAND starts the clip, SoundManager.STOP_COMMAND stops it.
 */
final class SoundClip extends ConcurrentLinkedQueue<Object> {
    /**
     * Shared by every clip; created on first use under the class lock and dropped by releaseAll.
     */
    private static CommandQueue worker;

    boolean looping;
    private MediaPlayer player;
    private int startOffset;
    private volatile boolean playing;

    SoundClip(String file, boolean looping) throws Exception {
        this.looping = looping;
        AssetFileDescriptor fd = SoundManager.openAssetFd(file);
        // A missing asset fails construction with FileNotFoundException instead of leaving a clip
        // without a player.
        if (fd == null) {
            throw new java.io.FileNotFoundException(file);
        }
        player = new MediaPlayer();
        try {
            player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            player.setLooping(looping);
            player.prepare();
        } catch (Exception ex) {
            // A failed setup releases the player before rethrowing; the descriptor is closed
            // either way.
            player.release();
            throw ex;
        } finally {
            fd.close();
        }
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                playing = false;
            }
        });
    }

    private void send(Object command) {
        // The class lock keeps worker creation and both offers together, so releaseAll cannot drop
        // the worker between them.
        synchronized (SoundClip.class) {
            if (worker == null) {
                worker = new CommandQueue(64);
            }
            // The command goes on this clip's own queue before the clip goes on the worker's, so
            // it is already there when the worker takes the clip.
            offer(command);
            worker.offer(this);
        }
    }

    boolean isPlaying() {
        return playing;
    }

    void play(int offset) {
        // In milliseconds, the unit MediaPlayer.seekTo takes.
        startOffset = offset;
        playing = true;
        send(SoundManager.PLAY_COMMAND);
    }

    void stop() {
        playing = false;
        send(SoundManager.STOP_COMMAND);
    }

    // on the worker: start from the offset
    void applyPlay() {
        // Locks on the clip so a release on another thread cannot null the player in the middle of
        // this call.
        synchronized (this) {
            if (player != null) {
                player.seekTo(startOffset);
                player.start();
            }
        }
    }

    // on the worker: stop and rewind
    void applyStop() {
        synchronized (this) {
            // A clip that is not playing is left where it is; the next play seeks to its offset
            // anyway.
            if (player != null && player.isPlaying()) {
                player.pause();
                player.seekTo(0);
            }
        }
    }

    void release() {
        synchronized (this) {
            if (player != null) {
                player.release();
                player = null;
            }
        }
    }

    static void releaseAll() {
        synchronized (SoundClip.class) {
            if (worker != null) {
                // The worker is stopped before the field is cleared; a later play or stop creates
                // a fresh one.
                worker.stop();
                worker = null;
            }
        }
    }
}
