// sprite walking steps decomposer
class PathWalker {

    /**
     * Walks a polyline of x,y pairs in equal integer steps.
     */
    byte cellX;
    byte cellY;
    private byte speed;
    private boolean finished;
    short[] points;
    private byte index;
    private short remaining;
    private byte stepX;
    private byte stepY;
    short posX;
    short posY;

    void reset() {
        posY = 0;
        posX = 0;
        stepY = 0;
        stepX = 0;
        remaining = 0;
        finished = false;
    }

    // sets a path of x,y pairs, walked backwards if reversed
    void setPath(short[] path, byte speed, boolean reversed) {
        points = path;
        // Speed 0 keeps the previous speed, and that speed must be nonzero before a step divides
        // by it.
        if (speed != 0) {
            this.speed = speed;
        }
        // Index 1 forward, or -1 backward, so the first target is the point after the spawn point.
        index = (byte) (reversed ? -1 : +1);
        // spawn from this point
        if (posX == 0 && posY == 0) {
            // A walker at 0,0 spawns at the path's start or end; any other position is kept.
            if (reversed) {
                posX = path[path.length - 2];
                posY = path[path.length - 1];
            } else {
                posX = path[0];
                posY = path[1];
            }
        }
        // first step
        step();
    }

    boolean start(int pathLength) {
        if (finished) {
            return false;
        }
        finished = true;
        // One-shot: later calls return false until reset.
        remaining = (byte) pathLength;
        stepY = 0;
        step();
        return true;
    }

    // returns true if movement happened
    boolean step() {
        // Example: offset 30,40 at speed 5 is distance 50, giving 10 steps of 3,4. Steps truncate,
        // but each new segment is measured from the real position.
        if (remaining > 0) {
            remaining--;
            posX += stepX;
            posY += stepY;
            return true;
        }
        // get next point
        int pathIndex = 0;
        if (index >= 0) {
            pathIndex = index + index;
            index++;
        } else {
            // Backward: index -1 selects the last pair.
            pathIndex = points.length + index + index;
            index--;
        }
        if (pathIndex >= points.length || pathIndex < 0) {
            // path done
            return false;
        }
        int offsetX = points[pathIndex] - posX;
        int offsetY = points[pathIndex + 1] - posY;
        // number of steps to the next point
        remaining = (short) (CommonUtils.sqrt(offsetX * offsetX + offsetY * offsetY) / speed);
        // no steps to destination point? try next
        if (remaining <= 0) {
            // A point closer than one step is skipped by recursing to the next one.
            return step();
        }
        stepX = (byte) (offsetX / remaining);
        stepY = (byte) (offsetY / remaining);
        // take the first step
        return step();
    }

}
