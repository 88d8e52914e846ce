/*
 * Keeps the shown POI collection, its zoom and a default iteration type, and hands out one cursor
 * per type, made on first request and reused after that. Cursors read the outer _pois on each
 * call, so a cursor kept across init counts against the new collection, while init empties the
 * table so later lookups get fresh cursors at -1.
 */
package milator.map;

import java.util.Hashtable;

import milator.pois.PoiCollection;

/**
 * A POI collection shown on the map, with one browsing cursor (PoiIterator) per iteration type.
 */
public class PoiDrawInfo {
    private PoiCollection _pois = null;
    private int _zoom = -1;
    private short _type = 0;
    private Hashtable _iterators = new Hashtable();

    public void init(PoiCollection pois, int zoom, short type) {
        _pois = pois;
        _zoom = zoom;
        _type = type;
        _iterators.clear();
    }

    public PoiCollection getPoiCollection() {
        return _pois;
    }

    public PoiIterator getPoiIterator() {
        return getPoiIterator(_type);
    }

    public PoiIterator getPoiIterator(int type) {
        Integer key = Integer.valueOf(type);
        PoiIterator iter = (PoiIterator) _iterators.get(key);
        if (iter == null) {
            iter = new PoiIterator();
            _iterators.put(key, iter);
        }
        return iter;
    }

    /**
     * Cursor over the collection; -1 is before the first POI.
     */
    public class PoiIterator {
        private int _current = -1;

        public PoiCollection getUnderlyingCollection() {
            return _pois;
        }

        public void reset(int index) {
            _current = index;
        }

        private int size() {
            return _pois == null ? 0 : _pois.getSize();
        }

        public boolean hasNextPoi() {
            return _current + 1 < size();
        }

        /**
         * Needs _current to be at least 1, so the cursor never steps below index 0.
         */
        public boolean hasPreviousPoi() {
            return _current > 0 && _current - 1 < size();
        }

        /**
         * From -1 the first call returns 0; on a collection of size 3 the calls give 0, 1, 2 and
         * then -1 without moving the cursor.
         */
        public int getNextPoi() {
            if (!hasNextPoi())
                return -1;
            return ++_current;
        }

        public int getPreviousPoi() {
            if (!hasPreviousPoi())
                return -1;
            return --_current;
        }
    }
}
