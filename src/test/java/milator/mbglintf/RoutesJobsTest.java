/*
 * Runs the route, track and waypoint jobs through the map screen's action bar buttons, Route
 * Manager lists, option-menu ids, long-press action lists and dialogs. Each job's result is
 * checked in the route, waypoint and track stores. Setup grants permissions, turns on the GPS
 * provider and registers bound instances of the tracking and route assistance services before the
 * activity launches. GPS readings come from fix, which feeds the shadow location manager one fix
 * per simulated second from a shared clock field. Nearly every step is followed by idle, or by a
 * wait on a dialog title or navigator view type, before the next check.
 */
package milator.mbglintf;

import static milator.JobTestSupport.*;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Enumeration;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import mapstore.MapStoreSampleData;
import mapstore.MapStoreServer;
import milator.pois.Poi;
import milator.pois.PoiCollection;
import milator.pois.PoiDb;
import milator.routeimport.FileImportListener;
import milator.routeimport.GpxParser;
import milator.routeimport.RouteDb;
import milator.storage.TrackStore;
import milator.storage.TrackStorePreferences;
import milator.tracker.EditableRoute;
import milator.tracker.RouteAssistanceService;
import milator.tracker.TrackManager;
import milator.util.Pair;
import milator.view.R;
import milator.view.VectorBasedListAdapter;

/**
 * The route, track and waypoint jobs from the map screen as a user reaches them: the Route Manager button and its lists, the
 * list menus, long presses and dialogs; GPS fixes through Robolectric's location manager.
 */
@RunWith(RobolectricTestRunner.class)
public class RoutesJobsTest {
	// HelloActivity's menu ids
	private static final int EXPORT_TRACK_ID = 8;
	private static final int RE_EXPORT_TRACK_ID = 9;
	private static final int OPTIONS_ID = 11;
	private static final int EDIT_DAY_NAMES_ID = 13;
	private static final int DELETE_SPECIFIC_TRACKS_ID = 14;
	private static final int VIEW_WAYPOINTS_ID = 15;
	private static final int NEW_WAYPOINT_ID = 16;
	private static final int SHOW_CURRENT_STATS_ID = 20;
	private static final int RENAME_ROUTES_ID = 23;
	private static final int STOP_ROUTE_ASSIST_ID = 25;
	private static final int NEW_ROUTE_ID = 26;
	private static final int EDIT_ROUTE_ID = 27;
	private static final int FOLLOW_ROUTE_ID = 28;
	private static final int ROUTE_ASSISTANCE_ID = 29;
	private static final int REVERSE_SPECIFIC_TRACKS_ID = 30;
	private static final int SORT_WAY_POINTS_ID = 31;
	private static final int SORT_ROUTES_ID = 32;
	/**
	 * menu(HOME_ID) is how the tests return to the map before using a bar button or a map-only
	 * menu item.
	 */
	private static final int HOME_ID = 9999;

	private Application _app;
	private LocationManager _lm;
	private HelloActivity _activity;
	private TrackListScreenNavigator _nav;
	/**
	 * Each fix adds 1000 ms, so consecutive fixes are one second apart in fix time. The stats
	 * check of 00:00:05 after six fixes rests on this.
	 */
	private long _fixTime = 1700000000000L;

	@Before
	public void startApp() {
		_app = RuntimeEnvironment.getApplication();
		// Granted on the shadow application before launch, so recording, assistance and
		// notifications run without a permission prompt.
		shadowOf(_app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WAKE_LOCK,
			Manifest.permission.POST_NOTIFICATIONS);
		_lm = (LocationManager) _app.getSystemService(Context.LOCATION_SERVICE);
		// The GPS provider is turned on so that the fixes simulated by fix reach the app's GPS
		// listeners.
		shadowOf(_lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// Bindings are registered before launch, so any bindService during startup already finds
		// these instances.
		bindable(TrackManager.class);
		bindable(RouteAssistanceService.class);
		_activity = HelloActivityLaunchTest.launch();
		_nav = _activity._trackNavigator;
		TrackStorePreferences.getInstance().setEmailAddress("me@example.com");
		// The distance in the stats check below ("Distance|0.5") is in these units.
		TrackStorePreferences.getInstance().setMetric(0);	// km
	}

	// ---------------------------------------------------------------------------------- jobs

	/** Route Manager entries; a recording listed under today, its stats; edit-mode delete of the day. */
	@Test
	public void recordingIsListedUnderTodayAndItsDayDeletedInEditMode() throws Exception {
		routeManager();
		assertEquals(TrackListScreenNavigator.IMPORT_MANAGER_VIEW_TYPE, _nav.getCurrentViewType());
		// names joins the list's entries with "|" and leaves a trailing bar.
		assertEquals("Import GPX/KML|Create New Route|", names(list(R.id.firstlist)));
		assertEquals("Routes|Waypoints|Recorded Tracks|", names(list(R.id.secondlist)));
		menu(HOME_ID);

		barButton(R.id.recordButton);
		assertTrue(TrackManager.getRecordingOn());
		String recorded = TrackManager.getTrackEntryInProgress().getName();
		// Six fixes 0.0009° of latitude apart give five steps of about 0.1 km each (0.0009 × 111
		// km). That makes 0.5 km over 5 seconds of fix time, matching "Distance|0.5" and
		// "Time|00:00:05".
		for (int i = 0; i < 6; i++)
			fix(46.0 + i * 0.0009, 7.0);

		menu(SHOW_CURRENT_STATS_ID);			// current stats while recording
		waitForView(TrackListScreenNavigator.STATS_VIEW_TYPE);
		String stats = allText(_nav.getCurrentView());
		assertTrue(stats, stats.contains("Distance|0.5") && stats.contains("Time|00:00:05"));
		menu(HOME_ID);

		// a recording earns the export prompt after 10 minutes (wall clock): started 10 minutes earlier
		Field begin = TrackManager.class.getDeclaredField("_beginTimeTracking");
		begin.setAccessible(true);
		// The field is static, so null is passed as the instance; the recording now appears to
		// have started 600,000 ms earlier.
		begin.setLong(null, begin.getLong(null) - 600000L);
		barButton(R.id.recordButton);
		assertFalse(TrackManager.getRecordingOn());
		answer("Share", AlertDialog.BUTTON_NEGATIVE);	// the export prompt: No

		routeManager();
		// Position 2 of the second list is Recorded Tracks.
		clickRow(list(R.id.secondlist), 2);		// Recorded Tracks
		assertEquals(TrackListScreenNavigator.DAY_NAMES_VIEW_TYPE, _nav.getCurrentViewType());
		ListView days = (ListView) _nav.getCurrentView().findViewById(R.id.list);
		// todayName asks the track store for the entry flagged as today, rather than formatting a
		// date.
		String todayName = todayName();
		int today = rowOf(days, todayName);
		clickRow(days, today);
		assertEquals(TrackListScreenNavigator.TRACK_NAMES_VIEW_TYPE, _nav.getCurrentViewType());
		// On the track names screen the current view is itself the ListView.
		ListView tracks = (ListView) _nav.getCurrentView();
		check(tracks, recorded);
		menu(DELETE_SPECIFIC_TRACKS_ID);
		waitForDialog("Success");
		assertEquals(-1, rowOf(tracks, recorded));

		// Back on the day list, edit mode lets the row be checked and removed with the footer's
		// Delete.
		_activity.onBackPressed();
		idle();
		menu(EDIT_DAY_NAMES_ID);
		days.setItemChecked(today, true);
		clickButton(footer(days), "Delete");
		waitForDialog("Deletion successful");
		assertEquals(-1, rowOf((ListView) _nav.getCurrentView().findViewById(R.id.list), todayName));
	}

	/** A GPX picked through the document picker is listed under Routes; the list's actions. */
	@Test
	public void pickedGpxIsListedUnderRoutesAndItsListActionsWork() throws Exception {
		// gpx makes three route points: the start, then +0.005/+0.001, then +0.01 in latitude.
		// From 46.50 the last latitude is 46.51.
		importPicked("content://docs.test/lake.gpx", gpx("Lake Loop", 46.50, 7.70));
		routeManager();
		clickRow(list(R.id.secondlist), 0);		// Routes
		assertEquals(TrackListScreenNavigator.ROUTE_NAMES_VIEW_TYPE, _nav.getCurrentViewType());
		ListView routes = (ListView) _nav.getCurrentView();
		EditableRoute lake = routeEntry(routes, "Lake Loop").unserializeAsEditable();
		assertEquals(3, lake.getNumLonLats());
		assertEquals(46.51f, lake.getLatitudeArray().elementAt(2), 1e-5);

		// view on map: the map centres on the route's start
		check(routes, "Lake Loop");
		// The adapter's position 0 builds the header row that holds the view, play and stats
		// buttons.
		clickButton(header(routes), R.id.viewButton);
		waitForView(TrackListScreenNavigator.MAP_VIEW_TYPE);
		LatLng centre = _nav.getContainerMapView()._mapView.getCenterCoordinate();
		assertEquals(46.50, centre.getLatitude(), 1e-4);
		assertEquals(7.70, centre.getLongitude(), 1e-4);

		// play: the marker runs along the route and the map ends on its last point
		_activity.onBackPressed();
		idle();
		clickButton(header(routes), R.id.playButton);
		waitForView(TrackListScreenNavigator.MAP_VIEW_TYPE);
		// Each poll advances the main looper one second, so the playback marker steps on. The wait
		// ends when the centre is within 1e-4 of 46.51, the last point.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
				return Math.abs(_nav.getContainerMapView()._mapView.getCenterCoordinate().getLatitude() - 46.51) < 1e-4;
			}
		});

		// stats of the checked route
		_activity.onBackPressed();
		idle();
		clickButton(header(routes), R.id.statsButton);
		waitForView(TrackListScreenNavigator.STATS_VIEW_TYPE);
		_activity.onBackPressed();
		idle();

		// share: a GPX file that parses back with the route's points
		menu(EXPORT_TRACK_ID);
		// The shared GPX is imported back, and the route count grows by one. split drops the
		// trailing empty piece, so "A|B|" counts 2.
		File shared = waitForSharedFile();
		int before = routeNames().split("\\|").length;
		importFile(shared.getPath());
		assertEquals(before + 1, routeNames().split("\\|").length);
		menu(RE_EXPORT_TRACK_ID);
		assertTrue(waitForSharedFile().exists());

		// rename, reverse, sort, delete through the menu
		menu(RENAME_ROUTES_ID);
		// The rename dialog's input field and its OK button (button1).
		EditText input = (EditText) ShadowDialog.getLatestDialog().findViewById(R.id.inputKey);
		input.setText("Aaa Loop");
		ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
		waitForDialog("Success");
		assertTrue(routeNames().contains("Aaa Loop"));
		// Checked state is kept by row position, so it is cleared and the route is checked again
		// by its new name before the next action.
		routes.clearChoices();
		check(routes, "Aaa Loop");
		menu(REVERSE_SPECIFIC_TRACKS_ID);
		waitForDialog("Success");
		EditableRoute reversed = routeEntry(routes, "Aaa Loop").unserializeAsEditable();
		// After reversing, the route starts at its old last point, 46.51.
		assertEquals(46.51f, reversed.getLatitudeArray().elementAt(0), 1e-5);
		menu(SORT_ROUTES_ID);
		// After sorting, the first row past the headers must be "Aaa Loop".
		assertEquals("Aaa Loop", ((VectorBasedListAdapter.ListElement) routes.getItemAtPosition(routes.getHeaderViewsCount())).getName());
		routes.clearChoices();
		check(routes, "Aaa Loop");
		menu(DELETE_SPECIFIC_TRACKS_ID);
		waitForDialog("Success");
		assertFalse(names(routes).contains("Aaa Loop"));
	}

	/** A GPX file imported from a web URL (the map store stand-in) is listed under Routes. */
	@Test
	public void gpxFromAWebUrlIsListedUnderRoutes() throws Exception {
		File data = Files.createTempDirectory("mapstore").toFile();
		MapStoreSampleData.write(data);
		// A store of its own for this test, stopped in finally even when the import fails.
		MapStoreServer server = new MapStoreServer(data, 0);
		server.start();
		try {
			routeManager();
			clickRow(list(R.id.firstlist), 0);	// Import GPX/KML
			choose(1);							// from the web
			Dialog d = ShadowDialog.getLatestDialog();
			((EditText) d.findViewById(R.id.inputKey)).setText("http://" + server.getDomain() + "/files/trail.gpx");
			d.findViewById(R.id.button1).performClick();
			waitForDialog("Import successful");
		} finally {
			server.stop();
		}
		routeManager();
		clickRow(list(R.id.secondlist), 0);
		assertTrue(names((ListView) _nav.getCurrentView()).contains("Ridge Trail"));
	}

	/** A route of three points made on the map, saved under a name, listed, edited and saved again. */
	@Test
	public void newRouteIsSavedListedAndEditedWithItsPoints() throws Exception {
		routeManager();
		clickRow(list(R.id.firstlist), 1);		// Create New Route
		assertEquals(TrackListScreenNavigator.MAP_VIEW_TYPE, _nav.getCurrentViewType());
		MapViewLayout map = _nav.getContainerMapView();
		// Switches on adding points, which shows the "<== New point" button that newRoutePoint
		// presses.
		map.findViewById(R.id.newroutepoint).performClick();
		float[][] points = { { 46.60f, 8.10f }, { 46.61f, 8.11f }, { 46.62f, 8.10f } };
		for (float[] p : points)
			newRoutePoint(map, p[0], p[1]);
		// 46.615, 8.105 lies between the route's points; the along-route waypoint is dropped at
		// this centre.
		map._mapView.setCenterCoordinate(new LatLng(46.615, 8.105));	// a marker dropped beside the route
		map.findViewById(R.id.alongroutewaypoint).performClick();
		answer("Drop Marker?", AlertDialog.BUTTON_POSITIVE);
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.inputKey)).setText("View");
		d.findViewById(R.id.button1).performClick();
		idle();
		// Save asks for a name, confirms success, and then offers export, which is declined.
		map.findViewById(R.id.saveroute).performClick();
		idle();
		d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.inputKey)).setText("Ridge Path");
		d.findViewById(R.id.button1).performClick();
		waitForDialog("Save successful.");
		answer("Save successful.", AlertDialog.BUTTON_NEGATIVE);
		answer("Share", AlertDialog.BUTTON_NEGATIVE);		// the export prompt: No
		map.findViewById(R.id.cancelcreation).performClick();
		idle();
		// Leaving route editing asks for confirmation, and the positive button accepts it.
		answer("Exit Route Editing?", AlertDialog.BUTTON_POSITIVE);

		routeManager();
		clickRow(list(R.id.secondlist), 0);
		ListView routes = (ListView) _nav.getCurrentView();
		EditableRoute saved = routeEntry(routes, "Ridge Path").unserializeAsEditable();
		assertEquals(3, saved.getNumLonLats());
		assertEquals(1, saved.getAlongRouteWayPoints().getSize());
		assertEquals("View", saved.getAlongRouteWayPoint(0).getName());
		assertEquals(46.615f, saved.getAlongRouteWayPoint(0).getLatitude(), 1e-5);
		for (int i = 0; i < 3; i++) {
			assertEquals(points[i][0], saved.getLatitudeArray().elementAt(i), 1e-5);
			assertEquals(points[i][1], saved.getLongitudeArray().elementAt(i), 1e-5);
		}

		// load it for editing, add a point, save under its name
		check(routes, "Ridge Path");
		menu(EDIT_ROUTE_ID);
		waitForView(TrackListScreenNavigator.MAP_VIEW_TYPE);
		// Loading the route for editing centres the map on its last point, 46.62.
		LatLng centre = map._mapView.getCenterCoordinate();	// at the last point
		assertEquals(46.62, centre.getLatitude(), 1e-4);
		map.findViewById(R.id.newroutepoint).performClick();
		newRoutePoint(map, 46.63f, 8.12f);
		map.findViewById(R.id.saveroute).performClick();
		waitForDialog("Save successful.");
		// The leading bar puts a bar on both sides of every name, and the split counts the
		// occurrences of "|Ridge Path|". "|Ridge Path|Other|" splits into ["", "Other|"], so 2 − 1
		// = 1. Limit -1 keeps a trailing empty piece, so a match at the end still counts.
		assertEquals(1, ("|" + routeNames()).split("\\|Ridge Path\\|", -1).length - 1);	// saved over, not beside
		// Reads the route straight from the route store, with no list.
		EditableRoute edited = routeEntry(null, "Ridge Path").unserializeAsEditable();
		assertEquals(4, edited.getNumLonLats());
		assertEquals("View", edited.getAlongRouteWayPoint(0).getName());
		// The point added while editing is the fourth, at index 3.
		assertEquals(46.61f, edited.getLatitudeArray().elementAt(1), 1e-5);
		assertEquals(8.12f, edited.getLongitudeArray().elementAt(3), 1e-5);
	}

	/** Follow Route from the Routes list; fixes along the route show the next point and its distance. */
	@Test
	public void followRouteShowsTheNextPointAndDistance() throws Exception {
		// Imports through the parser directly, without the document picker.
		importFile(write("follow.gpx", gpx("Follow Me", 46.70, 7.90)).getPath());
		routeManager();
		clickRow(list(R.id.secondlist), 0);
		ListView routes = (ListView) _nav.getCurrentView();
		check(routes, "Follow Me");
		// The Routes footer's first button is Follow Route, and it needs exactly one checked
		// route.
		clickButton(footer(routes), R.id.firstButton);	// Follow Route
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return RouteAssistanceService.getRouteAssistanceOn();
			}
		});
		assertEquals(TrackListScreenNavigator.MAP_VIEW_TYPE, _nav.getCurrentViewType());
		final MapViewLayout map = _nav.getContainerMapView();
		// Fixes run from 46.7000, 7.9000 to 46.7020, 7.9005, heading for Bridge, the route's
		// second point at 46.705, 7.901.
		for (int i = 0; i < 6; i++)
			fix(46.70 + i * 0.0004, 7.90 + i * 0.0001);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text(map, R.id.secondLine).contains(" to Bridge");
			}
		});
		assertEquals("Bridge", text(map, R.id.topLeft));
		// A number, a unit word, then " to Bridge", for example "0.3 km to Bridge".
		assertTrue(text(map, R.id.secondLine), text(map, R.id.secondLine).matches("[0-9.]+ [a-zA-Z]+.* to Bridge"));

		menu(STOP_ROUTE_ASSIST_ID);
		assertFalse(RouteAssistanceService.getRouteAssistanceOn());
	}

	/** A waypoint made at a GPS fix; the list, its long-press actions; goto. */
	@Test
	public void waypointFromGpsIsListedEditedAndGoneTo() throws Exception {
		menu(NEW_WAYPOINT_ID);
		// Choice 0 takes the current location, and the form fills in once the fix arrives. text
		// works on the form's field itself because findViewById also matches a view's own id.
		choose(0);								// current location
		fix(46.80, 8.20);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text(poiForm().findViewById(R.id.firstline), R.id.firstline).equals("46.8");
			}
		});
		((EditText) poiForm().findViewById(R.id.name)).setText("Camp A");
		poiForm().findViewById(R.id.save).performClick();
		waitForDialog("Waypoint saved successfully.");
		answer("Waypoint saved successfully.", AlertDialog.BUTTON_NEGATIVE);
		answer("Share", AlertDialog.BUTTON_NEGATIVE);
		Poi camp = defaultWaypoint("Camp A");
		assertEquals(46.80f, camp.getLatitude(), 1e-4);
		assertEquals(8.20f, camp.getLongitude(), 1e-4);

		// a waypoint under the cross hairs
		menu(HOME_ID);
		final MapViewLayout map = _nav.getContainerMapView();
		map._mapView.setCenterCoordinate(new LatLng(46.85, 8.25));
		menu(NEW_WAYPOINT_ID);
		// Choice 1 takes the point under the cross hairs, which a confirmation dialog accepts.
		choose(1);
		answer("WayPoint under Cross Hairs", AlertDialog.BUTTON_POSITIVE);
		((EditText) poiForm().findViewById(R.id.name)).setText("Camp B");
		poiForm().findViewById(R.id.save).performClick();
		answer("Waypoint saved successfully.", AlertDialog.BUTTON_NEGATIVE);
		answer("Share", AlertDialog.BUTTON_NEGATIVE);
		assertEquals(46.85f, defaultWaypoint("Camp B").getLatitude(), 1e-4);

		// the list, sorted; long press View shows it on the map, Next/Prev step through the others
		menu(HOME_ID);
		menu(VIEW_WAYPOINTS_ID);
		waitForView(TrackListScreenNavigator.POI_LIST_VIEW_TYPE);
		ListView pois = (ListView) _nav.getCurrentView().findViewById(R.id.list);
		menu(SORT_WAY_POINTS_ID);
		int campRow = poiRow(pois, "Camp A");
		// The sort orders by name within a category, so Camp B must directly follow Camp A.
		assertEquals(campRow + 1, poiRow(pois, "Camp B"));	// by name within a category
		longPress(pois, campRow, "View");
		assertEquals(TrackListScreenNavigator.MAP_VIEW_TYPE, _nav.getCurrentViewType());
		assertEquals(46.80, map._mapView.getCenterCoordinate().getLatitude(), 1e-4);
		// Next and Prev step the map between the two waypoints, 46.85 and back to 46.80.
		clickButton(map, "Next >");
		assertEquals(46.85, map._mapView.getCenterCoordinate().getLatitude(), 1e-4);
		clickButton(map, "< Prev");
		assertEquals(46.80, map._mapView.getCenterCoordinate().getLatitude(), 1e-4);
		_activity.onBackPressed();
		idle();

		longPress(pois, poiRow(pois, "Camp B"), "Share");
		assertTrue(waitForSharedFile().exists());
		// Counted before the delete, so the check below is exact.
		int count = PoiDb.getInstance().loadDefaultPois().getSize();
		longPress(pois, poiRow(pois, "Camp B"), "Delete");
		answer("Waypoint deleted.", AlertDialog.BUTTON_NEGATIVE);
		assertEquals(count - 1, PoiDb.getInstance().loadDefaultPois().getSize());

		// long press Edit renames
		int row = poiRow(pois, "Camp A");
		longPress(pois, row, "Edit");
		((EditText) poiForm().findViewById(R.id.name)).setText("Base Camp");
		poiForm().findViewById(R.id.save).performClick();
		waitForDialog("Waypoint saved successfully.");
		assertNotNull(defaultWaypoint("Base Camp"));

		// goto: a straight route from the current location, then route assistance
		row = poiRow(pois, "Base Camp");
		// Goto is answered with the dialog's negative button. The next fix supplies the current
		// location, and the route it builds has two points.
		longPress(pois, row, "Goto WayPoint");
		answer("Goto WayPoint", AlertDialog.BUTTON_NEGATIVE);
		fix(46.79, 8.19);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return RouteAssistanceService.getRouteAssistanceOn();
			}
		});
		assertEquals(2, RouteAssistanceService.getAugmentedRoute().getRoutePoints().getSize());
		menu(STOP_ROUTE_ASSIST_ID);
	}

	/** A waypoint collection imported from a GPX is listed, renamed, appended to the defaults and deleted. */
	@Test
	public void waypointCollectionIsListedRenamedAppendedAndDeleted() throws Exception {
		// Two wpt elements and no rte, so the file becomes a waypoint collection named after the
		// file, springs_gpx.
		importFile(write("springs.gpx", ("<?xml version=\"1.0\"?><gpx version=\"1.1\" creator=\"t\">"
			+ "<wpt lat=\"46.91\" lon=\"8.31\"><name>North Spring</name></wpt>"
			+ "<wpt lat=\"46.92\" lon=\"8.32\"><name>South Spring</name></wpt></gpx>").getBytes("UTF-8")).getPath());
		routeManager();
		clickRow(list(R.id.secondlist), 1);		// Waypoints
		ListView colls = (ListView) _nav.getCurrentView().findViewById(R.id.list);
		// The default collection is listed last.
		assertTrue(names(colls), names(colls).endsWith("Default Way Points|"));
		int row = rowOf(colls, "springs_gpx");
		assertTrue(names(colls), row >= 0);

		// A plain tap on a collection shows its waypoints as a list, here the two springs.
		clickRow(colls, row);					// view as a list
		waitForView(TrackListScreenNavigator.POI_LIST_VIEW_TYPE);
		assertEquals(2, ((ListView) _nav.getCurrentView().findViewById(R.id.list)).getAdapter().getCount());
		_activity.onBackPressed();
		idle();

		longPress(colls, row, "Rename");
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.inputKey)).setText("Springs");
		d.findViewById(R.id.button1).performClick();
		waitForDialog("Success");
		row = rowOf(colls, "Springs");
		assertTrue(names(colls), row >= 0);

		// Copies the collection's waypoints into the defaults, where South Spring must then
		// appear.
		longPress(colls, row, "Append to Default Way Points");
		waitForDialog("Success");
		assertNotNull(defaultWaypoint("South Spring"));

		longPress(colls, row, "Share");
		assertTrue(waitForSharedFile().exists());

		longPress(colls, row, "Delete");
		waitForDialog("Success");
		assertEquals(-1, rowOf(colls, "Springs"));
	}

	/** Branches these jobs rest on: what each refuses, with its message, and the points a route keeps. */
	@Test
	public void routeJobsRefuseWhatTheyCannotDo() throws Exception {
		// every route selected with the header box and deleted: Route Assistance then has none to offer
		importFile(write("first.gpx", gpx("First", 46.0, 7.0)).getPath());
		routeManager();
		clickRow(list(R.id.secondlist), 0);
		ListView all = (ListView) _nav.getCurrentView();
		((CheckBox) header(all).findViewById(R.id.selectAll)).setChecked(true);
		menu(DELETE_SPECIFIC_TRACKS_ID);
		answer("Success", AlertDialog.BUTTON_NEGATIVE);
		// An empty string means the route store lists no route at all.
		assertEquals("", routeNames());
		menu(HOME_ID);
		menu(ROUTE_ASSISTANCE_ID);
		answer("No Available Routes.", AlertDialog.BUTTON_NEGATIVE);

		// a picked file of another kind is refused before it is copied
		shadowOf(_activity.getContentResolver()).registerInputStream(Uri.parse("content://docs.test/notes.txt"),
			new ByteArrayInputStream("notes".getBytes()));
		routeManager();
		clickRow(list(R.id.firstlist), 0);
		choose(0);
		ShadowActivity sa = shadowOf(_activity);
		sa.receiveResult(sa.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
			new Intent().setData(Uri.parse("content://docs.test/notes.txt")));
		answer("Unsupported file format", AlertDialog.BUTTON_NEGATIVE);
		// a web address that is not http(s)
		clickRow(list(R.id.firstlist), 0);
		choose(1);
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.inputKey)).setText("ftp://example.com/a.gpx");
		d.findViewById(R.id.button1).performClick();
		answer("URL error", AlertDialog.BUTTON_NEGATIVE);
		assertEquals("", routeNames());

		// a new point on top of the last one is not added; a second new route while editing is refused
		clickRow(list(R.id.firstlist), 1);
		MapViewLayout map = _nav.getContainerMapView();
		map.findViewById(R.id.newroutepoint).performClick();
		// The second point repeats the first and is dropped, so the saved route has two points.
		newRoutePoint(map, 46.60f, 8.10f);
		newRoutePoint(map, 46.60f, 8.10f);
		newRoutePoint(map, 46.61f, 8.10f);
		// Starting a new route while one is being edited is refused.
		menu(NEW_ROUTE_ID);
		answer("Route editing is on.", AlertDialog.BUTTON_NEGATIVE);
		map.findViewById(R.id.saveroute).performClick();
		idle();
		d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.inputKey)).setText("Two Points");
		d.findViewById(R.id.button1).performClick();
		answer("Save successful.", AlertDialog.BUTTON_NEGATIVE);
		answer("Share", AlertDialog.BUTTON_NEGATIVE);
		assertEquals(2, routeEntry(null, "Two Points").unserializeAsEditable().getNumLonLats());
		map.findViewById(R.id.cancelcreation).performClick();
		idle();
		answer("Exit Route Editing?", AlertDialog.BUTTON_POSITIVE);

		// two routes checked: rename and follow want one
		importFile(write("second.gpx", gpx("Second", 46.0, 7.0)).getPath());
		routeManager();
		clickRow(list(R.id.secondlist), 0);
		ListView routes = (ListView) _nav.getCurrentView();
		check(routes, "Two Points");
		check(routes, "Second");
		menu(RENAME_ROUTES_ID);
		answer("Multiple items selected", AlertDialog.BUTTON_NEGATIVE);
		clickButton(footer(routes), R.id.firstButton);
		answer("Multiple items selected", AlertDialog.BUTTON_NEGATIVE);
		assertFalse(RouteAssistanceService.getRouteAssistanceOn());

		// the default waypoint collection is neither deleted nor renamed
		routeManager();
		clickRow(list(R.id.secondlist), 1);
		ListView colls = (ListView) _nav.getCurrentView().findViewById(R.id.list);
		longPress(colls, rowOf(colls, "Default Way Points"), "Delete");
		answer("Action not allowed", AlertDialog.BUTTON_NEGATIVE);
		longPress(colls, rowOf(colls, "Default Way Points"), "Rename");
		answer("Action not allowed", AlertDialog.BUTTON_NEGATIVE);

		// the track being recorded cannot be followed
		menu(HOME_ID);
		barButton(R.id.recordButton);
		fix(46.0, 7.0);
		fix(46.001, 7.0);
		routeManager();
		clickRow(list(R.id.secondlist), 2);
		ListView days = (ListView) _nav.getCurrentView().findViewById(R.id.list);
		clickRow(days, rowOf(days, todayName()));
		ListView tracks = (ListView) _nav.getCurrentView();
		// Checks the first row after the headers, expected to be the track still recording.
		tracks.setItemChecked(tracks.getHeaderViewsCount(), true);
		menu(FOLLOW_ROUTE_ID);
		answer("In Progress Track Selected", AlertDialog.BUTTON_NEGATIVE);
		assertFalse(RouteAssistanceService.getRouteAssistanceOn());
		menu(HOME_ID);
		// The record button, pressed again, stops the recording started above.
		barButton(R.id.recordButton);
	}

	/** The long-press action list after another screen's custom dialog (NMEA settings) offers its own actions. */
	@Test
	public void actionListAfterTheNmeaSettingsDialogOffersItsOwnActions() throws Exception {
		// Seeds the defaults directly with one waypoint, Hut at 46.51, 7.71.
		PoiCollection pc = PoiDb.createPoiCollection();
		Poi hut = pc.makePoi(46.51f, 7.71f, 0f, 0, 0);
		hut.setName("Hut");
		pc.addPoi(hut);
		PoiDb.getInstance().saveDefaultPois(pc);
		routeManager();
		clickRow(list(R.id.secondlist), 1);		// Waypoints: a long press, then Cancel
		ListView colls = (ListView) _nav.getCurrentView().findViewById(R.id.list);
		// A long press whose action list is cancelled, followed by the NMEA settings dialog, which
		// is cancelled too; the later long press must still open its own Edit action.
		longPress(colls, rowOf(colls, "Default Way Points"), "Cancel");

		menu(HOME_ID);
		menu(OPTIONS_ID);
		clickButton(_nav.getCurrentView(), R.id.nmea_instrument_settings);
		ShadowDialog.getLatestDialog().findViewById(R.id.cancel).performClick();
		idle();
		menu(HOME_ID);

		menu(VIEW_WAYPOINTS_ID);
		waitForView(TrackListScreenNavigator.POI_LIST_VIEW_TYPE);
		ListView pois = (ListView) _nav.getCurrentView().findViewById(R.id.list);
		longPress(pois, poiRow(pois, "Hut"), "Edit");
		assertEquals("46.51", text(poiForm().findViewById(R.id.firstline), R.id.firstline));
	}

	// ------------------------------------------------------------------------------- helpers

	private void bindable(Class<? extends Service> c) {
		// Creates the service and registers its binder for intents naming that class.
		Service svc = Robolectric.setupService(c);
		shadowOf(_app).setComponentNameAndServiceForBindServiceForIntent(new Intent(_app, c), new ComponentName(_app, c),
			svc.onBind(null));
	}

	private void routeManager() {
		barButton(R.id.routeManagerButton);
	}

	private void barButton(int id) {
		// The record and Route Manager buttons sit in the action bar's custom view.
		_activity.getSupportActionBar().getCustomView().findViewById(id).performClick();
		idle();
	}

	private void menu(int id) {
		// The shadow clicks the item by id without a visible menu.
		shadowOf(_activity).clickMenuItem(id);
		idle();
	}

	private ListView list(int id) {
		return (ListView) _nav.getCurrentView().findViewById(id);
	}

	private void clickRow(ListView list, int position) {
		// No row view is passed, only the position and the adapter's id for it.
		list.performItemClick(null, position, list.getAdapter().getItemId(position));
		idle();
	}

	private void longPress(ListView list, int position, String action) {
		// Calls the long-click listener directly, passing the position as id. It then takes the
		// first ListView in the latest dialog and clicks the entry whose item equals the action
		// text, failing with "no action" otherwise.
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
		idle();
		ListView actions = findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		for (int i = 0; i < actions.getAdapter().getCount(); i++)
			if (action.equals(actions.getAdapter().getItem(i))) {
				actions.performItemClick(null, i, i);
				idle();
				return;
			}
		throw new AssertionError("no action " + action);
	}

	private static ListView findList(View v) {
		if (v instanceof ListView)
			return (ListView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				ListView l = findList(((ViewGroup) v).getChildAt(i));
				if (l != null)
					return l;
			}
		return null;
	}

	/** Checks the row of the named entry in the track/route list (rows sit after the header). */
	private void check(ListView list, String name) {
		int row = rowOf(list, name);
		assertTrue(name + " not in " + names(list), row >= 0);
		list.setItemChecked(row, true);
	}

	/** Position in the list (headers counted) of the row named so, or -1. */
	private static int rowOf(ListView list, String name) {
		ListAdapter a = list.getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			Object o = a.getItem(i);
			if (o instanceof VectorBasedListAdapter.ListElement && name.equals(((VectorBasedListAdapter.ListElement) o).getName()))
				return i;
		}
		return -1;
	}

	private static String names(ListView list) {
		StringBuilder sb = new StringBuilder();
		ListAdapter a = list.getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			Object o = a.getItem(i);
			if (o instanceof VectorBasedListAdapter.ListElement)
				sb.append(((VectorBasedListAdapter.ListElement) o).getName()).append('|');
		}
		return sb.toString();
	}

	private static int poiRow(ListView list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (name.equals(((Poi) list.getAdapter().getItem(i)).getName()))
				return i;
		throw new AssertionError("no waypoint " + name);
	}

	private TrackStore.TrackEntry routeEntry(ListView list, String name) {
		RouteDb db = RouteDb.getInstance();
		// Rereading the indices lets entries written by the app since the last read be seen. Keys
		// are pairs of store key and name, and the first name match wins.
		db.rereadIndices();
		for (Enumeration e = db.importedTrackKeys(); e.hasMoreElements();) {
			Pair p = (Pair) e.nextElement();
			if (name.equals(p.second))
				return db.getTrackEntry((String) p.first, name);
		}
		throw new AssertionError("no route " + name);
	}

	private String routeNames() {
		RouteDb db = RouteDb.getInstance();
		db.rereadIndices();
		StringBuilder sb = new StringBuilder();
		// Names come in the order the route store enumerates them, each followed by "|", and an
		// empty store gives "".
		for (Enumeration e = db.importedTrackKeys(); e.hasMoreElements();)
			sb.append(((Pair) e.nextElement()).second).append('|');
		return sb.toString();
	}

	private static void clickButton(View root, int id) {
		root.findViewById(id).performClick();
		idle();
	}

	private static void clickButton(View root, String label) {
		Button b = findButton(root, label);
		assertNotNull("no button " + label, b);
		b.performClick();
		idle();
	}

	private static Button findButton(View v, String label) {
		// contentEquals compares the label with the button's CharSequence text.
		if (v instanceof Button && label.contentEquals(((Button) v).getText()))
			return (Button) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				Button b = findButton(((ViewGroup) v).getChildAt(i), label);
				if (b != null)
					return b;
			}
		return null;
	}

	/** Moves the map so the cross hairs sit on the point, then taps "<== New point". */
	private void newRoutePoint(MapViewLayout map, float lat, float lon) {
		// The new point is taken at the map centre, so the map is moved first and the button must
		// then be visible.
		map._mapView.setCenterCoordinate(new LatLng(lat, lon));
		idle();
		Button b = findButton(map, "<== New point");
		assertEquals(View.VISIBLE, b.getVisibility());
		b.performClick();
		idle();
	}

	/** Checks an item of the choices dialog now showing and presses OK. */
	private static void choose(int item) {
		Dialog d = ShadowDialog.getLatestDialog();
		((ListView) d.findViewById(R.id.list)).setItemChecked(item, true);
		d.findViewById(R.id.button1).performClick();
		idle();
	}

	/** The waypoint form (dialog 6), which may sit under a later progress dialog. */
	private static Dialog poiForm() {
		Dialog form = null;
		// The form is recognised by its latdegree field. The last shown dialog that has it is
		// kept, since a progress dialog may be the latest.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.findViewById(R.id.latdegree) != null)
				form = d;
		assertNotNull(form);
		return form;
	}

	private static View header(ListView list) {
		// The adapter builds a fresh view for position 0, and the tests click buttons inside it.
		return list.getAdapter().getView(0, null, list);
	}

	private static View footer(ListView list) {
		// The same for the last position, the footer row.
		return list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
	}

	private static void answer(String title, int button) {
		// Waits for a dialog with the title, then presses the given button on the latest dialog.
		waitForDialog(title);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		idle();
	}

	private static void waitForDialog(final String title) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Dialog d = ShadowDialog.getLatestDialog();
				return d != null && d.isShowing() && title.equals(String.valueOf(shadowOf(d).getTitle()));
			}
		});
	}

	private void waitForView(final int type) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return _nav.getCurrentViewType() == type;
			}
		});
	}

	/** The file of the next share intent the app starts. */
	private File waitForSharedFile() {
		final ShadowActivity sa = shadowOf(_activity);
		final Intent[] chooser = new Intent[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Intent i = sa.getNextStartedActivity();
				// Skips started intents until a chooser whose wrapped intent is not GET_CONTENT,
				// so the import picker's chooser is passed over. The wrapped intent is read only
				// when the action is a chooser.
				while (i != null && !(Intent.ACTION_CHOOSER.equals(i.getAction())
					&& !Intent.ACTION_GET_CONTENT.equals(((Intent) i.getParcelableExtra(Intent.EXTRA_INTENT)).getAction())))
					i = sa.getNextStartedActivity();
				chooser[0] = i;
				return i != null;
			}
		});
		Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(send.toString() + send.getExtras(), Intent.ACTION_SEND, send.getAction());
		// The stream URI's path is used as a file path.
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		return new File(uri.getPath());
	}

	private void importPicked(String uri, String content) {
		// Registers the content for the URI, then answers the picker's result with that URI as the
		// chosen document.
		shadowOf(_activity.getContentResolver()).registerInputStream(Uri.parse(uri),
			new ByteArrayInputStream(content.getBytes()));
		routeManager();
		clickRow(list(R.id.firstlist), 0);		// Import GPX/KML
		choose(0);								// from a file
		ShadowActivity sa = shadowOf(_activity);
		Intent picker = sa.getNextStartedActivityForResult().intent;
		sa.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse(uri)));
		waitForDialog("Import successful");
		answer("Import successful", AlertDialog.BUTTON_NEGATIVE);
		menu(HOME_ID);
	}

	private static String gpx(String name, double lat, double lon) {
		// Three named route points, Dock, Bridge and Hut. From 46.0, 7.0 they sit at 46.0/7.0,
		// 46.005/7.001 and 46.01/7.0.
		return "<?xml version=\"1.0\"?><gpx version=\"1.1\" creator=\"t\"><rte><name>" + name + "</name>"
			+ "<rtept lat=\"" + lat + "\" lon=\"" + lon + "\"><name>Dock</name></rtept>"
			+ "<rtept lat=\"" + (lat + 0.005) + "\" lon=\"" + (lon + 0.001) + "\"><name>Bridge</name></rtept>"
			+ "<rtept lat=\"" + (lat + 0.01) + "\" lon=\"" + lon + "\"><name>Hut</name></rtept>"
			+ "</rte></gpx>";
	}

	private File write(String name, String content) throws Exception {
		return write(name, content.getBytes("UTF-8"));
	}

	private File write(String name, byte[] content) throws Exception {
		// Files go into the app's cache directory and overwrite any file of the same name.
		File f = new File(_app.getCacheDir(), name);
		Files.write(f.toPath(), content);
		return f;
	}

	private static void importFile(String path) {
		// The defaults, "no result" and error true, make the assertion fail if the listener has
		// not run by the time execute returns.
		final String[] msg = { "no result" };
		final boolean[] err = { true };
		new GpxParser(path, new FileImportListener() {
			public void fileImported(boolean e, String m) {
				err[0] = e;
				msg[0] = m;
			}
		}).execute();
		assertFalse(msg[0], err[0]);
	}

	private static Poi defaultWaypoint(String name) throws Exception {
		// Reads the defaults from the store, and the first waypoint with the name wins.
		PoiCollection pc = PoiDb.getInstance().loadDefaultPois();
		for (int i = 0; i < pc.getSize(); i++)
			if (name.equals(pc.elementAt(i).getName()))
				return pc.elementAt(i);
		throw new AssertionError("no waypoint " + name);
	}

	private static String todayName() throws Exception {
		// The empty string passed to getDayEntries lists all the day entries this test searches
		// for today's.
		for (Enumeration e = TrackStore.getInstance().getDayEntries("").elements(); e.hasMoreElements();) {
			TrackStore.DayEntry d = (TrackStore.DayEntry) e.nextElement();
			if (d.isTodaysEntry())
				return d.getName();
		}
		throw new AssertionError("no day entry for today");
	}

	/** One GPS fix, a second after the last. */
	private void fix(double lat, double lon) {
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(lat);
		loc.setLongitude(lon);
		// Fix time goes up 1000 ms per call. The elapsed-realtime stamp is the current clock, and
		// the looper then runs one second so the app handles the fix.
		loc.setTime(_fixTime += 1000);
		loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(_lm).simulateLocation(loc);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private static String text(View root, int id) {
		return String.valueOf(((TextView) root.findViewById(id)).getText());
	}



}
