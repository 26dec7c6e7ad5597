/**
 * Grid of byte cells, with one array per line and a column index that wraps by masking to a
 * power-of-two length, so any int index maps into range and indexes that far apart share a cell.
 */
class RoadMap {

    private byte[][] cells;
    private int mask;

    RoadMap(int lanes, int length) {
        int bits = 0;
        while (1 << bits < length) bits++;
        cells = new byte[lanes][1 << bits];
        System.out.println("RMap length " + (1 << bits));
        mask = (1 << bits) - 1;
    }

    void fillRow(int row, byte value) {
        byte[] line = cells[row];
        for (int i = 0; i < line.length; i++) line[i] = value;
    }

    void increment(int row, int idx) {
        int pos = mask & idx;
        byte[] line = cells[row];
        line[pos] = (byte) (line[pos] + 1);
    }

    void set(int row, int idx, byte value) {
        int pos = mask & idx;
        cells[row][pos] = value;
    }

    byte get(int row, int idx) {
        int pos = mask & idx;
        return cells[row][pos];
    }
}
