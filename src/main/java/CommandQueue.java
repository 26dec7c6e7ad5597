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
                if (action == SoundManager.SYNC_LOCK) {
                    clip.applyLockFirst();
                } else if (action == SoundManager.STATE_LOCK) {
                    clip.applyLockSecond();
                }
            } catch (Exception e) {}
        }
        clear();
    }
}
