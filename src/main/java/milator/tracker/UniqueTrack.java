/*
 * Samples the added positions by counting calls.
 */
package milator.tracker;

import java.util.Vector;

/**
 * A track thinned to every rate-th position.
 */
public class UniqueTrack {
    private int _rate;
    private int _count = 0;
    private Vector _positions = new Vector();

    public UniqueTrack(int rate) {
        // A rate of 0 or less becomes 1, which keeps every position.
        _rate = rate < 1 ? 1 : rate;
    }

    public void addPosition(GpsPosition pos) {
        // The count is tested before it is incremented. With rate 3, the 1st, 4th and 7th
        // positions are kept.
        if (_count++ % _rate == 0)
            _positions.addElement(pos);
    }
}
