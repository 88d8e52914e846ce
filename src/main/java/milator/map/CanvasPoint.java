package milator.map;

/**
 * A point in integer Mercator (canvas) coordinates at some zoom.
 */
public class CanvasPoint {
    public int X;
    public int Y;

    public CanvasPoint(int x, int y) {
        X = x;
        Y = y;
    }
}
