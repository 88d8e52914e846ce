/*
 * Drives the AIS, instrument and GPS-over-NMEA jobs through HelloActivity's menu, Settings and
 * dialogs, with a daemon thread on a loopback ServerSocket playing the NMEA feed. @Before grants
 * permissions and maps NmeaInstrumentsService's binder in the shadow application so bindService
 * reaches an existing service. @After stops AIS and recording through the same UI and resets the
 * geolocator type, because preferences persist. Results are read from what the screen shows: map
 * markers counted through markerAtIndex, panel text, dialogs and the track segment in progress. A
 * test sets _feedGapMs and _feedRepeats before startFeed to pace the feed.
 */
package milator.mbglintf;

import static milator.JobTestSupport.*;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mapbox.mapboxsdk.maps.MapView;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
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
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import milator.aissupport.NmeaInstrumentsService;
import milator.map.CanvasPoint;
import milator.marineweather.FavoriteStationCollection;
import milator.marineweather.StationEntry;
import milator.marineweather.WeatherDb;
import milator.routeassist.TestRouteAssistance;
import milator.storage.TrackStore;
import milator.storage.TrackStorePreferences;
import milator.tracker.Track;
import milator.tracker.TrackManager;
import milator.util.Dbg;
import milator.util.Pair;
import milator.util.ProjectionUtil;
import milator.view.R;
import milator.view.WeatherCountryListActivity;

/**
 * AIS, the instrument panel and GPS over NMEA, started from the map screen's menu and
 * Settings as a user does, with a local TCP server on 127.0.0.1 as the NMEA feed (pointed at in the
 * app's own NMEA set up dialog); favourite tide stations shown on the map; the route
 * assistance self-check. Then the branches these jobs rest on: a failed link, pause and resume, one
 * link shared by AIS and GPS over NMEA.
 */
@RunWith(RobolectricTestRunner.class)
public class InstrumentsJobsTest {
	private static final int OPTIONS_ID = 11;	// HelloActivity's menu ids
	private static final int AIS_ID = 46;
	private static final int TIDES_ID = 18;

	private static final String VESSEL_1 = "!AIVDM,1,1,,B,177KQJ5000G?tO`K>RA1wUbN0TKH,0*5C";	// MMSI 477553000
	private static final String VESSEL_2 = "!AIVDM,1,1,,A,13u?etPv2;0n:dDPwUM1U1Cb069D,0*24";	// MMSI 265547250

	private Application _app;
	private ActivityController<HelloActivity> _controller;
	private HelloActivity _activity;
	private ServerSocket _feed;
	/**
	 * Pause after each line, in ms; the feed thread reads it for every line.
	 */
	private long _feedGapMs = 100;
	private boolean _feedRepeats = true;	// as a live feed does; the service drops what comes before it listens

	@Before
	public void startApp() {
		_app = RuntimeEnvironment.getApplication();
		// install grants the normal permissions; the user allows notifications and location
		shadowOf(_app).grantPermissions(Manifest.permission.WAKE_LOCK, Manifest.permission.POST_NOTIFICATIONS,
			Manifest.permission.ACCESS_FINE_LOCATION);
		// the OS creates the bound services
		NmeaInstrumentsService svc = Robolectric.setupService(NmeaInstrumentsService.class);
		// Without this mapping bindService would have nothing to connect to; svc.onBind(null)
		// supplies the binder the activity receives.
		shadowOf(_app).setComponentNameAndServiceForBindServiceForIntent(new Intent(_app, NmeaInstrumentsService.class),
			new ComponentName(_app, NmeaInstrumentsService.class), svc.onBind(null));
		Intent launcher = _app.getPackageManager().getLaunchIntentForPackage(_app.getPackageName());
		// setup runs create, start and resume, so the map screen is live before any test.
		_controller = Robolectric.buildActivity(HelloActivity.class, launcher).setup();
		_activity = _controller.get();
		idle();
	}

	@After
	public void stop() throws Exception {
		// When AIS is on, clicking its menu item stops it.
		if (NmeaInstrumentsService.getNmeaInstrumentsOn())
			shadowOf(_activity).clickMenuItem(AIS_ID);
		if (TrackManager.getRecordingOn())
			_activity.getSupportActionBar().getCustomView().findViewById(R.id.recordButton).performClick();
		idle();
		// Reset because a test may have saved 1 (GPS over NMEA).
		TrackStorePreferences.getInstance().setGeolocatorType(0);	// the settings live on between tests
		if (_feed != null)
			_feed.close();
	}

	@Test
	public void startAisShowsTwoVesselsAndStopAisRemovesThem() throws Exception {
		startFeed(VESSEL_1, VESSEL_2);
		final MapView map = _activity._trackNavigator.getContainerMapView()._mapView;
		// Counts markers already on the map first, so the checks only look at the change.
		final int before = countMarkers(map);

		startAisFromTheMenu();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return countMarkers(map) == before + 2;
			}
		});
		assertTrue(NmeaInstrumentsService.getNmeaInstrumentsOn());

		// The same menu item now stops AIS; the markers are gone at once, with no wait.
		shadowOf(_activity).clickMenuItem(AIS_ID);
		idle();
		assertFalse(NmeaInstrumentsService.getNmeaInstrumentsOn());
		assertEquals(before, countMarkers(map));
	}

	@Test
	public void instrumentLinesShowWindDepthAndTemperatureInThePanel() throws Exception {
		startFeed("$WIMWV,045.0,T,12.0,N,A*17", "$SDDPT,12.3,0.5,100*7F", "$YCMTW,17.5,C*0A");
		// false keeps the built-in GPS as the location source; only the NMEA host and port are
		// saved.
		saveNmeaSettingsInSettings(false);

		shadowOf(_activity).clickMenuItem(AIS_ID);
		idle();
		ShadowDialog.getLatestDialog().findViewById(R.id.start_ais).performClick();	// saved settings shown
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return panelText().contains("TEMP:");
			}
		});
		// 12.0 kn × 1.15078 = 13.8 mph; 12.3 m × 3.28084 = 40.35 ft, so DPT's 0.5 offset is not
		// added to the shown depth. The temperature is shown in °C as received.
		assertEquals("WIND:13.8 mph, 45.0\u00b0|DEP:40.35 ft|TEMP:17.5 \u00b0C|", panelText());

		// the wind arrow is drawn at the own position: My Location with a fix from the built-in GPS
		MapViewLayout mapLayout = _activity._trackNavigator.getContainerMapView();
		final MapView map = mapLayout._mapView;
		int before = countMarkers(map);
		LocationManager lm = (LocationManager) _app.getSystemService(Context.LOCATION_SERVICE);
		// The provider is enabled so the my-location action can listen to the built-in GPS.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		mapLayout.mylocationAction();	// the my-location button's action
		idle();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(47.6);
		fix.setLongitude(-122.4);
		fix.setTime(System.currentTimeMillis());
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(lm).simulateLocation(fix);
		// idleFor advances the looper clock by a second, so delayed map updates run as well as
		// those already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(before + 2, countMarkers(map));	// own position and the wind arrow
	}

	@Test
	public void gpsOverNmeaFeedsARecordedTrack() throws Exception {
		List<String> fixes = new ArrayList<String>();
		// i = 0 to 5 gives six fixes, one second apart and 0.0003° apart.
		for (int i = 0; i < 6; i++)
			fixes.add(rmc(i));
		_feedRepeats = false;	// each fix once
		startFeed(fixes.toArray(new String[0]));
		saveNmeaSettingsInSettings(true);
		// 1 is what the dialog stores when GPS over NMEA is checked.
		assertEquals(1, TrackStorePreferences.getInstance().getGeolocatorType());

		View record = recordButton();
		record.performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Six positions means every fix sent became a track point; since the feed does not
				// repeat, no more will arrive.
				return TrackManager.getRecordingOn() && TrackManager.getTrackSegmentInProgress().getPositionCount() == 6;
			}
		});
		// Read while recording is still on, before the second click stops it.
		TrackStore.TrackEntry te = TrackManager.getTrackEntryInProgress();
		record.performClick();
		idle();
		assertFalse(TrackManager.getRecordingOn());

		Vector segments = te.getTrackSegmentEntries();
		assertEquals(1, segments.size());
		Track saved = ((TrackStore.TrackStoreEntry) segments.elementAt(0)).loadTrack();
		assertEquals(6, saved.getPositionCount());
		// rmc(0) has latitude 4807.0000, which is 48 + 7/60 = 48.11667, and longitude 01131.000,
		// which is 11.51667.
		assertEquals(48.11667, saved.getStartPosition().latitude, 1e-4);
		assertEquals(11.51667, saved.getStartPosition().longitude, 1e-4);
		// rmc(5) is 5 × 0.018' = 0.09' further north, which is 0.0015°.
		assertEquals(48.11667 + 5 * 0.0003, saved.getEndPosition().latitude, 1e-4);
	}

	@Test
	public void favoriteStationsListedInTidesAreShownOnTheMap() throws Exception {
		FavoriteStationCollection favorites = new FavoriteStationCollection();
		favorites.addStation(new StationEntry("9447130", "Seattle", 0, 47.6026f, -122.3393f));
		favorites.addStation(new StationEntry("9446484", "Tacoma", 0, 47.2700f, -122.4133f));
		// Stored before the map screen that later draws them is created.
		WeatherDb.getInstance().saveFavoriteStations(favorites);

		// Tides/Currents (its menu item is not offered; the handler is the app's own)
		shadowOf(_activity).clickMenuItem(TIDES_ID);
		Intent tides = shadowOf(_activity).getNextStartedActivity();
		assertEquals(WeatherCountryListActivity.class.getName(), tides.getComponent().getClassName());
		// Paused as the OS does when another activity comes to the front, before the list activity
		// is built from the intent.
		_controller.pause();
		WeatherCountryListActivity list = Robolectric.buildActivity(WeatherCountryListActivity.class, tides).setup().get();
		// The country list is the first child of the content frame, and its first entry is the
		// favourites group.
		ListView countries = (ListView) ((ViewGroup) list.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("Favorite Stations", countries.getAdapter().getItem(0));
		countries.performItemClick(null, 0, 0);
		final ListView stations = (ListView) list.findViewById(R.id.list);
		// The station list fills asynchronously, so it is polled until both favourites are in it.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return stations.getAdapter().getCount() == 2;
			}
		});

		list.findViewById(R.id.refresh).performClick();	// "View On Map"
		Intent back = shadowOf(list).getNextStartedActivity();
		assertEquals(HelloActivity.class.getName(), back.getComponent().getClassName());
		// A fresh map screen built from the returned intent. Its count below is absolute, not
		// relative: the two favourite stations are the only markers expected.
		HelloActivity mapScreen = Robolectric.buildActivity(HelloActivity.class, back).setup().get();
		idle();
		MapView map = mapScreen._trackNavigator.getContainerMapView()._mapView;
		assertEquals(2, countMarkers(map));
	}

	/** Collects what the self-checks report through Dbg.println (a no-op in the app). */
	@Implements(Dbg.class)
	public static class ShadowDbg {
		/**
		 * Static and shared by every test that uses the shadow, so it is cleared right before the
		 * run.
		 */
		static final List<String> LINES = new ArrayList<String>();

		@Implementation
		public static void println(String s) {
			LINES.add(s);
		}
	}

	/**
	 * The shadow replaces Dbg.println, and instrumentedPackages makes Robolectric instrument
	 * milator.util so the shadow applies to the app's class.
	 */
	@Test
	@Config(shadows = ShadowDbg.class, instrumentedPackages = "milator.util")
	public void testRouteAssistanceReplaysARecordedTrackBothWays() throws Exception {
		Track track = new Track();
		for (int i = 0; i <= 10; i++) {
			Location loc = new Location("gps");
			// 100 m north per step: one degree of latitude is about 111195 m on a 6371 km sphere,
			// so the 10 steps span a kilometre.
			loc.setLatitude(47.0 + i * 100.0 / 111195.0);
			loc.setLongitude(-122.0);
			loc.setSpeed(1.5f);
			// Fixes are 60 s apart at 1.5 m/s.
			loc.setTime(1700000000000L + i * 60000L);
			track.addCurrentPosition(loc);
		}
		TrackStore.TrackEntry te = TrackStore.getInstance().startTrack("ramap", "RA Map");
		TrackStore.getInstance().saveTrackNew(track, "ramap", te, true, 17);
		ShadowDbg.LINES.clear();
		new TestRouteAssistance(te).execute();
		List<String> updates = new ArrayList<String>();
		for (String l : ShadowDbg.LINES)
			if (l.contains("START:") || l.startsWith("END:") || l.startsWith("GOING_"))
				updates.add(l.replaceAll(":[0-9]{6,}", ":t"));
		// a kilometre north, assist points half way (Marker:0) and at the end; 11 fixes forward, 10
		// updates back (the first reversed fix is where the forward run ended)
		assertEquals(25, updates.size());
		assertEquals(" REGULAR START:t", updates.get(0));
		// 500 matches five 100 m steps to the half-way point.
		assertTrue(updates.get(1), updates.get(1).startsWith("GOING_FORWARD:0 : 5 : 500.") && updates.get(1).endsWith("m Marker:0"));
		// The last forward update shows a distance starting with "0." against the End point.
		assertTrue(updates.get(11), updates.get(11).startsWith("GOING_FORWARD:9 : 10 : 0.") && updates.get(11).endsWith("m End"));
		assertEquals("END:t", updates.get(12));
		assertEquals(" REVERSE START:t", updates.get(13));
		assertTrue(updates.get(23), updates.get(23).startsWith("GOING_BACKWARDS:0 : 5 : 500.") && updates.get(23).endsWith("m Marker:0"));
		assertEquals("END:t", updates.get(24));
	}

	// ---------------------------------------------------- rules and branches these jobs rest on

	@Test
	public void aFailedConnectionEndsAisWithAnErrorAndAisStartsAgain() throws Exception {
		shadowOf(_activity).clickMenuItem(AIS_ID);
		idle();
		Dialog setup = ShadowDialog.getLatestDialog();
		((EditText) setup.findViewById(R.id.hostfield)).setText("no-such-host.invalid");
		((EditText) setup.findViewById(R.id.portfield)).setText("10110");
		setup.findViewById(R.id.start_ais).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Dialog d = ShadowDialog.getLatestDialog();
				// Polled because the failure is reported asynchronously; the test waits for the
				// Error dialog rather than a fixed time.
				return d != null && d.isShowing() && "Error".equals(shadowOf(d).getTitle());
			}
		});
		// The failure leaves AIS off, so the next click on the menu item starts it again.
		assertFalse(NmeaInstrumentsService.getNmeaInstrumentsOn());

		// the menu offers Start AIS again, and it connects
		startFeed(VESSEL_1);
		final MapView map = _activity._trackNavigator.getContainerMapView()._mapView;
		final int before = countMarkers(map);
		startAisFromTheMenu();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return countMarkers(map) == before + 1;
			}
		});
	}

	@Test
	public void vesselsComeBackAfterThePauseAndATapShowsTheirDetails() throws Exception {
		startFeed(VESSEL_1, VESSEL_2);
		final MapView map = _activity._trackNavigator.getContainerMapView()._mapView;
		final int before = countMarkers(map);
		startAisFromTheMenu();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return countMarkers(map) == before + 2;
			}
		});

		_controller.pause();	// the user switches apps and comes back
		// The markers are gone as soon as pause returns.
		assertEquals(before, countMarkers(map));
		_controller.resume();
		// Resuming brings both vessels back; polled rather than checked at once.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return countMarkers(map) == before + 2;
			}
		});

		// a tap on the first vessel (the map is centred on it) shows its details
		CanvasPoint cp = ProjectionUtil.toCanvasPoint(47.5828, -122.3458, 20);
		int[] screen = new int[2];
		map.getScreenCoordinates(cp.X, cp.Y, 20, screen);
		long t = SystemClock.uptimeMillis();
		// DOWN and UP at the same point, 50 ms apart, form a tap.
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, screen[0], screen[1] - 5, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, screen[0], screen[1] - 5, 0));
		idle();
		Dialog details = ShadowDialog.getLatestDialog();
		assertEquals("AIS Target Details", shadowOf(details).getTitle());
		// The first row of the details list is a Pair of label MMSI and the vessel's number.
		Pair first = (Pair) ((ListView) details.findViewById(R.id.list)).getAdapter().getItem(0);
		assertEquals("MMSI", first.first);
		assertEquals("477553000", first.second);
	}

	@Test
	public void aisAndGpsOverNmeaShareOneLinkAndStopAisKeepsTheTrackFed() throws Exception {
		List<String> lines = new ArrayList<String>();
		for (int i = 0; i < 40; i++)
			lines.add(i % 8 == 7 ? VESSEL_1 : rmc(i));
		// 250 ms per line spreads the 40 lines over about 10 s, leaving time to start and stop AIS
		// mid-stream.
		_feedGapMs = 250;
		_feedRepeats = false;
		startFeed(lines.toArray(new String[0]));	// one client only
		saveNmeaSettingsInSettings(true);
		View record = recordButton();
		record.performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return TrackManager.getRecordingOn() && TrackManager.getTrackSegmentInProgress().getPositionCount() >= 2;
			}
		});

		final MapView map = _activity._trackNavigator.getContainerMapView()._mapView;
		final int before = countMarkers(map);
		// The feed accepts a single client, which GPS over NMEA already holds, so AIS can only get
		// the vessel line over that same link.
		shadowOf(_activity).clickMenuItem(AIS_ID);
		idle();
		ShadowDialog.getLatestDialog().findViewById(R.id.start_ais).performClick();	// the saved settings
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return countMarkers(map) == before + 1;
			}
		});
		shadowOf(_activity).clickMenuItem(AIS_ID);	// Stop AIS
		idle();
		assertEquals(before, countMarkers(map));
		final int fixes = TrackManager.getTrackSegmentInProgress().getPositionCount();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Three or more new fixes after Stop AIS show that the shared link stayed open for
				// GPS.
				return TrackManager.getTrackSegmentInProgress().getPositionCount() >= fixes + 3;
			}
		});
		record.performClick();
		idle();
	}

	// ------------------------------------------------------------------------------------------

	/** Menu Start AIS; the set up dialog is pointed at the feed and its Start pressed. */
	private void startAisFromTheMenu() {
		shadowOf(_activity).clickMenuItem(AIS_ID);
		idle();
		// pointAtTheFeed reads _feed's port, so startFeed must have run first.
		pointAtTheFeed(ShadowDialog.getLatestDialog()).findViewById(R.id.start_ais).performClick();
	}

	/** Settings, NMEA settings: the dialog pointed at the feed and saved, optionally as the GPS; back to the map. */
	private void saveNmeaSettingsInSettings(boolean gpsOverNmea) {
		shadowOf(_activity).clickMenuItem(OPTIONS_ID);
		idle();
		// The settings screen opened by the Options item holds the NMEA settings entry.
		_activity.findViewById(R.id.nmea_instrument_settings).performClick();
		idle();
		Dialog setup = pointAtTheFeed(ShadowDialog.getLatestDialog());
		((CheckBox) setup.findViewById(R.id.usenmeagps)).setChecked(gpsOverNmea);
		setup.findViewById(R.id.start_ais).performClick();	// "Save"
		idle();
		if (gpsOverNmea) {
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();	// "Yes"
			idle();
		}
		// Back closes the settings screen so later menu clicks reach the map.
		_activity.onBackPressed();
		idle();
	}

	private Dialog pointAtTheFeed(Dialog setup) {
		((EditText) setup.findViewById(R.id.hostfield)).setText("127.0.0.1");
		((EditText) setup.findViewById(R.id.portfield)).setText("" + _feed.getLocalPort());
		return setup;
	}

	private View recordButton() {
		// Created and mapped to its binder the same way as the NMEA service in startApp, so the
		// record button's bind reaches it.
		TrackManager tm = Robolectric.setupService(TrackManager.class);
		shadowOf(_app).setComponentNameAndServiceForBindServiceForIntent(new Intent(_app, TrackManager.class),
			new ComponentName(_app, TrackManager.class), tm.onBind(null));
		return _activity.getSupportActionBar().getCustomView().findViewById(R.id.recordButton);
	}

	private String panelText() {
		StringBuilder sb = new StringBuilder();
		for (int id : new int[] { R.id.row0col0, R.id.row0col1, R.id.row1col0, R.id.row1col1 }) {
			TextView v = (TextView) _activity.findViewById(id);
			// Hidden cells are skipped, so only values that have arrived appear, each followed by
			// '|'.
			if (v != null && v.getVisibility() == View.VISIBLE)
				sb.append(v.getText()).append('|');
		}
		return sb.toString();
	}

	/** An RMC fix i seconds after 12:00:00 UTC, 0.0003 deg (about 33 m) further north each time. */
	private static String rmc(int i) {
		// Latitude in minutes is 4807.0 + 0.018 × i, and 0.018' = 0.0003°. %09.4f zero-pads to 9
		// characters in ddmm.mmmm form; for example, i = 1 gives 4807.0180.
		String lat = String.format(java.util.Locale.US, "%09.4f", 4807.0 + i * 0.018);
		// The time field is 1200ss with ss = i, followed by speed 3.5 kn, course 0 and empty
		// variation fields. The body is everything that goes between $ and *.
		String body = String.format(java.util.Locale.US, "GPRMC,1200%02d,A,%s,N,01131.000,E,003.5,000.0,171226,,", i, lat);
		int cs = 0;
		// NMEA checksum: the XOR of every body character, written below as two uppercase hex
		// digits.
		for (char c : body.toCharArray())
			cs ^= c;
		return "$" + body + String.format("*%02X", cs);
	}

	/** Feed server: accepts one client, sends the lines _feedGapMs apart (again and again if _feedRepeats) and holds the link until closed (30 s at most). */
	private void startFeed(final String... lines) throws Exception {
		// A backlog of 5 lets extra clients queue, but the thread accepts only one, so a second
		// connection never gets data.
		final ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		// accept gives up after 30 s, which ends the thread if nothing connects.
		server.setSoTimeout(30000);
		_feed = server;
		Thread t = new Thread(new Runnable() {
			public void run() {
				long end = System.currentTimeMillis() + 30000;
				try (ServerSocket s = server; Socket client = s.accept()) {
					OutputStream out = client.getOutputStream();
					// The do-while sends the list at least once; with _feedRepeats set it loops
					// until the socket closes or 30 s pass.
					do {
						for (String line : lines) {
							out.write((line + "\r\n").getBytes("US-ASCII"));
							out.flush();
							Thread.sleep(_feedGapMs);
						}
					} while (_feedRepeats && !s.isClosed() && System.currentTimeMillis() < end);
					// Keeps the connection open after a single pass, so the reader sees no end of
					// stream until the test closes the server.
					while (!s.isClosed() && System.currentTimeMillis() < end)
						Thread.sleep(50);
				} catch (Exception e) {
				}
			}
		});
		t.setDaemon(true);
		t.start();
	}

	private static int countMarkers(MapView map) {
		int n = 0;
		// Sums markerAtIndex results over first arguments 1 to 99; each inner walk starts at index
		// 0 and stops at the first 0 result.
		for (long g = 1; g < 100; g++)
			for (int i = 0; map.markerAtIndex(g, i) != 0; i++)
				n++;
		return n;
	}


}
