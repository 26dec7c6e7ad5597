/**
 * Edges are shorts, so values range from -32768 to 32767.
 */
class Rect2 {

    short left;
    short top;
    short right;
    short bottom;
}
