/*
 * Writes GPX, KML and KMZ files into the app's cache folder, runs GpxParser or KmlParser on each,
 * and reads the imported routes back from RouteDb by display name. The parsers report through a
 * FileImportListener whose result starts as an error, so a parser that never reports fails the
 * test. Each route's coordinate arrays, point names and along-route waypoints are compared with
 * the values written into the files.
 */
package milator.routeimport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import milator.pois.PoiCollection;
import milator.storage.DeviceContext;
import milator.storage.TrackStore;
import milator.tracker.EditableRoute;
import milator.util.Pair;

/**
 * GPX and KML/KMZ files made here are imported by the parsers into the route DB; the routes, their
 * named points and the waypoints are read back from it.
 */
@RunWith(RobolectricTestRunner.class)
public class RouteImportTest {
    private File _dir;

    @Before
    public void prepare() {
        // The context is prepared without UI before any parser or RouteDb is used.
        DeviceContext.prepareDeviceContextNoUI(RuntimeEnvironment.getApplication());
        _dir = RuntimeEnvironment.getApplication().getCacheDir();
    }

    @Test
    public void gpxRouteWithNamedPointsAndWaypointsComesBack() throws Exception {
        // The route has three points, the middle one unnamed, and the file also has two waypoints
        // outside the route; the unnamed point should give a null route point at index 1.
        File gpx = write("lake.gpx", ("<?xml version=\"1.0\"?><gpx version=\"1.1\" creator=\"t\">"
            + "<wpt lat=\"46.51\" lon=\"7.71\"><name>Hut</name></wpt>"
            + "<wpt lat=\"46.52\" lon=\"7.72\"><name>Spring</name></wpt>"
            + "<rte><name>Lake Loop</name>"
            + "<rtept lat=\"46.50\" lon=\"7.70\"><name>Dock</name></rtept>"
            + "<rtept lat=\"46.505\" lon=\"7.705\"></rtept>"
            + "<rtept lat=\"46.51\" lon=\"7.70\"><name>Bridge</name></rtept>"
            + "</rte></gpx>").getBytes("UTF-8"));
        FileImportResult result = new FileImportResult();
        new GpxParser(gpx.getPath(), result).execute();
        assertFalse(result.msg, result.err);

        EditableRoute route = loadRoute("Lake Loop");
        assertEquals(3, route.getNumLonLats());
        // Index 1 is the unnamed middle point at 46.505, 7.705; floats are compared within 1e-5.
        assertEquals(7.705f, route.getLongitudeArray().elementAt(1), 1e-5);
        assertEquals(46.51f, route.getLatitudeArray().elementAt(2), 1e-5);
        assertEquals("Dock", route.getRoutePoint(0).getName());
        assertEquals(null, route.getRoutePoint(1));
        assertEquals("Bridge", route.getRoutePoint(2).getName());
        PoiCollection waypoints = route.getAlongRouteWayPoints();
        // Both wpt elements become the route's waypoints, in file order.
        assertEquals(2, waypoints.getSize());
        assertEquals("Hut", waypoints.elementAt(0).getName());
        assertEquals(7.72f, waypoints.elementAt(1).getLongitude(), 1e-5);
    }

    @Test
    public void kmlAndKmzLinesAndPlacemarksComeBack() throws Exception {
        // The first LineString has three coordinates with altitude, separated by a space and by a
        // newline; the second has two coordinates without altitude; the Point should become a
        // waypoint.
        String kml = "<?xml version=\"1.0\"?><kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>"
            + "<Placemark><name>Ridge</name><MultiGeometry><LineString><coordinates>"
            + "8.00,46.00,1200 8.01,46.01,1250\n8.02,46.02,1300</coordinates></LineString>"
            + "<LineString><coordinates>8.025,46.025 8.03,46.02</coordinates></LineString></MultiGeometry></Placemark>"
            + "<Placemark><name>Summit</name><Point><coordinates>8.03,46.03,1400</coordinates></Point></Placemark>"
            + "</Document></kml>";
        File kmlFile = write("ridge.kml", kml.getBytes("UTF-8"));
        FileImportResult result = new FileImportResult();
        new KmlParser(kmlFile.getPath(), result).execute();
        assertFalse(result.msg, result.err);
        assertRidge(loadRoute("Ridge"));

        // The same document, renamed Valley, is zipped as doc.kml into a file with an upper-case
        // .KMZ extension, which KmlParser is expected to open as a zip.
        File kmz = new File(_dir, "Valley.KMZ");
        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(kmz));
        zos.putNextEntry(new ZipEntry("doc.kml"));
        zos.write(kml.replace("Ridge", "Valley").getBytes("UTF-8"));
        zos.close();
        result = new FileImportResult();
        new KmlParser(kmz.getPath(), result).execute();
        assertFalse(result.msg, result.err);
        assertRidge(loadRoute("Valley"));
    }

    private void assertRidge(EditableRoute route) {
        assertEquals(5, route.getNumLonLats());         // both lines of the placemark
        // The lines are joined in order: index 2 is the last point of the first line (8.02, 46.02)
        // and index 4 the last point of the second (8.03, 46.02).
        assertEquals(8.02f, route.getLongitudeArray().elementAt(2), 1e-5);
        assertEquals(46.02f, route.getLatitudeArray().elementAt(4), 1e-5);
        assertEquals(46.01f, route.getLatitudeArray().elementAt(1), 1e-5);
        // Only the Point placemark, Summit at 46.03, becomes a waypoint; the line placemark does
        // not.
        PoiCollection waypoints = route.getAlongRouteWayPoints();
        assertEquals(1, waypoints.getSize());
        assertEquals("Summit", waypoints.elementAt(0).getName());
        assertEquals(46.03f, waypoints.elementAt(0).getLatitude(), 1e-5);
    }

    /**
     * The indices are reread so that routes imported since the last read are listed; each key is a
     * Pair of DB key and display name, and the first match by name is loaded.
     */
    private EditableRoute loadRoute(String name) throws Exception {
        RouteDb db = RouteDb.getInstance();
        db.rereadIndices();
        for (Enumeration e = db.importedTrackKeys(); e.hasMoreElements();) {
            Pair p = (Pair) e.nextElement();
            if (name.equals(p.second)) {
                TrackStore.TrackEntry te = db.getTrackEntry((String) p.first, name);
                return te.unserializeAsEditable();
            }
        }
        // assertNotNull on null always fails, so a missing route fails here and names the route;
        // the return only satisfies the compiler.
        assertNotNull("no route " + name, null);
        return null;
    }

    private File write(String name, byte[] content) throws Exception {
        File f = new File(_dir, name);
        FileOutputStream fos = new FileOutputStream(f);
        fos.write(content);
        fos.close();
        return f;
    }

    private static class FileImportResult implements FileImportListener {
        /**
         * Starts as an error with a placeholder message, so an import whose listener is never
         * called fails the assertFalse that follows execute.
         */
        boolean err = true;
        String msg = "no result";

        public void fileImported(boolean err, String errMsg) {
            this.err = err;
            this.msg = errMsg;
        }
    }
}
