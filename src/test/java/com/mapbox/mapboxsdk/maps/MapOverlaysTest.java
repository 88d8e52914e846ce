/*
 * Robolectric tests that drive MapView's marker and polyline API and check the results through
 * simulated taps, rendered source features and visibility. setUp lays the view out at 800×600,
 * centred at zoom 13 and turned by 30°. It also installs a single-tap listener that records the
 * point in _appTap, so a test can tell whether a tap was taken by a marker or passed on to the
 * app.
 */
package com.mapbox.mapboxsdk.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.services.commons.geojson.Feature;

import java.util.List;

import milator.map.CanvasPoint;
import milator.util.ProjectionUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** Markers and polylines go through the OverlayManager, MarkerGroup and BLCPolyLine onto the map. */
@RunWith(RobolectricTestRunner.class)
public class MapOverlaysTest {

    private MapView _mapView;
    /**
     * Null until the app's own listener receives a tap, and reset before each test.
     */
    private float[] _appTap;

    @Before
    public void setUp() {
        _mapView = new MapView(RuntimeEnvironment.getApplication());
        _mapView.layout(0, 0, 800, 600);
        _mapView.setZoomLevel(13);
        _mapView.setCenterCoordinate(new LatLng(41.5, -71.3));
        // The 30° bearing makes screen positions depend on rotation as well as on centre and zoom.
        _mapView.setDirection(30);
        _appTap = null;
        _mapView.setMapViewSingleTapListener(new MapViewSingleTapListener() {
            @Override
            public boolean handleSingleTap(float x, float y) {
                _appTap = new float[] { x, y };
                return true;
            }
        });
    }

    /**
     * Down and up at the same point, 50 ms apart, is well under the long-press timeout, so the
     * pair counts as a single tap.
     */
    private void tap(float x, float y) {
        long t = SystemClock.uptimeMillis();
        _mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        _mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void tapAtTheProjectedPointOfAMarkerReportsThatMarker() {
        long group = _mapView.makeAndAddMarkerGroup();
        // The slots hold group id, marker id and marker index; an index of -1 means no marker
        // callback came.
        final long[] clicked = { 0, 0, -1 };
        _mapView.markerGroupSetTapCallback(group, new MarkerTapListener() {
            @Override
            public void onMarkerClick(long groupId, long markerId, int markerIndex) {
                clicked[0] = groupId;
                clicked[1] = markerId;
                clicked[2] = markerIndex;
            }
        });
        // The second marker is placed as the search results are: by its Mercator point at zoom 17.
        _mapView.addMarkerAtLonLat(group, true, -71.31, 41.505, "styles/naut_images/myloc.png", true, MapView.BOTTOM_CENTER, 3.0f);
        // This point is computed at zoom 17 and passed to addMarker with zoom 17.
        CanvasPoint merc = ProjectionUtil.toCanvasPoint(41.49, -71.29, 17);
        long second = _mapView.addMarker(group, true, merc.X, merc.Y, 17, "styles/naut_images/myloc.png", true, MapView.BOTTOM_CENTER, 3.0f, 0.0f, "", null);

        // The marker's own lat/lon, projected as the distance tool does it (Mercator at zoom 20).
        CanvasPoint cp = ProjectionUtil.toCanvasPoint(41.49, -71.29, 20);
        int[] screen = new int[2];
        // The zoom-20 point of the same latitude and longitude must map to the pixel where the
        // zoom-17 marker was drawn, or the tap misses it.
        _mapView.getScreenCoordinates(cp.X, cp.Y, 20, screen);
        tap(screen[0], screen[1]);

        assertEquals(group, clicked[0]);
        assertEquals(second, clicked[1]);
        // Index 1 is expected because this is the group's second marker.
        assertEquals(1, clicked[2]);
        // A tap that hits a marker is consumed and never reaches the app's listener.
        assertEquals(null, _appTap);

        // A tap away from both markers is left to the app's own listener.
        clicked[2] = -1;
        // This tap is 200 px to the right of the second marker.
        tap(screen[0] + 200, screen[1]);
        assertEquals(-1, clicked[2]);
        // The reported x may differ from the dispatched one by up to half a pixel.
        assertEquals(screen[0] + 200, _appTap[0], 0.5);
    }

    @Test
    public void markerIsDrawnTurnedByItsAngle() {
        // as the wind arrow and the AIS targets are: an icon density and a heading
        long group = _mapView.makeAndAddMarkerGroup();
        _mapView.addMarkerAtLonLat(group, true, -71.3, 41.5, "styles/naut_images/myloc.png", true, MapView.CENTER, 3.0f, 30.0f);
        // Queries the features across the whole view; the single marker must carry its angle in
        // the "an" property.
        List<Feature> drawn = _mapView.getMapboxMap().sourceFeaturesIn(new RectF(0, 0, 800, 600), null, null);
        assertEquals(1, drawn.size());
        assertEquals(30.0, drawn.get(0).getNumberProperty("an").doubleValue(), 1e-6);
    }

    @Test
    public void polylineStaysThroughAStyleReloadUntilRemoved() {
        long line = _mapView.makeAndAddPolyline();
        // The first array holds the longitudes and the second the latitudes of the segment's two
        // ends.
        _mapView.polylineAddLineSegment(line, new float[] { -71.3f, -71.28f }, new float[] { 41.5f, 41.51f }, 2, true, null);
        assertTrue(_mapView.polylineGetVisibility(line));

        _mapView.setStyleUrl("asset://styles/nautical-v6.json", true);
        // Idling the main looper runs the posted style-load work before the visibility is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(_mapView.polylineGetVisibility(line));

        _mapView.removePolyline(line);
        assertFalse(_mapView.polylineGetVisibility(line));
        // Adding a segment to a removed polyline id does not make it visible again.
        _mapView.polylineAddLineSegment(line, new float[] { -71.3f, -71.28f }, new float[] { 41.5f, 41.51f }, 2, true, null);
        assertFalse(_mapView.polylineGetVisibility(line));
    }
}
