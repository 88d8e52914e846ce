/*
 * No-op implementation of every OverlayViewController callback, so subclasses override only what
 * they need. Both tap handlers return false.
 */
package milator.mbglintf;

public class OverlayViewControllerDefaultImpl implements OverlayViewController {
    @Override
    public void reposition_children(boolean changed, int l, int t, int r, int b) {
    }
    @Override
    public void mapViewUpdated() {
    }
    @Override
    public void mapViewUpdateFinished() {
    }
    @Override
    public boolean handleSingleTap(float x, float y) {
        return false;
    }
    @Override
    public boolean handleLongTouch(float x, float y) {
        return false;
    }
}
