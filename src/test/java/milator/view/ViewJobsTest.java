/*
 * Drives HelloActivity under Robolectric the way a user would: menu items are clicked by id,
 * dialogs are found through ShadowDialog, and a file pick is answered through ShadowActivity. Each
 * test then checks the store behind the screen. These are TrackStorePreferences read back from its
 * file, the imported keys of RouteDb, a TrackAnalysisEntry rendered by StatsViewBuilder, and
 * PoiDb's default POIs. Import and waypoint saving may finish after the click, so the helpers wait
 * with waitFor until the relevant count grows.
 */
package milator.view;

import static milator.JobTestSupport.*;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import java.io.ByteArrayInputStream;
import java.util.Enumeration;
import java.util.Vector;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import milator.analyzersimple.CancellableTrackAnalysisBasic;
import milator.analyzersimple.TrackAnalysisBasicListener;
import milator.analyzersimple.TrackAnalysisEntry;
import milator.mbglintf.HelloActivity;
import milator.pois.Poi;
import milator.pois.PoiCollection;
import milator.pois.PoiDb;
import milator.routeimport.RouteDb;
import milator.storage.TrackStore;
import milator.storage.TrackStorePreferences;
import milator.tracker.Track;
import milator.util.Pair;

/**
 * The jobs of the milator.view screens, reached from HelloActivity as a user reaches them: the
 * settings screen, GPX/KML import from a picked file, the stats panel and the waypoint form.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewJobsTest {
	private static final int OPTIONS_ID = 11;		// HelloActivity's menu ids
	private static final int NEW_WAYPOINT_ID = 16;

	private HelloActivity _activity;

	@Before
	public void startApp() {
		// setup() takes the activity through create, start and resume before any menu is clicked.
		_activity = Robolectric.buildActivity(HelloActivity.class).setup().get();
		idle();
	}

	@Test
	public void settingsScreenSavesAChangedUnitAndShowsItAgain() {
		TrackStorePreferences prefs = TrackStorePreferences.getInstance();
		shadowOf(_activity).clickMenuItem(OPTIONS_ID);
		idle();
		Spinner metric = (Spinner) _activity.findViewById(R.id.metric);
		// Moves to the next of three choices, wrapping 2 to 0, so the new unit always differs from
		// the stored one.
		int newUnit = (prefs.getMetric() + 1) % 3;
		metric.setSelection(newUnit);
		idle();
		// Climbs from the spinner to the first ancestor that holds the save button, then clicks
		// that button.
		containerOf(metric, R.id.save).findViewById(R.id.save).performClick();
		idle();

		prefs.reload();	// read back from the saved file
		assertEquals(newUnit, prefs.getMetric());
		// Reopening the screen checks that it shows the saved value, not only that the file holds
		// it.
		shadowOf(_activity).clickMenuItem(OPTIONS_ID);
		idle();
		assertEquals(newUnit, ((Spinner) _activity.findViewById(R.id.metric)).getSelectedItemPosition());
	}

	@Test
	public void gpxAndKmlPickedFromContentUriLandInTheRouteDb() throws Exception {
		String gpx = "<?xml version=\"1.0\"?><gpx version=\"1.1\" creator=\"t\"><trk><name>Harbour</name><trkseg>"
			+ "<trkpt lat=\"47.60\" lon=\"-122.33\"></trkpt><trkpt lat=\"47.61\" lon=\"-122.34\"></trkpt>"
			+ "<trkpt lat=\"47.62\" lon=\"-122.35\"></trkpt></trkseg></trk></gpx>";
		String kml = "<?xml version=\"1.0\"?><kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document><Placemark>"
			+ "<name>Bay</name><LineString><coordinates>-122.40,47.50,0 -122.41,47.51,0 -122.42,47.52,0"
			+ "</coordinates></LineString></Placemark></Document></kml>";
		// Counts are compared relative to this value, so routes already in RouteDb do not affect
		// the test.
		int before = countRoutes();
		// Each file must add exactly one route: the GPX holds one trk and the KML one Placemark.
		importPickedFile("content://docs.test/tree/harbour.gpx", gpx);
		assertEquals(before + 1, countRoutes());
		importPickedFile("content://docs.test/tree/bay.kml", kml);
		assertEquals(before + 2, countRoutes());
	}

	@Test
	public void statsPanelShowsDistanceAndTimeOfTheFixes() throws Exception {
		// 11 fixes a minute apart, 100.5 m north each: 1005 m in 10 minutes
		Track track = new Track();
		for (int i = 0; i <= 10; i++) {
			Location loc = new Location("gps");
			// 100.5 / 111195 degrees of latitude is 100.5 m, so ten steps make 1005 m.
			loc.setLatitude(47.0 + i * 100.5 / 111195.0);
			loc.setLongitude(-122.0);
			// 100.5 m per 60 s is 1.675 m/s.
			loc.setSpeed(1.675f);
			// Fix 10 is 600000 ms after fix 0, which is the 00:10:00 expected below.
			loc.setTime(1700000000000L + i * 60000L);
			track.addCurrentPosition(loc);
		}
		// A region of its own, so the analysis is built from this one entry.
		TrackStore.TrackEntry te = TrackStore.getInstance().startTrack("statsmap", "Stats Map");
		TrackStore.getInstance().saveTrackNew(track, "statsmap", te, true, 17);
		final Vector[] result = new Vector[1];
		CancellableTrackAnalysisBasic cta = new CancellableTrackAnalysisBasic(new TrackAnalysisBasicListener() {
			public void allTracksAnalyzed(Vector statsV, boolean err, String errStr) {
				result[0] = err ? null : new Vector(statsV);
			}
		}, "statsmap");
		cta.addTrackEntry(te);
		// run() is called directly, so result is filled by the time it returns.
		cta.run();
		// Each result element is a Pair, and its second member is taken as the summary of the one
		// entry.
		TrackAnalysisEntry summary = (TrackAnalysisEntry) ((Pair) result[0].elementAt(0)).second;

		TrackStorePreferences prefs = TrackStorePreferences.getInstance();
		prefs.setMetric(0);	// km
		StatsViewBuilder svb = new StatsViewBuilder(_activity);
		svb.setStatsSummary(summary);
		svb.buildView();
		String text = allText(svb.getView());
		// 1005 m in km shows as 1.0 under the truncating rules of UnitUtil.
		assertTrue(text, text.contains("Distance|1.0 " + prefs.getDistanceUnits()));
		assertTrue(text, text.contains("Time|00:10:00"));
	}

	@Test
	public void waypointFormParsesDegreesMinutesSecondsAndRefusesAnEmptyName() {
		TrackStorePreferences prefs = TrackStorePreferences.getInstance();
		prefs.setCoordinateType(0);	// D
		addWaypoint("wpD", new String[] { "47.5", "", "" }, new String[] { "122.25", "", "" });
		prefs.setCoordinateType(2);	// DM
		addWaypoint("wpDM", new String[] { "47", "30", "" }, new String[] { "122", "15", "" });
		prefs.setCoordinateType(1);	// DMS
		addWaypoint("wpDMS", new String[] { "47", "30", "36" }, new String[] { "122", "15", "18" });
		// In degree mode the typed values are taken as they stand, so 122.25 stays positive.
		assertWaypoint("wpD", 47.5f, 122.25f);
		assertWaypoint("wpDM", 47.5f, -122.25f);	// longitude hemisphere defaults to West
		// 30' 36" is 30.6' = 0.51 degrees, and 15' 18" is 15.3' = 0.255 degrees, West again.
		assertWaypoint("wpDMS", 47.51f, -122.255f);

		int count = poiCount();
		prefs.setCoordinateType(0);
		// An empty name must be refused with a dialog, and no POI may be added.
		addWaypoint("", new String[] { "10", "", "" }, new String[] { "10", "", "" });
		assertEquals("Invalid POI Name", shadowOf((Dialog) ShadowDialog.getLatestDialog()).getTitle());
		assertEquals(count, poiCount());
	}

	// ------------------------------------------------------------------------------------------

	private void importPickedFile(String uri, String content) {
		final int before = countRoutes();	// counted before the import starts, which may end at once
		// The shadow content resolver serves this URI from the given bytes, so the import reads
		// the test's GPX or KML text.
		shadowOf(_activity.getContentResolver()).registerInputStream(Uri.parse(uri),
			new ByteArrayInputStream(content.getBytes()));
		_activity.importGpxKmlFileAction();
		ShadowActivity sa = shadowOf(_activity);
		// The picker the activity started; it is answered as a picker would, with RESULT_OK and
		// the chosen URI as data.
		Intent picker = sa.getNextStartedActivityForResult().intent;
		sa.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse(uri)));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return countRoutes() > before;
			}
		});
	}

	private int countRoutes() {
		// The indices are reread first so that routes saved by an import that just finished are
		// counted.
		RouteDb.getInstance().rereadIndices();
		Enumeration e = RouteDb.getInstance().importedTrackKeys();
		int n = 0;
		// A null enumeration counts as zero routes.
		while (e != null && e.hasMoreElements()) {
			e.nextElement();
			n++;
		}
		return n;
	}

	private void addWaypoint(String name, String[] lat, String[] lon) {
		final int before = poiCount();
		shadowOf(_activity).clickMenuItem(NEW_WAYPOINT_ID);
		idle();
		// The first dialog offers ways to place the waypoint. Item 2, the typed-coordinate choice,
		// is checked and confirmed with button1.
		AlertDialog choices = (AlertDialog) ShadowDialog.getLatestDialog();
		((ListView) choices.findViewById(R.id.list)).setItemChecked(2, true);	// typed coordinates
		choices.findViewById(R.id.button1).performClick();
		idle();
		// The form opened by that choice: each coordinate takes degrees, minutes and seconds, with
		// blank fields for unused parts.
		Dialog form = ShadowDialog.getLatestDialog();
		((EditText) form.findViewById(R.id.name)).setText(name);
		((EditText) form.findViewById(R.id.latdegree)).setText(lat[0]);
		((EditText) form.findViewById(R.id.latminute)).setText(lat[1]);
		((EditText) form.findViewById(R.id.latsecond)).setText(lat[2]);
		((EditText) form.findViewById(R.id.londegree)).setText(lon[0]);
		((EditText) form.findViewById(R.id.lonminute)).setText(lon[1]);
		((EditText) form.findViewById(R.id.lonsecond)).setText(lon[2]);
		((Button) form.findViewById(R.id.save)).performClick();
		idle();
		// No POI is expected for an empty name, so there is nothing to wait for.
		if (name.length() > 0)
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return poiCount() > before;
				}
			});
	}

	private int poiCount() {
		// Any failure while loading the default POIs counts as zero.
		try {
			return PoiDb.getInstance().loadDefaultPois().getSize();
		} catch (Exception ex) {
			return 0;
		}
	}

	/**
	 * Finds the first POI with the name and checks its position to within 1e-4 degrees. It fails
	 * if none matches or if loading throws.
	 */
	private void assertWaypoint(String name, float lat, float lon) {
		try {
			PoiCollection pc = PoiDb.getInstance().loadDefaultPois();
			for (int i = 0; i < pc.getSize(); i++) {
				Poi p = pc.elementAt(i);
				if (name.equals(p.getName())) {
					assertEquals(lat, p.getLatitude(), 1e-4);
					assertEquals(lon, p.getLongitude(), 1e-4);
					return;
				}
			}
		} catch (Exception ex) {
			throw new AssertionError(ex);
		}
		throw new AssertionError("no waypoint " + name);
	}

	/**
	 * Climbs from v itself through its parents until one contains the view with that id. Each
	 * parent is cast to View, so the id must be found below the view root.
	 */
	private static View containerOf(View v, int id) {
		View p = v;
		while (p.findViewById(id) == null)
			p = (View) p.getParent();
		return p;
	}



}
