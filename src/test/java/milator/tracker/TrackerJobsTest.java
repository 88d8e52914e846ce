/*
 * Runs two storage round trips under Robolectric. The first starts the TrackManager service and
 * feeds seven simulated GPS fixes through the shadow LocationManager. It stops recording, restarts
 * it, and stops it again. It then reads the recorded entry back with CancellableUniqueTrackLoader
 * twice, once with the edge flag true and once false, and checks sizes, coordinates, edge lengths
 * and courses. The second test edits an EditableRouteImpl, saves it with an
 * EditableRouteSaverLoader given operation 0, loads it with one given operation 1, and compares
 * the two routes point by point. prepare runs before each test and grants the location permission
 * and the DeviceContext both tests use.
 */
package milator.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import milator.storage.CancellableUniqueTrackLoader;
import milator.storage.DeviceContext;
import milator.storage.EditableRouteSaverLoader;
import milator.storage.TrackStore;
import milator.storage.UniqueTrackLoaderListener;
import milator.util.FloatVector;

/**
 * Recording a run of GPS fixes through TrackManager and loading it back as unique tracks; editing
 * a route, saving it and loading it back.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackerJobsTest {
    /**
     * Replaced by prepare before every test, so no state from one test's application is carried
     * into the next.
     */
    private Application _app;

    @Before
    public void prepare() {
        _app = RuntimeEnvironment.getApplication();
        // Fine location is granted before any service or location request exists, so the GPS
        // updates asked for by TrackManager are permitted.
        shadowOf(_app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        DeviceContext.prepareDeviceContextNoUI(_app);
    }

    @Test
    public void recordedFixesAreStoredAndLoadedBackAsUniqueTracks() throws Exception {
        LocationManager lm = (LocationManager) _app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The region key "recmap" is the same one loadUniqueTracks passes to the loader, so the
        // recording and the read-back meet in one region.
        TrackManager.setRegionName("recmap", "Rec Map");
        // create() runs the service's onCreate; tracking is then started by a direct call rather
        // than through an intent.
        TrackManager tm = Robolectric.buildService(TrackManager.class).create().get();
        tm.startTracking();
        // Captured while recording is in progress, because this entry is what the loader reads
        // back after tracking has stopped.
        TrackStore.TrackEntry te = TrackManager.getTrackEntryInProgress();
        assertNotNull(te);
        // 6 fixes 20 m apart going north-east, then back over the second one
        double[][] fixes = new double[7][];
        for (int i = 0; i < 6; i++)
            fixes[i] = new double[] { 46.0 + i * 0.00018, 7.0 + i * 0.00018 };
        // The seventh fix repeats the fifth, so the walk goes out over six positions and then
        // steps back one.
        fixes[6] = fixes[4];
        for (int i = 0; i < fixes.length; i++) {
            Location loc = new Location(LocationManager.GPS_PROVIDER);
            loc.setLatitude(fixes[i][0]);
            loc.setLongitude(fixes[i][1]);
            // Fix times are one second apart, matching the one-second idle after each simulated
            // fix.
            loc.setTime(1700000000000L + i * 1000L);
            // Taken from the Robolectric clock that idleFor advances, so each fix's elapsed time
            // stays in step with the simulation.
            loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(lm).simulateLocation(loc);
            // Runs the main looper for a second so the location callback is delivered before the
            // next fix is simulated.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        tm.stopTracking();
        tm.startTracking();             // recording again on the same service: in the foreground again
        assertFalse(shadowOf(tm).isForegroundStopped());
        tm.stopTracking();

        // Both loads read the same entry. With the flag true the step back reuses an existing
        // edge; with false it counts as a new one.
        Vector edgeTracks = loadUniqueTracks(te, true);
        Vector directedTracks = loadUniqueTracks(te, false);
        // All seven fixes end up in a single unique track.
        assertEquals(1, edgeTracks.size());
        EdgeUniqueTrack undirected = (EdgeUniqueTrack) edgeTracks.elementAt(0);
        EdgeUniqueTrack directed = (EdgeUniqueTrack) directedTracks.elementAt(0);
        // the step back from 6 to 5 is the edge 5-6 again when undirected
        assertEquals(5, undirected.getSize());
        assertEquals(6, directed.getSize());
        FloatVector lonlats = undirected.getAsLonLatArray();
        // Six distinct positions as longitude/latitude pairs, longitude first, so element 0 is 7.0
        // and element 1 is 46.0.
        assertEquals(12, lonlats.size());
        assertEquals(7.0f, lonlats.elementAt(0), 2e-5);
        assertEquals(46.0f, lonlats.elementAt(1), 2e-5);
        // Elements 10 and 11 are the sixth position, 5 × 0.00018 = 0.0009 degrees beyond the start
        // on each axis.
        assertEquals(7.0009f, lonlats.elementAt(10), 2e-5);
        assertEquals(46.0009f, lonlats.elementAt(11), 2e-5);
        // Worked numbers for edge 2: 0.00018 degrees of latitude is 0.00018 × 111195 ≈ 20.0 m. Of
        // longitude at 46 degrees it is 20.0 × cos 46° ≈ 13.9 m. The hypotenuse is about 24.4 m,
        // inside the 1 m tolerance around 24.6.
        assertEquals(24.6f, undirected.getEdgeDistances().elementAt(2), 1.0f);
        // The course is atan(13.9 / 20.0) ≈ 34.8 degrees clockwise from north.
        assertEquals(35f, undirected.getEdgeDirections().elementAt(2), 1.0f);
    }

    @Test
    public void editedRouteIsSavedAndLoadedWithItsPointsAndLegs() throws Exception {
        EditableRouteImpl route = new EditableRouteImpl(true);
        route.addLonLat(7.0f, 46.0f, "Start");
        route.addLonLat(7.01f, 46.0f, "Marker 1");
        route.addLonLat(7.01f, 46.01f, "Marker 2");
        route.addLonLat(7.02f, 46.02f, "Marker 3");
        route.addPointMidwayAfter(0);               // 7.005, 46.0 becomes point 1
        assertEquals(7.005f, route.getLongitudeArray().elementAt(1), 1e-5);
        route.moveLonLat(2, 0, -1000, 12);          // Marker 1 moves north (2^8 units at zoom 20 per unit)
        route.deleteRoutePoint(3);                  // Marker 2 goes
        route.addAlongRouteWayPoint(7.015f, 46.015f, "View");
        // Four points were added, the midway point makes five, and deleting Marker 2 leaves four.
        // The along-route waypoint is held apart and does not add to this count.
        assertEquals(4, route.getNumLonLats());
        // Marker 1 was at index 1 until the midway point was inserted in front of it.
        assertEquals("Marker 1", route.getRoutePoint(2).getName());
        // Four points are joined by three legs.
        assertEquals(3, route.getEdgeDistances().size());

        // Slot 0 holds the error message, or null on success. Slot 1 holds the saved entry, which
        // is handed from the save to the load. Slot 2 holds the route given to the callback.
        final Object[] saved = new Object[3];
        EditableRouteSaverLoader saver = new EditableRouteSaverLoader(0, new EditableRouteSaverLoader.EditableRouteSaverLoaderListener() {
            public void editableRouteOperResult(int oper, boolean err, String errmsg, TrackStore.TrackEntry entry, EditableRoute rt) {
                saved[0] = err ? errmsg : null;
                saved[1] = entry;
                saved[2] = rt;
            }
        });
        saver.setSaveArgs(route, null, "Edited Route");
        // run() is called directly, and the assertion right after relies on the listener having
        // been called within it.
        saver.run();
        assertEquals(null, saved[0]);
        EditableRouteSaverLoader loader = new EditableRouteSaverLoader(1, new EditableRouteSaverLoader.EditableRouteSaverLoaderListener() {
            public void editableRouteOperResult(int oper, boolean err, String errmsg, TrackStore.TrackEntry entry, EditableRoute rt) {
                saved[0] = err ? errmsg : null;
                saved[2] = rt;
            }
        });
        loader.setLoadArgs((TrackStore.TrackEntry) saved[1]);
        loader.run();
        assertEquals(null, saved[0]);
        EditableRoute loaded = (EditableRoute) saved[2];
        // A distinct object, so the comparisons below check what was stored rather than the edited
        // instance itself.
        assertFalse(loaded == route);

        assertEquals(route.getNumLonLats(), loaded.getNumLonLats());
        for (int i = 0; i < route.getNumLonLats(); i++) {
            assertEquals(route.getLongitudeArray().elementAt(i), loaded.getLongitudeArray().elementAt(i), 1e-5);
            assertEquals(route.getLatitudeArray().elementAt(i), loaded.getLatitudeArray().elementAt(i), 1e-5);
            assertEquals(route.getRoutePoint(i).getName(), loaded.getRoutePoint(i).getName());
        }
        // The route's point 1 is also named Midway, since the loop above matched every name, so
        // the name given by addPointMidwayAfter survives the save.
        assertEquals("Midway", loaded.getRoutePoint(1).getName());
        for (int i = 0; i < 3; i++)
            assertEquals(route.getEdgeDistances().elementAt(i), loaded.getEdgeDistances().elementAt(i), 0.5f);
        assertEquals(1, loaded.getAlongRouteWayPoints().getSize());
        assertEquals("View", loaded.getAlongRouteWayPoint(0).getName());
    }

    /**
     * Loads the unique tracks of the one entry in region recmap and returns the Vector passed to
     * allUniqueTracksLoadedIntoArray. On error that Vector is null, and the assertion below fails.
     */
    private Vector loadUniqueTracks(TrackStore.TrackEntry te, boolean edge) {
        final Vector[] result = new Vector[1];
        CancellableUniqueTrackLoader loader = new CancellableUniqueTrackLoader(null, new UniqueTrackLoaderListener() {
            public void allUniqueTracksLoaded(EdgeUniqueTrack track, boolean err, String msg) {
            }

            public void allUniqueTracksLoadedIntoArray(Vector tracks, boolean err, String msg) {
                result[0] = err ? null : tracks;
            }
        }, "recmap", edge, true);
        loader.addTrackEntry(te);
        // result[0] is read right after execute returns, so the test relies on the callback having
        // run by then.
        loader.execute();
        assertNotNull(result[0]);
        return result[0];
    }
}
