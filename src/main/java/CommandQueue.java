/*
 * Queue whose worker thread, started in the constructor, applies sound commands: each taken
 * SoundClip is polled for one action, applied as play or stop, and other actions are ignored.
 */
import java.util.concurrent.ArrayBlockingQueue;

final class CommandQueue extends ArrayBlockingQueue implements Runnable {
    private boolean running = false;
    public CommandQueue(int capacity) {
        super(capacity);
        running = true;
        new Thread(this).start();
    }
    public void stop() {
        running = false;
        // The plain Object wakes a blocked take(); its cast fails, the exception is swallowed and
        // the loop ends because running is false.
        offer(new Object());
        Thread.yield();
    }
    public void run() {
        while(running) {
            try {
                SoundClip clip = (SoundClip)take();
                Object action = clip.poll();
                if (!running) {
                    break;
                }
                if (action == SoundManager.PLAY_COMMAND) {
                    clip.applyPlay();
                } else if (action == SoundManager.STOP_COMMAND) {
                    clip.applyStop();
                }
            } catch (Exception e) {}
        }
        clear();
    }
}
