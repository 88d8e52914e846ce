/*
 * Shows a collection of points of interest as map markers and lets the user step through them with
 * next and previous buttons. A name bubble is shown for the current one. Navigation goes through a
 * PoiDrawInfo iterator selected by _mode, and each step scrolls the map, shows the bubble, then
 * updates which buttons are enabled. Marker taps arrive through onMarkerClick and show the bubble
 * without scrolling. addUIElementsToMap creates the markers and shows the buttons, and
 * removeUIElementsFromMap removes the marker group and bubble and hides the buttons again.
 */
package milator.mbglintf;

import android.view.View;

import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MarkerTapListener;

import milator.map.PoiDrawInfo;
import milator.pois.Poi;
import milator.pois.PoiCollection;
import milator.view.BidirIterController;

class PoiIteratorOverlayViewController implements MarkerTapListener {
    private MapViewLayout _mlv;
    private WayPointBubble _bubbleViewController;
    /**
     * Iterator mode passed to PoiDrawInfo; the constructor sets it to 0.
     */
    int _mode;
    /**
     * Id of the marker group for the POIs; 0 while none exists.
     */
    private long _markerGroup = 0;
    private BidirIterController _poiIterController;
    private PoiDrawInfo _poiDrawInfo;
    /**
     * Button handlers step the iterator and then refresh the enabled state, so a button with no
     * POI left in its direction becomes disabled.
     */
    private BidirIterController.OnClickListener _nextPoiButtonClicked = new BidirIterController.OnClickListener() {
        @Override
        public void OnClick(View v) {
            int mode = _mode;
            nextPoi(mode);
            showRelevantIterControls();
        }
    };
    private BidirIterController.OnClickListener _prevPoiButtonClicked = new BidirIterController.OnClickListener() {
        @Override
        public void OnClick(View v) {
            int mode = _mode;
            previousPoi(mode);    
            showRelevantIterControls();
        }
    };
    PoiIteratorOverlayViewController(MapViewLayout mlv, PoiCollection points, BidirIterController poiIterController) {
        _mlv = mlv;
        _mode = 0;
        _poiIterController = poiIterController;
        poiIterController.setNextIterClickListener(_nextPoiButtonClicked);
        poiIterController.setPrevIterClickListener(_prevPoiButtonClicked);
        
        _poiDrawInfo = new PoiDrawInfo();
        _poiDrawInfo.init(points, -1, (short)_mode);
        _markerGroup = 0;
        _bubbleViewController = null;
    }
    private void deallocObject() {
        if(_markerGroup != 0) {
            _mlv._mapView.removeMarkerGroup(_markerGroup);
            _markerGroup = 0;
        }
        removeBubbleViewController();
    }
    /**
     * Builds or refreshes the marker group from the iterator's collection, passing the current
     * group id and keeping the one returned. It then registers this object so taps on those
     * markers reach onMarkerClick. Nothing happens when the collection is null.
     */
    private void addMarkersForPOIs() {
        PoiDrawInfo.PoiIterator iterator = getPoiDrawInfo().getPoiIterator(_mode);
        PoiCollection points = iterator.getUnderlyingCollection();
        if(points != null) {
            MapView mv =  _mlv._mapView;
            _markerGroup = MGLOverlayUtil.PoiCollectionToMarkerGroup(mv, points, _markerGroup, false, true);
            mv.markerGroupSetTapCallback(_markerGroup, this);
        }
    }
    @Override
    public void onMarkerClick(long groupId, long markerId, int markerIndex) {
        PoiDrawInfo.PoiIterator iterator = getPoiDrawInfo().getPoiIterator(_mode);
        PoiCollection points = iterator.getUnderlyingCollection();
        if(points != null) {
            int nPoints = points.getSize();
            if(markerIndex >= 0 && markerIndex < nPoints) {
                // Passing false leaves the map where it is, so only the bubble appears.
                final boolean BYMARKERCLICK = false;
                showBubbleForPoi(points.elementAt(markerIndex), BYMARKERCLICK);
            }
        }
    }
    /**
     * Creates the bubble on first use and registers it as an overlay controller of the layout;
     * later calls reuse it.
     */
    private void setUpBubbleViewController() {
        if(_bubbleViewController == null) {
            _bubbleViewController = new WayPointBubble(_mlv.getContext(), _mlv);
            _mlv.addOverlayViewController(_bubbleViewController, null);
        }
    }
    /**
     * Unregisters the bubble before releasing it and clears the field, so a later request creates
     * a new one.
     */
    private void removeBubbleViewController() {
        if(_bubbleViewController != null) {
            _mlv.removeOverlayViewController(_bubbleViewController);
            _bubbleViewController.deallocObject();
            _bubbleViewController = null;
        }
    }
    /**
     * Optionally centers the map on the POI, passing longitude first. It then sets the bubble text
     * to the POI name and shows the bubble at the same coordinates.
     */
    private void showBubbleForPoi(Poi poi, boolean bScroll) {
        float latitude = poi.getLatitude();
        float longitude = poi.getLongitude();
        if(bScroll) {
            _mlv.moveMapToLonLat(longitude, latitude);
        }
        String text;
        setUpBubbleViewController();
        text = poi.getName();
        _bubbleViewController.setText(text);
        _bubbleViewController.showNewBubbleAt(longitude, latitude);
    }
    private PoiDrawInfo getPoiDrawInfo() {
        return _poiDrawInfo;
    }
    private Poi nextPoi(int mode) {
        PoiDrawInfo.PoiIterator iterator = getPoiDrawInfo().getPoiIterator(mode);
        int poiIndex = iterator.getNextPoi();
        // An index of -1 means no further POI. Nothing is shown and null is returned.
        if(poiIndex != -1) {
            final boolean BYSCROLL = true;
            Poi poi = iterator.getUnderlyingCollection().elementAt(poiIndex);
            showBubbleForPoi(poi, BYSCROLL);
            return poi;
        }
        return null;
    }
    private Poi previousPoi(int mode) {
        PoiDrawInfo.PoiIterator iterator = getPoiDrawInfo().getPoiIterator(mode);
        // Works like nextPoi in the other direction, with -1 meaning there is no earlier POI.
        int poiIndex = iterator.getPreviousPoi();
        if(poiIndex != -1) {
            final boolean BYSCROLL = true;
            Poi poi = iterator.getUnderlyingCollection().elementAt(poiIndex);
            showBubbleForPoi(poi, BYSCROLL);
            return poi;
        }
        return null;
    }

    /**
     * With no draw info both checks report false, so both buttons end up disabled.
     */
    private boolean hasPreviousPoi(int mode) {
        if(_poiDrawInfo == null)
            return false;
        return _poiDrawInfo.getPoiIterator(mode).hasPreviousPoi();
    }
    private boolean hasNextPoi(int mode) {
        if(_poiDrawInfo == null)
            return false;
        return _poiDrawInfo.getPoiIterator(mode).hasNextPoi();
        
    }
    /**
     * Enables each button exactly when the iterator has a POI in that direction.
     */
    private void showRelevantIterControls() {
        if(!hasPreviousPoi(_mode))
            _poiIterController.setPrevIterEnabled(false);
        else
            _poiIterController.setPrevIterEnabled(true);
        
        if(!hasNextPoi(_mode))
            _poiIterController.setNextIterEnabled(false);
        else
            _poiIterController.setNextIterEnabled(true);
    }
    private void showPoiIterControls() {
        _poiIterController.setVisibility(View.VISIBLE);
        showRelevantIterControls();
    }
    private void hidePoiIterControls() {
        _poiIterController.setVisibility(View.GONE);
    }
    /**
     * Markers are created before the buttons are shown and their enabled state is computed.
     */
    void addUIElementsToMap() {
        addMarkersForPOIs();
        showPoiIterControls();
    }
    void removeUIElementsFromMap() {
        deallocObject();
        hidePoiIterControls();
    }
    /**
     * Shows the chosen POI with scrolling, then resets the iterator with index. This uses
     * getPoiIterator without a mode argument.
     */
    void setSelectedPoi(Poi poi, int index) {
        final boolean BYSCROLL = true;
        showBubbleForPoi(poi, BYSCROLL);
        getPoiDrawInfo().getPoiIterator().reset(index);
    }
    /**
     * Removes only the marker at index from the group and leaves the collection and iterator
     * unchanged. Nothing is removed if the index is out of range, no group exists, or no marker is
     * found (id 0).
     */
    void removePoiFromMap(int index) {
        PoiDrawInfo.PoiIterator iterator = getPoiDrawInfo().getPoiIterator();
        PoiCollection points = iterator.getUnderlyingCollection();
        if(points != null) {
            int nPoints = points.getSize();
            if(index >= 0 && index < nPoints && _markerGroup != 0) {
                MapView mv = _mlv._mapView;
                long marker = mv.markerAtIndex(_markerGroup, index);
                if(marker != 0)
                    mv.removeMarker(_markerGroup, marker, true);
            }
        }
    }
}
