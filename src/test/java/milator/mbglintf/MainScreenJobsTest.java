/*
 * Drives HelloActivity under Robolectric as a user would, with one JUnit test per main-screen job,
 * and checks what each job leaves behind: map camera and markers, action-bar texts, dialogs,
 * stored preferences, the track store, the map database and the next started activity. Each test
 * builds the activity through launch and reaches views through find, findText, bar and map. It
 * feeds GPS through fix and answers permission requests through answer, calling the statically
 * imported idle between steps and waitFor where a condition must come true. Tests that need the
 * network start a MapStoreServer with startStore and stop it in a finally block. prepare resets
 * the storage context and subscriptions before each test, and stopServices turns off any
 * TrackManager mode a test left on.
 */
package milator.mbglintf;

import static milator.JobTestSupport.*;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ZoomControls;

import com.example.dungeons.Dungeons;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Vector;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import mapstore.MapStoreSampleData;
import mapstore.MapStoreServer;
import milator.storage.DeviceContext;
import milator.storage.MapDb;
import milator.storage.PersistentMapState;
import milator.storage.RestUrls;
import milator.storage.TrackStore;
import milator.storage.TrackStorePreferences;
import milator.subscriptions.SubscrDb;
import milator.tracker.TrackManager;
import milator.view.R;

/**
 * The main screen's jobs, each started from HelloActivity as a user
 * starts it: map buttons, action-bar buttons, menu items and dialogs. Devices and servers are the
 * stand-ins: Robolectric's location manager, the map renderer stand-in, the map store server on
 * 127.0.0.1 and the billing stand-in. Launch and Back are HelloActivityLaunchTest's; settings
 * from the menu, a unit changed, saved and read back, are ViewJobsTest's.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenJobsTest {
	// HelloActivity's menu ids
	private static final int OPTIONS_ID = 11;
	/**
	 * Passed to clickMenuItem, so they must match the ids HelloActivity gives its menu items; a
	 * mismatch makes the click reach another item or none.
	 */
	private static final int REGISTER_ID = 33;
	private static final int PURCHASE_CHARTS_ID = 34;
	private static final int HELP_ABOUT_ID = 35;

	/**
	 * Set once per test in prepare; the same Application serves permissions, system services and
	 * shared preferences for every helper.
	 */
	private Application _app;
	/**
	 * Replaced on every launch call, so after a second launch these refer to the newest activity
	 * and the older one is only reachable through its own controller.
	 */
	private ActivityController<HelloActivity> _controller;
	private HelloActivity _activity;

	@Before
	public void prepare() {
		_app = RuntimeEnvironment.getApplication();
		// Runs before any test body so MapDb, TrackStorePreferences and SubscrDb calls made ahead
		// of launch have a context.
		DeviceContext.prepareDeviceContextNoUI(_app);
		// Subscriptions that one test adds (expired, trial) would otherwise gate the GPS jobs of
		// the next test.
		SubscrDb.getInstance().clearSubs();
	}

	/** The services are static state: what a failed test left on is turned off. */
	@After
	public void stopServices() {
		// _trackManager stays null unless trackManagerBoundOnRequest ran, and each mode is stopped
		// only when its flag says it is on.
		if (_trackManager != null) {
			if (TrackManager.getFollowLocationOn())
				_trackManager.stopFollowMode();
			if (TrackManager.getRecordingOn())
				_trackManager.stopTracking();
		}
	}

	// ---------------------------------------------------------------- zoom, compass, camera

	@Test
	public void zoomButtonsAndCompassMoveTheCameraWhichPauseSavesAndResumeRestores() {
		launch(null);
		MapViewLayout map = map();
		ZoomControls zoom = (ZoomControls) find(map, ZoomControls.class, null);
		// Baseline level: two zoom-ins and one zoom-out should end one level above it, for example
		// 12 → 13.
		double z0 = map._mapView.getZoomLevel();
		clickZoom(zoom, "zoomIn");
		clickZoom(zoom, "zoomIn");
		clickZoom(zoom, "zoomOut");
		assertEquals(z0 + 1, map._mapView.getZoomLevel(), 1e-6);

		// Rotating away from north first means the compass click has something to undo.
		map._mapView.setDirection(-40, false);
		find(map, ImageView.class, R.drawable.compass_icon).performClick();
		idle();
		assertEquals(0, map._mapView.getDirection(), 1e-6);

		map._mapView.setCenterCoordinate(new LatLng(44.25, -110.5));
		map._mapView.setDirection(-30, false);
		_controller.pause();
		// Reloading makes the assertions below read what pause wrote to storage, not the values
		// the map still holds in memory.
		TrackStorePreferences.getInstance().reload();	// as saved
		PersistentMapState saved = TrackStorePreferences.getInstance().getPersistentMapState();
		assertEquals(44.25, saved.getLatitude(), 1e-4);
		assertEquals(z0 + 1, saved.getZoom(), 1e-6);

		// The centre is moved while paused, so the resume assertions only pass if resume restores
		// the saved camera.
		map._mapView.setCenterCoordinate(new LatLng(0, 0));	// moved while away
		_controller.resume();
		idle();
		assertEquals(44.25, map._mapView.getCenterCoordinate().getLatitude(), 1e-4);
		assertEquals(-110.5, map._mapView.getCenterCoordinate().getLongitude(), 1e-4);
		assertEquals(z0 + 1, map._mapView.getZoomLevel(), 1e-6);
		// Normalises the direction whichever sign the map reports it with: (-30 + 360) % 360 =
		// 330, and 330 stays 330.
		assertEquals(330, (map._mapView.getDirection() + 360) % 360, 1e-6);
	}

	// ---------------------------------------------------------------- my location, clear

	@Test
	public void myLocationButtonCentresTheMapOnTheFixAndClearTakesTheMarkerAway() {
		// Granted before launch, so the my-location click starts at once instead of asking for
		// permission.
		grantLocation();
		launch(null);
		MapViewLayout map = map();
		View clear = find(map, Button.class, R.string.clear);
		// With no location overlay on the map, the Clear button stays hidden.
		assertEquals(View.GONE, clear.getVisibility());

		find(map, ImageView.class, R.drawable.mylocation).performClick();
		idle();
		fix(46.8523, -121.7603, 0);
		LatLng centre = map._mapView.getCenterCoordinate();
		assertEquals(46.8523, centre.getLatitude(), 1e-4);
		assertEquals(-121.7603, centre.getLongitude(), 1e-4);
		// A group of 0 means no my-location manager exists yet; a non-zero, visible group proves
		// the marker was placed.
		long group = myLocationGroup(map);
		assertTrue(group != 0 && map._mapView.getMarkerGroupVisibility(group));
		assertEquals(View.VISIBLE, clear.getVisibility());

		clear.performClick();	// clear overlays
		idle();
		assertFalse(map._mapView.getMarkerGroupVisibility(group));
		assertEquals(View.GONE, clear.getVisibility());
	}

	// ---------------------------------------------------------------- auto-follow, recording

	@Test
	public void autoFollowFollowsAndTurnsTheMapAndTheButtonToggles() {
		grantLocation();
		// The binder has to be registered before the activity's bind request, or follow mode has
		// no service to reach.
		trackManagerBoundOnRequest();
		launch(null);
		MapViewLayout map = map();
		View button = bar(R.id.autoFollowButton);
		button.performClick();
		idle();
		assertTrue(TrackManager.getFollowLocationOn());
		assertEquals(_activity.getString(R.string.stop_auto_follow), barText(R.id.autoFollowText));

		fix(47.0000, 8.0000, 0);
		// Same latitude with longitude 0.0010 further east gives a course of 90°. A course-up map
		// turned by -90° reads (-90 + 360) % 360 = 270, checked within 5°.
		fix(47.0000, 8.0010, 1);	// heading east
		LatLng centre = map._mapView.getCenterCoordinate();
		assertEquals(47.0, centre.getLatitude(), 1e-4);
		assertEquals(8.0010, centre.getLongitude(), 1e-4);
		assertEquals(270, (map._mapView.getDirection() + 360) % 360, 5);	// course up: east at the top

		button.performClick();
		idle();
		assertFalse(TrackManager.getFollowLocationOn());
		assertEquals(_activity.getString(R.string.auto_follow), barText(R.id.autoFollowText));
	}

	/**
	 * The fix times and the looper clock both advance by a minute per step, and instrumenting
	 * milator.tracker lets TrackManager read that clock when it decides whether the recording is
	 * long enough to keep.
	 */
	@Test
	@Config(instrumentedPackages = "milator.tracker")	// TrackManager's clock is Robolectric's: ten minutes pass
	public void recordingStoresTheTrackAndStopOffersTheExport() {
		grantLocation();
		trackManagerBoundOnRequest();
		TrackStorePreferences.getInstance().setEmailAddress("hunter@example.org");	// where shares go
		launch(null);
		// Counted before recording, so the later check demands exactly one new track whatever
		// earlier tests stored.
		int before = trackCount();
		View button = bar(R.id.recordButton);
		button.performClick();
		idle();
		assertTrue(TrackManager.getRecordingOn());
		assertEquals(_activity.getString(R.string.stop_record), barText(R.id.recordButtonText));
		// i runs 0..11, which is twelve fixes 60 s apart in fix time. Each pass advances the
		// looper 1 s inside fix plus 59 s here, so twelve minutes pass in all.
		for (int i = 0; i <= 11; i++) {	// a fix a minute: long enough to count as a recording
			// Each fix is 0.0002° further north, so the track has length as well as duration.
			fix(46.0 + i * 0.0002, 7.0, i * 60);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
		}
		button.performClick();
		idle();
		assertFalse(TrackManager.getRecordingOn());
		assertEquals(_activity.getString(R.string.record), barText(R.id.recordButtonText));
		// Only the map key "dummy_map_key" is counted; see trackCount.
		assertEquals(before + 1, trackCount());
		Dialog prompt = ShadowDialog.getLatestDialog();
		assertTrue(prompt.isShowing());
		// The export offer is found by its text in the dialog's view tree, not by a view id.
		String shown = allText(prompt.getWindow().getDecorView());
		assertTrue(shown, shown.contains("share the recorded track"));
	}

	// ---------------------------------------------------------------- distance tool

	@Test
	public void distanceToolShowsDistanceAndBearingBetweenItsPoints() {
		launch(null);
		MapViewLayout map = map();
		// Zoom is fixed at level 10 so the tool's points sit on the map at a known scale.
		map._mapView.setZoomLevel(10);
		View button = bar(R.id.distToolButton);
		button.performClick();
		idle();
		DistanceBearingView tool = (DistanceBearingView) find(map, DistanceBearingView.class, null);
		assertNotNull(tool);
		String bubble = bubbleText(tool);
		// Only the bearing at the end of the bubble text is checked, because the distance depends
		// on the screen size.
		assertTrue(bubble, bubble.endsWith(", 90.0\u00b0"));	// the second point starts east of the first

		// [0],[1] hold the first point's x,y and [2],[3] the second's. The opening 90° bearing
		// shows both share a y, so moving the second to (at[0], at[3] - 200) puts it 200 px
		// straight above the first, which is a bearing of 0.0°.
		int[] at = centres(tool);	// drag the second point straight up: due north
		drag(tool, at[2], at[3], at[0], at[3] - 200);
		bubble = bubbleText(tool);
		assertTrue(bubble, bubble.endsWith(", 0.0\u00b0"));

		button.performClick();
		idle();
		// A null result means the second button click removed the tool from the map view tree.
		assertNull(find(map, DistanceBearingView.class, null));
	}

	// ---------------------------------------------------------------- help/about

	@Test
	public void helpAboutShowsTheVersion() throws Exception {
		// The About title must hold the package's versionName as "(v" + versionName + ")", read
		// from the package manager rather than written into the test.
		launch(null);
		shadowOf(_activity).clickMenuItem(HELP_ABOUT_ID);
		idle();
		Dialog about = ShadowDialog.getLatestDialog();
		String version = _app.getPackageManager().getPackageInfo(_app.getPackageName(), 0).versionName;
		assertTrue(about.isShowing());
		assertTrue(String.valueOf(shadowOf(about).getTitle()), String.valueOf(shadowOf(about).getTitle()).contains("(v" + version + ")"));
	}

	// ---------------------------------------------------------------- settings (beyond ViewJobsTest's units)

	@Test
	public void settingsRefreshBaseMapsVerifyTheRasterOneRestartTheMapAndDeleteAllMaps() throws Exception {
		MapStoreServer server = startStore();
		try {
			// A downloaded map entry named ridge gives the delete-all step at the end something to
			// remove.
			MapDb.getInstance().saveDownloadedMap("ridge", "ridge", 0, 0, false, "", 0);
			launch(null);
			shadowOf(_activity).clickMenuItem(OPTIONS_ID);
			idle();
			final Spinner bases = (Spinner) _activity.findViewById(R.id.mapbackground);
			// The last spinner entry triggers the refresh, so the raster entry only appears after
			// the store answers; waitFor polls for its label.
			bases.setSelection(bases.getCount() - 1);	// the last entry refreshes the list from the store
			idle();
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return position(bases, "Store Topo (Raster)") >= 0;
				}
			});
			bases.setSelection(position(bases, "Store Topo (Raster)"));
			idle();
			// Save first checks the raster source with the store; returning to navigator child 0
			// marks the end of that check and of the settings screen.
			_activity.findViewById(R.id.save).performClick();	// checks the raster source with the store first
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return _activity._trackNavigator.getDisplayedChild() == 0;
				}
			});
			TrackStorePreferences.getInstance().reload();
			assertEquals("store_topo_raster", TrackStorePreferences.getInstance().getBaseMapSourceKey());
			// The renderer must receive a tilejson URL on the local server's domain, over http
			// because startStore switched on plain-http URLs.
			assertEquals("http://" + server.getDomain() + "/files/tilejson/store_topo.json", sourceUrl(map(), "basemap_raster"));

			shadowOf(_activity).clickMenuItem(OPTIONS_ID);
			idle();
			// Opening and dismissing the NMEA dialog checks that the button is wired; only its
			// title is asserted.
			_activity.findViewById(R.id.nmea_instrument_settings).performClick();
			idle();
			assertEquals("NMEA Instruments Set Up", shadowOf(ShadowDialog.getLatestDialog()).getTitle());
			ShadowDialog.getLatestDialog().dismiss();
			// The cache deletion is cancelled with the negative button, so only the later
			// delete-all-maps confirmation removes ridge.
			_activity.findViewById(R.id.delete_all_background_maps).performClick();
			idle();
			assertEquals("Delete All Caches?", shadowOf(ShadowDialog.getLatestDialog()).getTitle());
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			idle();
			_activity.findViewById(R.id.delete_all_maps).performClick();
			idle();
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// Deletion completes outside the click, so the test polls MapDb until ridge no longer
			// exists.
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return !MapDb.getInstance().mapExists("ridge");
				}
			});
		} finally {
			server.stop();
		}
	}

	// ---------------------------------------------------------------- rules the GPS jobs rest on

	@Test
	public void gpsJobsAskForPermissionsFirstAndRunOnlyOnceGranted() {
		LocationManager lm = (LocationManager) _app.getSystemService(Context.LOCATION_SERVICE);
		// The GPS provider is on but no permission is granted, so the my-location click has to ask
		// first.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		launch(null);
		find(map(), ImageView.class, R.drawable.mylocation).performClick();
		idle();
		// The request is denied; the first permission asked must be fine location, and the
		// rationale dialog shows.
		assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, answer(false));
		assertEquals("Location Access is needed", shadowOf(ShadowDialog.getLatestDialog()).getTitle());
		// No marker group after the denial proves the location job did not start.
		assertEquals(0, myLocationGroup(map()));

		// auto follow on API 33+: notifications first, then location and wake lock, then it starts
		trackManagerBoundOnRequest();
		bar(R.id.autoFollowButton).performClick();
		idle();
		// The first request is for notifications; granting it alone must leave follow mode off
		// until location is also granted.
		assertEquals(Manifest.permission.POST_NOTIFICATIONS, answer(true));
		assertFalse(TrackManager.getFollowLocationOn());
		assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, answer(true));
		assertTrue(TrackManager.getFollowLocationOn());
	}

	@Test
	public void anExpiredMapOffersTheUpdateAndCancelGoesOnWithTheOldMap() {
		grantLocation();
		// The subscription started two days ago, which the app treats as an expired map; the other
		// arguments are passed unchanged to SubscrDb.
		SubscrDb.getInstance().addSubscriptionToDb("hunting_annual", System.currentTimeMillis() - 2 * 86400000L, 1, 3);
		launch(null);
		View myLocation = find(map(), ImageView.class, R.drawable.mylocation);
		myLocation.performClick();
		idle();
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Old / Expired Map", shadowOf(ask).getTitle());
		// The positive button opens the billing activity, and the fix below must not create a
		// marker group.
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();	// Update: the purchase
		idle();
		assertEquals(Dungeons.class.getName(), shadowOf(_activity).getNextStartedActivity().getComponent().getClassName());
		fix(46.0, 7.0, 0);
		assertEquals(0, myLocationGroup(map()));

		// The second click takes the Cancel path: a "Continue with Old Chart." notice follows, and
		// after it is dismissed a fix recentres the map.
		myLocation.performClick();
		idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();	// Cancel
		idle();
		AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Continue with Old Chart.", shadowOf(info).getTitle());
		info.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		fix(45.5, 6.5, 1);
		assertEquals(45.5, map()._mapView.getCenterCoordinate().getLatitude(), 1e-4);
	}

	/**
	 * Writes the rating preferences before launch so the rating prompt shows at start; acv holds
	 * the current versionCode.
	 */
	@Test
	public void decliningTheRatingHidesTheRateMeButtonAndThePromptStaysAway() throws Exception {
		int version = _app.getPackageManager().getPackageInfo(_app.getPackageName(), 0).versionCode;
		_app.getSharedPreferences(_app.getPackageName() + "_rate", Context.MODE_PRIVATE).edit()
			.putLong("fud", System.currentTimeMillis() - 2 * 86400000L).putInt("ucm", 30).putInt("sec", 5)
			.putInt("acv", version).commit();
		MapDb.getInstance().saveDownloadedMap("ridge", "ridge", 0, 0, false, "", 0);
		launch(null);
		Dialog prompt = ShadowDialog.getLatestDialog();
		// Declining the rating is what later hides the rate-me button.
		prompt.findViewById(R.id.appirater_cancel_button).performClick();
		idle();
		// Leaving the map for the route manager and coming back makes the map screen redraw its
		// buttons after the decline.
		bar(R.id.routeManagerButton).performClick();	// away from the map and Home again
		idle();
		shadowOf(_activity).clickMenuItem(9999);
		idle();
		assertEquals(View.GONE, find(map(), ImageView.class, R.drawable.rate_me_button).getVisibility());
		_controller.pause().resume();
		idle();
		// Passes when no new dialog appeared on resume, either because the latest is still the
		// declined prompt or because the latest is not showing.
		assertTrue(ShadowDialog.getLatestDialog() == prompt || !ShadowDialog.getLatestDialog().isShowing());
	}

	/** Answers the activity's pending permission request as the system does; returns the first permission asked. */
	private String answer(boolean granted) {
		// Reads Robolectric's record of the last requestPermissions call and answers every
		// permission in it the same way.
		ShadowActivity.PermissionsRequest req = shadowOf(_activity).getLastRequestedPermission();
		int[] results = new int[req.requestedPermissions.length];
		java.util.Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
		// Granting in the shadow application as well makes later checkSelfPermission calls agree
		// with the result that is delivered.
		if (granted)
			shadowOf(_app).grantPermissions(req.requestedPermissions);
		// Packs names and results under the extra keys the platform uses for a permission result,
		// so the activity receives them through its normal callback path.
		Intent data = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", req.requestedPermissions)
			.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
		try {
			// dispatchRequestPermissionsResult is not public, so it is reached by reflection; any
			// failure becomes an AssertionError and fails the test.
			java.lang.reflect.Method m = android.app.Activity.class.getDeclaredMethod("dispatchRequestPermissionsResult", int.class, Intent.class);
			m.setAccessible(true);
			m.invoke(_activity, req.requestCode, data);
		} catch (Exception ex) {
			throw new AssertionError(ex);
		}
		idle();
		// Returns only the first permission asked, which callers compare with the permission they
		// expect to be requested first.
		return req.requestedPermissions[0];
	}

	// ---------------------------------------------------------------- activation key

	@Test
	public void activationKeyFromSettingsIsRefusedByTheStoreAndNotStored() throws Exception {
		MapStoreServer server = startStore();
		try {
			launch(null);
			shadowOf(_activity).clickMenuItem(OPTIONS_ID);
			idle();
			// The register item is clicked once the options screen is open; the empty key is
			// refused locally with an "Empty key" dialog.
			shadowOf(_activity).clickMenuItem(REGISTER_ID);
			idle();
			enterKey("");
			assertEquals("Empty key", shadowOf(ShadowDialog.getLatestDialog()).getTitle());

			shadowOf(_activity).clickMenuItem(REGISTER_ID);
			idle();
			// A non-empty key goes to the local store, whose refusal arrives asynchronously as an
			// "Error" dialog.
			enterKey("HUNT-4410-KEY");
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return "Error".equals(shadowOf(ShadowDialog.getLatestDialog()).getTitle());
				}
			});
			String shown = allText(ShadowDialog.getLatestDialog().getWindow().getDecorView());
			assertTrue(shown, shown.contains("not valid"));
			Vector keys = MapDb.getInstance().getKeyList();
			// getKeyList may return null when no key was ever stored; either way the refused key
			// must be absent.
			assertTrue(keys == null || !keys.contains("HUNT-4410-KEY"));
		} finally {
			server.stop();
		}
	}

	// ---------------------------------------------------------------- purchase

	@Test
	public void purchaseOpensTheUnpaidBillingAndTheGpsGateStaysShut() throws Exception {
		MapStoreServer server = startStore();
		try {
			grantLocation();
			// A trial subscription that started a day ago keeps the app unpaid.
			SubscrDb.getInstance().addSubscriptionToDb("hunting_trial", System.currentTimeMillis() - 86400000L, 1, 0);
			launch(null);
			shadowOf(_activity).clickMenuItem(PURCHASE_CHARTS_ID);
			idle();
			Intent purchase = shadowOf(_activity).getNextStartedActivity();
			assertEquals(Dungeons.class.getName(), purchase.getComponent().getClassName());
			// The billing activity is built from the exact intent HelloActivity started, so the
			// extras it receives are the real ones.
			ActivityController<Dungeons> billing = Robolectric.buildActivity(Dungeons.class, purchase).setup();
			View screen = billing.get().getWindow().getDecorView();
			findText(screen, "Refresh").performClick();	// the catalog, from the store
			idle();
			final ListView items = (ListView) find(screen, ListView.class, null);
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					// The catalog loads from the store after Refresh; the test polls until its two
					// items are listed.
					return items.getAdapter().getCount() == 2;
				}
			});
			items.performItemClick(null, 0, 0);
			idle();
			assertEquals("Not purchased", shadowOf(ShadowDialog.getLatestDialog()).getTitle());
			// Billing is torn down before the map is checked again, so the steps below see
			// HelloActivity alone.
			billing.pause().stop().destroy();

			// still unpaid: the pro button offers the purchase again and My Location stays shut
			View pro = findText(map(), "Go Pro");
			assertEquals(View.VISIBLE, pro.getVisibility());
			find(map(), ImageView.class, R.drawable.mylocation).performClick();
			idle();
			Dialog gate = ShadowDialog.getLatestDialog();
			assertEquals("Lite version features disabled", shadowOf(gate).getTitle());
			fix(46.0, 7.0, 0);
			assertEquals(0, myLocationGroup(map()));
			// The subscription database itself must still report 2 for the hunt GPS feature after
			// the failed purchase.
			assertEquals(2, SubscrDb.getInstance().allowGpsFeatureHunt());
			((AlertDialog) gate).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			idle();
			// getNextStartedActivity removes the intent it returns, so each assertion checks a
			// separate start, first from the gate and then from Go Pro.
			assertEquals(Dungeons.class.getName(), shadowOf(_activity).getNextStartedActivity().getComponent().getClassName());
			pro.performClick();
			assertEquals(Dungeons.class.getName(), shadowOf(_activity).getNextStartedActivity().getComponent().getClassName());
		} finally {
			server.stop();
		}
	}

	// ---------------------------------------------------------------- rating prompt

	@Test
	public void ratingPromptAndRateMeButtonSendStatsAndTheGridRefreshesTheParams() throws Exception {
		MapStoreServer server = startStore();
		try {
			// used long enough: two days, many map views, three significant events, a map downloaded
			int version = _app.getPackageManager().getPackageInfo(_app.getPackageName(), 0).versionCode;
			_app.getSharedPreferences(_app.getPackageName() + "_rate", Context.MODE_PRIVATE).edit()
				.putLong("fud", System.currentTimeMillis() - 2 * 86400000L).putInt("ucm", 30).putInt("sec", 5)
				.putInt("acv", version).commit();
			MapDb.getInstance().saveDownloadedMap("ridge", "ridge", 0, 0, false, "", 0);
			launch(null);
			Dialog prompt = ShadowDialog.getLatestDialog();
			assertNotNull(prompt.findViewById(R.id.appirater_rate_later_button));
			assertTrue(prompt.isShowing());
			View rateMe = find(map(), ImageView.class, R.drawable.rate_me_button);
			assertEquals(View.VISIBLE, rateMe.getVisibility());
			// Rate-later sends usage stats; the test waits for the server to write events.log in
			// its data directory.
			prompt.findViewById(R.id.appirater_rate_later_button).performClick();
			final File events = new File(server_dataDir, "events.log");
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return events.isFile();
				}
			});

			// opening the download grid refreshes the rating texts from the store
			find(map(), ImageView.class, R.drawable.download_arrow).performClick();
			final File params = new File(TrackStorePreferences.getInstance().getRatingParamsDbFileUrl());
			waitFor(new Callable<Boolean>() {
				public Boolean call() throws Exception {
					return params.isFile() && new String(Files.readAllBytes(params.toPath())).contains("Do you like the maps?");
				}
			});
			// The rate-me dialog has to show the text that was just fetched, which proves the
			// refresh reached the dialog.
			rateMe.performClick();
			idle();
			String shown = allText(ShadowDialog.getLatestDialog().getWindow().getDecorView());
			assertTrue(shown, shown.contains("Do you like the maps?"));
		} finally {
			server.stop();
		}
	}

	// ---------------------------------------------------------------- expiry notifications

	@Test
	public void expiryAlarmIsSetAtStartAndItsNotificationReopensTheMapWithTheUpgradeDialog() {
		SubscrDb.getInstance().addSubscriptionToDb("hunting_trial", System.currentTimeMillis() - 86400000L, 1, 0);
		launch(null);
		AlarmManager am = (AlarmManager) _app.getSystemService(Context.ALARM_SERVICE);
		// Launching with a trial subscription must schedule an alarm; its saved intent is
		// broadcast directly instead of waiting for the alarm time.
		assertNotNull(shadowOf(am).peekNextScheduledAlarm());
		Intent alarm = shadowOf(shadowOf(am).peekNextScheduledAlarm().operation).getSavedIntent();
		_app.sendBroadcast(alarm);
		idle();
		NotificationManager nm = (NotificationManager) _app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Exactly one notification must follow, and its content intent is used as the launch
		// intent below.
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();

		// The first activity is paused and stopped before launch(tap) replaces _controller and
		// _activity with one started from the notification.
		_controller.pause().stop();
		launch(tap);
		Dialog upgrade = ShadowDialog.getLatestDialog();
		assertTrue(upgrade.isShowing());
		assertTrue(String.valueOf(shadowOf(upgrade).getTitle()), String.valueOf(shadowOf(upgrade).getTitle()).startsWith("Upgrade to"));
		((AlertDialog) upgrade).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Dungeons.class.getName(), shadowOf(_activity).getNextStartedActivity().getComponent().getClassName());
	}

	// ------------------------------------------------------------------------------------------

	private File server_dataDir;
	/**
	 * Set by trackManagerBoundOnRequest and read by stopServices; null when a test binds no
	 * service.
	 */
	private TrackManager _trackManager;

	/**
	 * Writes the sample store data into a fresh temporary directory, starts the server on it and
	 * points RestUrls and the http setting at it, all before launch so the app's first requests
	 * reach it.
	 */
	private MapStoreServer startStore() throws Exception {
		server_dataDir = Files.createTempDirectory("mapstore").toFile();
		MapStoreSampleData.write(server_dataDir);
		MapStoreServer server = new MapStoreServer(server_dataDir, 0);
		server.start();
		RestUrls.getInstance().setBaseDomain(server.getDomain());
		TrackStorePreferences.getInstance().setUseHttpUrls(true);
		return server;
	}

	/**
	 * With no intent the package's launcher intent is used. setup() takes the activity through
	 * create, start and resume, and the fields are replaced so every later helper sees this
	 * activity.
	 */
	private void launch(Intent intent) {
		if (intent == null)
			intent = _app.getPackageManager().getLaunchIntentForPackage(_app.getPackageName());
		_controller = Robolectric.buildActivity(HelloActivity.class, intent).setup();
		_activity = _controller.get();
		idle();
	}

	/**
	 * Read on each call rather than cached, because a second launch replaces the activity and its
	 * map.
	 */
	private MapViewLayout map() {
		return _activity._trackNavigator.getContainerMapView();
	}

	/**
	 * Action-bar buttons live in the bar's custom view, not in the activity's content view.
	 */
	private View bar(int id) {
		return _activity.getSupportActionBar().getCustomView().findViewById(id);
	}

	private String barText(int id) {
		// Idles first so a text change posted by the preceding click has been applied.
		idle();
		return ((TextView) bar(id)).getText().toString();
	}

	/**
	 * Grants location, wake-lock and notification permissions up front and enables the GPS
	 * provider, so GPS jobs start without any permission dialog.
	 */
	private void grantLocation() {
		shadowOf(_app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WAKE_LOCK,
			Manifest.permission.POST_NOTIFICATIONS);
		LocationManager lm = (LocationManager) _app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}

	/** The OS side of bindService: TrackingController's bind reaches this TrackManager. */
	private TrackManager trackManagerBoundOnRequest() {
		// Creates the service, then tells the shadow application to hand its binder to any
		// bindService call for the TrackManager component. It must run before the activity binds.
		TrackManager tm = Robolectric.buildService(TrackManager.class).create().get();
		shadowOf(_app).setComponentNameAndServiceForBindService(new ComponentName(_app, TrackManager.class),
			tm.onBind(new Intent(_app, TrackManager.class)));
		_trackManager = tm;
		return tm;
	}

	/**
	 * Fix time is a fixed base plus i seconds, so i orders the fixes and sets their spacing; the
	 * recording test passes i * 60 for fixes a minute apart.
	 */
	private void fix(double lat, double lon, int i) {
		LocationManager lm = (LocationManager) _app.getSystemService(Context.LOCATION_SERVICE);
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(lat);
		loc.setLongitude(lon);
		loc.setTime(1700000000000L + i * 1000L);
		loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		// simulateLocation delivers the fix to registered listeners, then one second of looper
		// time runs the work they post.
		shadowOf(lm).simulateLocation(loc);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/**
	 * Reads the private _mylocManager by reflection and returns 0 when it is null; a missing field
	 * becomes an AssertionError.
	 */
	private static long myLocationGroup(MapViewLayout map) {
		try {
			java.lang.reflect.Field f = MapViewLayout.class.getDeclaredField("_mylocManager");
			f.setAccessible(true);
			MyLocationOverlayManager m = (MyLocationOverlayManager) f.get(map);
			return m == null ? 0 : m._markerGroup;
		} catch (Exception ex) {
			throw new AssertionError(ex);
		}
	}

	/**
	 * The ZoomControls buttons carry framework ids, so they are looked up in the "android" package
	 * by name.
	 */
	private static void clickZoom(ZoomControls zoom, String idName) {
		int id = RuntimeEnvironment.getApplication().getResources().getIdentifier(idName, "id", "android");
		zoom.findViewById(id).performClick();
		idle();
	}

	/**
	 * Sums the track entries of every day entry under "dummy_map_key". A null day list or any
	 * exception counts as 0.
	 */
	private int trackCount() {
		try {
			int n = 0;
			Vector days = TrackStore.getInstance().getDayEntries("dummy_map_key");
			for (int i = 0; days != null && i < days.size(); i++)
				n += ((TrackStore.DayEntry) days.elementAt(i)).getTrackEntries().size();
			return n;
		} catch (Exception ex) {
			return 0;
		}
	}

	/**
	 * Matches by substring on each item's string form and returns the first match; -1 when none
	 * matches, which the settings test's wait relies on.
	 */
	private static int position(Spinner spinner, String label) {
		for (int i = 0; i < spinner.getCount(); i++)
			if (String.valueOf(spinner.getItemAtPosition(i)).contains(label))
				return i;
		return -1;
	}

	/** The URL the map renderer stand-in was given for a source. */
	private static String sourceUrl(MapViewLayout map, String sourceId) throws Exception {
		// Reads the map view's _parsedSources list by reflection and returns the url of the first
		// entry whose sourceId matches, or null when none does.
		java.lang.reflect.Field f = com.mapbox.mapboxsdk.maps.MapView.class.getDeclaredField("_parsedSources");
		f.setAccessible(true);
		for (Object o : (Vector) f.get(map._mapView)) {
			java.lang.reflect.Field id = o.getClass().getDeclaredField("sourceId");
			java.lang.reflect.Field url = o.getClass().getDeclaredField("url");
			id.setAccessible(true);
			url.setAccessible(true);
			if (sourceId.equals(id.get(o)))
				return (String) url.get(o);
		}
		return null;
	}

	private void enterKey(String key) {
		// Expects the key-entry dialog to be the latest dialog; its inputKey field is filled and
		// its button1 pressed.
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.inputKey)).setText(key);
		d.findViewById(R.id.button1).performClick();
		idle();
	}

	/** The bubble's text, as the tool draws it. */
	private static String bubbleText(View tool) {
		// Draws the tool onto a Canvas subclass that only collects drawText strings, so the result
		// is every text the tool draws, joined in drawing order.
		final StringBuilder sb = new StringBuilder();
		tool.draw(new Canvas() {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				sb.append(text);
			}
		});
		return sb.toString();
	}

	private static int[] centres(DistanceBearingView tool) {
		// Returns the tool's own array, not a copy, so the indices follow the tool's layout of
		// point coordinates.
		return tool._circlecenters;
	}

	private static void drag(View v, int x0, int y0, int x1, int y1) {
		// All four events share down time t and are 10 ms apart; the middle move gives the view an
		// intermediate point before the end point and the up event.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x1, y1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x1, y1, 0));
		idle();
	}

	/** The first view of the class; with a resource id, the one showing that drawable or string. */
	private static View find(View v, Class<?> type, Integer res) {
		// Depth-first, parent before children; the first view of the type that also shows res is
		// returned, and a null res matches any view of the type.
		if (type.isInstance(v) && (res == null || shows(v, res)))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), type, res);
				if (f != null)
					return f;
			}
		return null;
	}

	private static View findText(View v, String text) {
		// Only exact text equality counts, unlike position's substring match.
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText()))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = findText(((ViewGroup) v).getChildAt(i), text);
				if (f != null)
					return f;
			}
		return null;
	}

	/**
	 * An ImageView matches when its drawable was created from res, a TextView when its text equals
	 * the string resource res; any other view never matches.
	 */
	private static boolean shows(View v, int res) {
		if (v instanceof ImageView) {
			Drawable d = ((ImageView) v).getDrawable();
			return d != null && shadowOf(d).getCreatedFromResId() == res;
		}
		if (v instanceof TextView)
			return v.getResources().getString(res).contentEquals(((TextView) v).getText());
		return false;
	}



}
