/** One cell of the Match-3 board: its gem, its flags and its position while it moves. */
class Cell {
    byte gem;
    boolean unchecked;
    boolean matched;
    boolean idle;
    boolean spawning;
    boolean moving;
    boolean hintable;
    /**
     * Positions are shorts, so each coordinate must stay within -32768..32767.
     */
    short x;
    short y;
    short homeX;
    short homeY;
}
