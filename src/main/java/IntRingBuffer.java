/**
 * Fixed-capacity last-in-first-out stack in a circular array: push steps head forward and writes,
 * pop reads at head and steps back, and once full, new pushes overwrite the oldest entries.
 */
class IntRingBuffer {

    private int head, count;
    private int[] values;

    IntRingBuffer(int capacity) {
        values = new int[capacity];
    }

    int pop() {
        int val;
        // Popping an empty stack returns Integer.MIN_VALUE and leaves head where it was.
        if (count <= 0) val = Integer.MIN_VALUE;
        else {
            val = values[head];
            head--;
            if (head < 0) head = head + values.length;
            count--;
        }
        return val;
    }

    void push(int val) {
        head++;
        if (head >= values.length) head = head - values.length;
        values[head] = val;
        count++;
        if (count > values.length) count = values.length;
    }

    int peek() {
        return values[head];
    }

    int size() {
        return count;
    }
}
