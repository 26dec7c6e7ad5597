/**
 * Game-time clock that measures from startMillis to the last update and formats the result as
 * m:ss. update reports when the shown second changes. A gap longer than 500 ms is treated as a
 * pause and is excluded by moving the start forward.
 */
class Stopwatch {

    private long startMillis;
    private long lastMillis;
    public String label;
    private StringBuffer buffer = new StringBuffer();

    int elapsedMillis() {
        return (int) (lastMillis - startMillis);
    }

    void reset(int skipMillis) {
        lastMillis = System.currentTimeMillis();
        startMillis = lastMillis - skipMillis;
        label = null;
    }

    // returns true when the shown seconds change
    boolean update(long updateMillis) {
        final int tickSeconds = 1000;
        // Shifting startMillis by the gap keeps the elapsed time unchanged across a pause. It
        // returns true so the label is refreshed.
        if (updateMillis - lastMillis > 500) {
            // skip the pause
            startMillis += updateMillis - lastMillis;
            lastMillis = updateMillis;
            return true;
        }
        long lastSeconds = (lastMillis - startMillis) / tickSeconds;
        long currentSeconds = (updateMillis - startMillis) / tickSeconds;
        lastMillis = updateMillis;
        // A null label, set by reset, forces a redraw until toString has produced one.
        return (currentSeconds != lastSeconds) || label == null;
    }

    boolean tickNow() {
        return update(System.currentTimeMillis());
    }

    public String toString() {
        long sec = (lastMillis - startMillis) / 1000;
        if (sec < 0) {
            sec = -sec;
        }
        // Example: 125 seconds gives m = 2 and s = 5, which prints as "2:05".
        int s = (int) (sec % 60);
        int m = (int) (sec / 60);
        buffer.setLength(0);
        buffer.append(m);
        buffer.append(':');
        if (s < 10) {
            buffer.append('0');
        }
        buffer.append(s);
        label = buffer.toString();
        return label;
    }
}
