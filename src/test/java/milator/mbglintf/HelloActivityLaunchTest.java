/*
 * Starts HelloActivity from the package's launcher intent and idles the main looper so posted
 * start-up work has run. The camera test saves a position and zoom in PersistentMapState before
 * launch. It then expects the map to open there, with the four action bar buttons present. The
 * back test opens the route manager and expects onBackPressed to return the navigator to child 0
 * without finishing the activity.
 */
package milator.mbglintf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.mapbox.mapboxsdk.geometry.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import milator.storage.DeviceContext;
import milator.storage.PersistentMapState;
import milator.storage.TrackStorePreferences;
import milator.view.R;

/** The launcher intent opens the map screen; Back from a pushed screen returns to the map. */
@RunWith(RobolectricTestRunner.class)
public class HelloActivityLaunchTest {

    /**
     * Uses the package manager's launcher intent, so the manifest's launcher entry is what starts
     * the activity.
     */
    static HelloActivity launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        HelloActivity activity = Robolectric.buildActivity(HelloActivity.class, launcher).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void launcherOpensTheMapWithItsButtonsAndTheSavedCamera() {
        // Prepared before getInstance so the preferences have their storage. The state is saved
        // before launch because the test expects the map to open at it.
        DeviceContext.prepareDeviceContextNoUI(RuntimeEnvironment.getApplication());
        TrackStorePreferences prefs = TrackStorePreferences.getInstance();
        PersistentMapState saved = prefs.getPersistentMapState();
        saved.setLatitude(46.5);
        saved.setLongitude(-112.0);
        saved.setZoom(9);
        prefs.savePersistentMapState();

        HelloActivity activity = launch();

        View bar = activity.getSupportActionBar().getCustomView();
        for (int id : new int[] {R.id.autoFollowButton, R.id.recordButton, R.id.routeManagerButton, R.id.distToolButton}) {
            assertNotNull(bar.findViewById(id));
        }
        MapViewLayout map = activity._trackNavigator.getContainerMapView();
        // Child 0 of the navigator is the map; any other index is a pushed screen.
        assertEquals(0, activity._trackNavigator.getDisplayedChild());
        LatLng centre = map._mapView.getCenterCoordinate();
        assertEquals(46.5, centre.getLatitude(), 1e-6);
        assertEquals(-112.0, centre.getLongitude(), 1e-6);
        // The zoom level is compared as a double, within 1e-6.
        assertEquals(9, map._mapView.getZoomLevel(), 1e-6);
    }

    @Test
    public void backFromARouteManagerReturnsToTheMap() {
        HelloActivity activity = launch();
        activity.getSupportActionBar().getCustomView().findViewById(R.id.routeManagerButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A non-zero child means the route manager has been pushed over the map.
        assertTrue(activity._trackNavigator.getDisplayedChild() != 0);

        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, activity._trackNavigator.getDisplayedChild());
        // The back press was handled by the navigator, so the activity is not finishing.
        assertTrue(!activity.isFinishing());
    }
}
