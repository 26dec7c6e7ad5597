/**
 * Edges are shorts, so values range from -32768 to 32767.
 */
class ShortRect {

    /**
     * Nothing here keeps left at most right or top at most bottom.
     */
    short left;
    short top;
    short right;
    short bottom;
}
