/*
 * Tests the storage jobs on a recording that TrackManager makes from simulated GPS locations: ten
 * locations, 0.0009 degrees and 10 seconds apart, are fed in two batches, with a periodic save
 * after each, and then tracking stops. CancellableTrackAnalysisBasic, CancellableTrackExporter and
 * StorageOpWorker are each called with run(), and their listeners copy results into arrays that
 * the test reads right after. Exported GPX goes back through GpxParser and is read from RouteDb:
 * first for the track, then for the default waypoint collection and for a single waypoint. The
 * region name daymap, set before tracking, is the key that the day listing and the analysis use.
 */
package milator.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.io.File;
import java.util.Enumeration;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import milator.analyzersimple.CancellableTrackAnalysisBasic;
import milator.analyzersimple.TrackAnalysisBasicListener;
import milator.analyzersimple.TrackAnalysisEntry;
import milator.pois.Poi;
import milator.pois.PoiCollection;
import milator.pois.PoiDb;
import milator.routeimport.FileImportListener;
import milator.routeimport.GpxParser;
import milator.routeimport.RouteDb;
import milator.tracker.EditableRoute;
import milator.tracker.TrackManager;
import milator.util.Pair;

/**
 * A recording saved in several parts is kept whole under its day, analysed over all its fixes,
 * shared as GPX that imports back, and deleted with its day; waypoints are shared as GPX that
 * imports back.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackStoreJobsTest {
    // fixes 0.0009 degrees (100.08 m) apart going north, 10 s apart
    private static final double LEG_METRES = 6371007.2 * Math.toRadians(0.0009);

    private Application _app;

    @Before
    public void prepare() {
        _app = RuntimeEnvironment.getApplication();
        // Fine location permission is granted before anything else, since tracking reads GPS
        // locations.
        shadowOf(_app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        DeviceContext.prepareDeviceContextNoUI(_app);
    }

    @Test
    public void recordingSavedInPartsIsListedAnalysedSharedAndDeletedWithItsDay() throws Exception {
        LocationManager lm = (LocationManager) _app.getSystemService(Context.LOCATION_SERVICE);
        // The GPS provider is enabled so that locations simulated on it are delivered.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        TrackManager.setRegionName("daymap", "Day Map");
        // The service is only created, not started; tracking is driven by calling it directly.
        TrackManager tm = Robolectric.buildService(TrackManager.class).create().get();
        tm.startTracking();
        // The entry in progress is kept so the saved entry can be found by equality in the day
        // listing.
        TrackStore.TrackEntry recorded = TrackManager.getTrackEntryInProgress();
        feedFixes(lm, 0, 5);
        tm.saveTrack(false);            // periodic save
        feedFixes(lm, 5, 10);
        tm.saveTrack(false);            // periodic save
        tm.stopTracking();              // final save: no fix since the last one

        // listed under today's day, with both saved parts
        TrackStore.DayEntry today = null;
        // Today's day entry is picked from the region's days; a recording made now must be listed
        // there.
        for (Enumeration e = TrackStore.getInstance().getDayEntries("daymap").elements(); e.hasMoreElements();) {
            TrackStore.DayEntry d = (TrackStore.DayEntry) e.nextElement();
            if (d.isTodaysEntry())
                today = d;
        }
        assertNotNull(today);
        TrackStore.TrackEntry te = null;
        for (Enumeration e = today.getTrackEntries().elements(); e.hasMoreElements();) {
            TrackStore.TrackEntry t = (TrackStore.TrackEntry) e.nextElement();
            if (t.equals(recorded))
                te = t;
        }
        assertNotNull(te);
        // There is one segment entry per periodic save.
        assertEquals(2, te.getTrackSegmentEntries().size());
        assertTrue(te.isRunAnalysisComplete());

        // stats: all 10 fixes, the step between the two parts included, from the stored analysis
        // and again from scratch
        for (boolean fromScratch : new boolean[] { false, true }) {
            // The stored analysis and a fresh one must agree, and both must count the step from
            // location 4 to location 5 across the two parts.
            TrackAnalysisEntry stats = analyze(te, fromScratch);
            // Nine legs of about 100.08 m make about 900.68 m, within 0.5 m; ten locations 10 s
            // apart span 90,000 ms.
            assertEquals(9 * LEG_METRES, stats.distance, 0.5);
            assertEquals(90000L, stats.totaltime);
            // Every leg is about 100.08 m in 10 s, so both top and average speed are about 10.008
            // m/s.
            assertEquals(LEG_METRES / 10, stats.max_speed, 0.01);
            assertEquals(LEG_METRES / 10, stats.avg_speed, 0.01);
        }

        // shared as GPX, which imports back with every fix
        Vector files = export(te, null);
        // One exported track gives one GPX file and flags the entry as exported.
        assertEquals(1, files.size());
        assertTrue(te.getTrackExported());
        importGpx((String) files.elementAt(0));
        EditableRoute route = loadRoute(te.getName());
        assertEquals(10, route.getNumLonLats());
        assertEquals(46.0f, route.getLatitudeArray().elementAt(0), 1e-5);
        // The last location, i = 9, lies at 46.0 + 9 * 0.0009 = 46.0081.
        assertEquals(46.0081f, route.getLatitudeArray().elementAt(9), 1e-5);

        // deleting the day removes its tracks
        final Object[] done = new Object[3];
        // The 2 given to the worker comes back as op in operationDone, and done is filled before
        // the checks because run() is called directly.
        StorageOpWorker worker = new StorageOpWorker(new StorageOpListener() {
            public void operationDone(int op, boolean err, String errStr) {
                done[0] = op;
                done[1] = err;
                done[2] = errStr;
            }
        }, 2);
        Vector days = new Vector();
        days.addElement(today);
        worker.setDeleteAllTracksForDaysArgs(days);
        worker.run();
        assertEquals(2, done[0]);
        assertEquals((String) done[2], false, done[1]);
        // The recording's file is gone, and no day in the region is today's any more.
        assertFalse(new File(te.getURL()).exists());
        for (Enumeration e = TrackStore.getInstance().getDayEntries("daymap").elements(); e.hasMoreElements();)
            assertFalse(((TrackStore.DayEntry) e.nextElement()).isTodaysEntry());
    }

    @Test
    public void waypointCollectionAndSingleWaypointAreSharedAsGpxThatImportsBack() throws Exception {
        // Two named POIs are saved as the default collection, and that collection's RouteDb entry
        // is then exported.
        PoiCollection pc = PoiDb.createPoiCollection();
        Poi hut = pc.makePoi(46.51f, 7.71f, 0f, 0, 0);
        hut.setName("Hut");
        pc.addPoi(hut);
        Poi spring = pc.makePoi(46.52f, 7.72f, 0f, 0, 0);
        spring.setName("Spring");
        pc.addPoi(spring);
        PoiDb.getInstance().saveDefaultPois(pc);
        RouteDb.WayptCollectionEntry wce = RouteDb.getInstance().getWayptCollectionEntry(
            RouteDb.DEFAULT_WAYPT_KEY, RouteDb.DEFAULT_WAYPT_NAME);

        Vector files = export(wce, null);
        assertTrue(wce.getTrackExported());
        importGpx((String) files.elementAt(0));
        // The import names the collection after the default one, with " - Imported" added.
        PoiCollection back = loadWayptCollection(RouteDb.DEFAULT_WAYPT_NAME + " - Imported");
        assertEquals(2, back.getSize());
        assertEquals("Hut", back.elementAt(0).getName());
        assertEquals(7.72f, back.elementAt(1).getLongitude(), 1e-5);

        // a single waypoint: the import names it after the file, Spring.gpx
        importGpx((String) export(null, spring).elementAt(0));
        back = loadWayptCollection("Spring_gpx");
        assertEquals(1, back.getSize());
        assertEquals("Spring", back.elementAt(0).getName());
        assertEquals(46.52f, back.elementAt(0).getLatitude(), 1e-5);
    }

    /**
     * Location i lies at latitude 46.0 + i * 0.0009 and longitude 7.0, stamped 10 s after location
     * i - 1; from and to form a half-open range, so 0 to 5 followed by 5 to 10 feeds locations 0
     * through 9.
     */
    private void feedFixes(LocationManager lm, int from, int to) {
        for (int i = from; i < to; i++) {
            Location loc = new Location(LocationManager.GPS_PROVIDER);
            loc.setLatitude(46.0 + i * 0.0009);
            loc.setLongitude(7.0);
            loc.setTime(1700000000000L + i * 10000L);
            loc.setElapsedRealtimeNanos((i + 1) * 10000000000L);   // the location manager passes fixes 1 s apart or more
            shadowOf(lm).simulateLocation(loc);
            // Idling after each location delivers it before the next one is simulated.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Analyses one track synchronously; on error result stays null and the assertion fails with
     * the error text. The listener's vector is copied, and its first element is a Pair whose
     * second is the statistics.
     */
    private TrackAnalysisEntry analyze(TrackStore.TrackEntry te, boolean fromScratch) {
        final Vector[] result = new Vector[1];
        final String[] msg = new String[1];
        CancellableTrackAnalysisBasic cta = new CancellableTrackAnalysisBasic(new TrackAnalysisBasicListener() {
            public void allTracksAnalyzed(Vector statsV, boolean err, String errStr) {
                result[0] = err ? null : new Vector(statsV);
                msg[0] = errStr;
            }
        }, "daymap");
        cta.addTrackEntry(te);
        cta.setForceAnalysisFromScratch(fromScratch);
        cta.run();
        assertNotNull(msg[0], result[0]);
        return (TrackAnalysisEntry) ((Pair) result[0].elementAt(0)).second;
    }

    /**
     * Exports either a stored item or, when item is null, the single waypoint; the file URLs are
     * copied out of the listener, and a failed export fails with its message.
     */
    private Vector export(milator.util.Exportable item, Poi poi) {
        final Vector[] files = new Vector[1];
        final String[] msg = new String[1];
        CancellableTrackExporter cte = new CancellableTrackExporter(new CancellableTrackExporter.TrackExporterListener() {
            public void tracksExported(boolean err, String errStr, Vector fileUrls) {
                files[0] = err ? null : new Vector(fileUrls);
                msg[0] = errStr;
            }
        }, "", "", _app);
        if (item != null)
            cte.addTrackEntry(item);
        else
            cte.addWayPoint(poi);
        cte.run();
        assertNotNull(msg[0], files[0]);
        return files[0];
    }

    /**
     * The flags start as a failure, so a parser that never reports back fails the assertion.
     */
    private void importGpx(String path) {
        final String[] msg = new String[] { "no result" };
        final boolean[] err = new boolean[] { true };
        new GpxParser(path, new FileImportListener() {
            public void fileImported(boolean e, String errMsg) {
                err[0] = e;
                msg[0] = errMsg;
            }
        }).execute();
        assertFalse(msg[0], err[0]);
    }

    /**
     * Finds an imported route by display name after rereading the indices, and fails with that
     * name if none matches.
     */
    private EditableRoute loadRoute(String name) throws Exception {
        RouteDb db = RouteDb.getInstance();
        db.rereadIndices();
        for (Enumeration e = db.importedTrackKeys(); e.hasMoreElements();) {
            Pair p = (Pair) e.nextElement();
            if (name.equals(p.second))
                return db.getTrackEntry((String) p.first, name).unserializeAsEditable();
        }
        assertNotNull("no route " + name, null);
        return null;
    }

    /**
     * Does the same lookup over imported waypoint collections, then reads the POIs from the
     * matching entry's file.
     */
    private PoiCollection loadWayptCollection(String name) throws Exception {
        RouteDb db = RouteDb.getInstance();
        db.rereadIndices();
        for (Enumeration e = db.importedWayPointCollectionKeys(); e.hasMoreElements();) {
            Pair p = (Pair) e.nextElement();
            if (name.equals(p.second)) {
                RouteDb.WayptCollectionEntry wce = db.getWayptCollectionEntry((String) p.first, name);
                return PoiDb.getInstance().loadPoisFromFile(wce.getURL(), false);
            }
        }
        assertNotNull("no waypoint collection " + name, null);
        return null;
    }
}
