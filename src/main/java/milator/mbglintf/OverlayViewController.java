/*
 * Callbacks a map overlay controller receives for layout, map updates, single taps and long
 * touches.
 */
package milator.mbglintf;

public interface OverlayViewController {
    void reposition_children(boolean changed, int l, int t, int r, int b);
    void mapViewUpdated();
    void mapViewUpdateFinished();
    boolean handleSingleTap(float x, float y);
    boolean handleLongTouch(float x, float y);
}
