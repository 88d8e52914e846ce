/*
 * Drives the launcher's map jobs end to end under Robolectric. Each test starts a local map store
 * server over freshly written sample data, points the app's REST settings and saved camera at it,
 * and launches the activity; it then clicks through dialogs, menus and map taps. Map content that
 * the renderer would normally load is injected by the helpers as GeoJSON sources and layers, so
 * taps and centre queries land on known features. Order matters in setup: the server and
 * preferences come before the launch, and the download service binding is registered after it. App
 * state that the screens do not show is read through fields by reflection.
 */
package milator.mbglintf;

import static milator.JobTestSupport.*;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.style.layers.FillLayer;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.services.commons.geojson.FeatureCollection;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import com.example.dungeons.Dungeons;

import mapstore.MapStoreSampleData;
import mapstore.MapStoreServer;
import milator.network.MapDownloadService;
import milator.network.MapStoreJobsTest;
import milator.storage.DeviceContext;
import milator.storage.MapDb;
import milator.storage.PersistentMapState;
import milator.storage.RestUrls;
import milator.storage.TrackStorePreferences;
import milator.subscriptions.SubscrDb;
import milator.util.FileUtil;
import milator.view.R;

/**
 * The map jobs from the launcher: chart downloads through the download grid, chart and place search,
 * hunt layers, object queries and background maps, against the map store stand-in started here
 * (mapstore.MapStoreServer on 127.0.0.1) and reached through the app's own settings.
 */
@RunWith(RobolectricTestRunner.class)
public class MapsJobsTest {
	private static final String PAID = "milator.storage.GetOrdersString";

	private MapStoreServer _server;
	private HelloActivity _activity;
	/**
	 * The map layout that the navigator holds; the taps, centre moves and injected sources all go
	 * to its _mapView.
	 */
	private MapViewLayout _map;

	@Before
	public void startStoreAndApp() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Each test writes the sample data into its own temporary directory, so one run's store
		// files are never seen by the next.
		File data = Files.createTempDirectory("mapstore").toFile();
		MapStoreSampleData.write(data);
		// The tests never assume an address and read it back through getDomain and getPort.
		_server = new MapStoreServer(data, 0);
		_server.start();
		DeviceContext.prepareDeviceContextNoUI(app);
		RestUrls.getInstance().setBaseDomain(_server.getDomain());
		TrackStorePreferences prefs = TrackStorePreferences.getInstance();
		prefs.setUseHttpUrls(true);
		// The saved camera (46.5, -110.2, zoom 10) is saved before launch so the map opens there;
		// selectQuads draws its grid cells around this same point.
		PersistentMapState camera = prefs.getPersistentMapState();
		camera.setLatitude(46.5);
		camera.setLongitude(-110.2);
		camera.setZoom(10);
		prefs.savePersistentMapState();

		_activity = HelloActivityLaunchTest.launch();
		_map = _activity._trackNavigator.getContainerMapView();
		// A view that has not been laid out has zero width, which would send every centre tap to
		// 0,0. Laying it out at 480×640 puts width/2, height/2 at 240, 320.
		if (_map._mapView.getWidth() == 0)
			_map._mapView.layout(0, 0, 480, 640);
		// The service is created directly and its binder is registered for the activity's
		// component, so the app's bindService gets this instance.
		MapDownloadService svc = Robolectric.setupService(MapDownloadService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(
			new ComponentName(_activity, MapDownloadService.class), svc.onBind(null));
	}

	@After
	public void stopStore() {
		// Stops the store that setup started, so each test begins with a fresh server.
		_server.stop();
	}

	// ---------------------------------------------------------------- download grid

	/** Unpaid: the first screen's prompt opens the grid; one quad ends in the purchase prompt. */
	@Test
	public void unpaidChartFromTheGridEndsInThePurchasePrompt() {
		// The launch leaves the "Download Maps" prompt on top; its positive button opens the grid
		// without the download icon.
		Dialog prompt = ShadowDialog.getLatestDialog();
		assertEquals("Download Maps", shadowOf(prompt).getTitle());
		((AlertDialog) prompt).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		selectQuads("q46110a1");
		waitForDialog("Purchase required for Download");
		AlertDialog purchase = (AlertDialog) ShadowDialog.getLatestDialog();
		// the ask dialog is built once: its buttons must not keep "Select Areas" / "Later"
		assertEquals("Purchase", purchase.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertEquals("Purchase Later", purchase.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		purchase.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// Started activities queue up in the shadow. The loop drains them until it reaches the
		// purchase screen, so earlier launches do not fail the check; null means none matched.
		Intent next = shadowOf(_activity).getNextStartedActivity();
		while (next != null && !Dungeons.class.getName().equals(next.getComponent().getClassName()))
			next = shadowOf(_activity).getNextStartedActivity();
		assertNotNull("purchase screen not started", next);
		// The unpaid path must not have recorded the map that the quad resolves to.
		assertFalse(MapDb.getInstance().mapExists("ridge"));
	}

	/** Paid: one quad, progress dialog, "Success", the map recorded and its files unzipped. */
	@Test
	@Config(shadows = MapStoreJobsTest.ShadowPaidOrders.class, instrumentedPackages = PAID)
	public void paidChartFromTheGridIsDownloadedWithProgressAndResult() throws Exception {
		openGrid();
		selectQuads("q46110a1");
		waitForDialog("Success");
		// By the time "Success" shows, the progress dialog has gone. The test therefore scans
		// every dialog shown so far for its title, and String.valueOf turns a null title into
		// "null" instead of throwing.
		boolean progressShown = false;
		for (Dialog d : ShadowDialog.getShownDialogs())
			progressShown |= "Downloading map".equals(String.valueOf(shadowOf(d).getTitle()));
		assertTrue(progressShown);
		AlertDialog result = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Map downloaded successfully.", shadowOf(result).getMessage());
		assertTrue(MapDb.getInstance().mapExists("ridge"));
		// Map files are unzipped under the MGL map directory into a folder named by the map key;
		// the sample data's info.txt carries name=Ridge.
		String mapDir = TrackStorePreferences.getInstance().getTopDirForMGLMapFiles();
		assertTrue(read(new File(mapDir, "ridge/info.txt")).contains("name=Ridge"));
		// OK on the result turns the grid off
		result.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();	// the info dialog's OK
		idle();
		assertFalse(_map.isDownloadGridEnabled());
	}

	/**
	 * Medium resolution, two quads, converted to map keys by the store; with a subscription
	 * for one state the states screen comes first, then both maps are downloaded.
	 */
	@Test
	@Config(shadows = MapStoreJobsTest.ShadowPaidOrders.class, instrumentedPackages = PAID)
	public void gridQuadsAtAResolutionPromptForStatesThenDownloadAllMaps() throws Exception {
		// A premium subscription with a duration of 30 days in seconds (30 × 86400 = 2,592,000).
		// Its last argument, 1, matches the one state the states screen accepts, as the refusal
		// test's "Please select 1 states" shows.
		SubscrDb.getInstance().addSubscriptionToDb("premium", System.currentTimeMillis(), 30 * 86400.0, 1);
		openGrid();
		android.widget.Spinner resolution = (android.widget.Spinner) _map.findViewById(R.id.resolution);
		// Position 1 is the resolution spinner's second entry, the medium resolution of the method
		// comment.
		resolution.setSelection(1);
		idle();
		// Cells at longitudes -110.2 and -110.0; the store turns these two quads into the keys
		// valley and meadow.
		selectQuads("q46110b1", "q46110d1");

		// Exactly one state satisfies the subscription, so Save goes on to download both maps.
		View states = waitForView(CheckBox.class, "Montana");
		((CheckBox) states).performClick();
		clickButton(currentScreen(), "Save");
		waitForDialog("Success");
		assertTrue(MapDb.getInstance().mapExists("valley"));
		assertTrue(MapDb.getInstance().mapExists("meadow"));
		// The checked state is stored by its code, and the navigator returns to child 0, the map.
		assertEquals("MT", SubscrDb.getInstance().getSubscribedStatesV().elementAt(0));
		assertEquals(0, _activity._trackNavigator.getDisplayedChild());
	}

	// ---------------------------------------------------------------- search

	/** Menu Search, results on the map, as a list, a tapped row moves the map to it. */
	@Test
	public void chartSearchShowsResultsOnTheMapAndAsAList() {
		menu("Search");
		// With null text, findView returns the first EditText of a depth-first walk over the
		// screen.
		EditText query = (EditText) findView(currentScreen(), EditText.class, null);
		query.setText("camp");
		clickButton(currentScreen(), "Search");
		// The list button appears on the map only once results have arrived, so the test waits for
		// that button instead of a dialog.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return _map.findViewById(R.id.viewaslist) != null;
			}
		});
		assertEquals(0, _activity._trackNavigator.getDisplayedChild());
		// The map has moved to the single result, 46.65, -110.40, within 0.001 degrees.
		LatLng c = _map._mapView.getCenterCoordinate();
		assertEquals(46.65, c.getLatitude(), 1e-3);
		assertEquals(-110.40, c.getLongitude(), 1e-3);

		// Moving the map away first is what lets the row tap prove that it moves the map back.
		_map._mapView.setCenterCoordinate(new LatLng(46.0, -111.0));
		_map.findViewById(R.id.viewaslist).performClick();
		idle();
		ListView list = (ListView) findView(currentScreen(), ListView.class, null);
		assertEquals(1, list.getAdapter().getCount());
		// getView(0, null, list) builds a fresh row for position 0, only to hand it to
		// performItemClick.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		idle();
		assertEquals(0, _activity._trackNavigator.getDisplayedChild());
		c = _map._mapView.getCenterCoordinate();
		assertEquals(46.65, c.getLatitude(), 1e-3);
	}

	/**
	 * The place suggestions of the search host. The app names that host in code, so the test
	 * reaches the store through the device's HTTP proxy setting.
	 */
	@Test
	public void placeSuggestionTappedMovesTheMap() {
		// The JVM proxy properties send the app's plain-HTTP requests to the local store's port;
		// the finally block clears them so later tests connect directly.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(_server.getPort()));
		try {
			// A static flag, so it is reset in finally to keep it from leaking into other tests in
			// the same JVM.
			FileUtil.ALLOW_DEBUG_OPTIONS = true;
			menu("AddTracks");
			EditText query = (EditText) findView(currentScreen(), EditText.class, null);
			query.setText("trailhead");
			final ListView list = (ListView) findView(currentScreen(), ListView.class, null);
			// Suggestions arrive asynchronously after the text changes; the wait ends when the
			// adapter holds at least one row.
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return list.getAdapter().getCount() > 0;
				}
			});
			assertEquals("Ridge Trailhead", list.getAdapter().getItem(0).toString());
			list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
			idle();
			assertEquals(0, _activity._trackNavigator.getDisplayedChild());
			LatLng c = _map._mapView.getCenterCoordinate();
			assertEquals(46.52, c.getLatitude(), 1e-4);
			assertEquals(-110.21, c.getLongitude(), 1e-4);
		} finally {
			FileUtil.ALLOW_DEBUG_OPTIONS = false;
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
	}

	// ---------------------------------------------------------------- hunt layers, object at the centre

	/**
	 * The layers button, the catalog from the store, a state picked, a layer enabled, Save:
	 * the map restarts with that layer enabled for the state. A national layer is enabled for all
	 * states and disabled again. Then a public-land polygon at the centre is summarised, and the
	 * summary opens the details dialog.
	 */
	@Test
	public void selectedLayerIsSetOnTheMapAndTheObjectAtTheCentreIsSummarised() throws Exception {
		_map.getMapLayersView().performClick();
		View montana = waitForView(CheckBox.class, "Montana");
		((CheckBox) montana).performClick();
		clickButton(currentScreen(), "Save");
		((View) waitForView(TextView.class, "Montana").getParent()).performClick();	// opens the region
		final View block = waitForView(CheckBox.class, "Block Management");
		assertFalse(((CheckBox) block).isChecked());
		((View) block.getParent()).findViewById(R.id.rightText).performClick();	// the layer's details
		idle();
		assertEquals("Block Management", String.valueOf(shadowOf(ShadowDialog.getLatestDialog()).getTitle()));
		ShadowDialog.getLatestDialog().dismiss();
		((CheckBox) block).performClick();
		clickButton(currentScreen(), "Save");
		idle();
		assertEquals(0, _activity._trackNavigator.getDisplayedChild());
		// _enabledObjectsForState maps a state code to its enabled object types. PUBLICLAND is
		// expected under MT as well, although only Block Management was clicked.
		Vector mt = (Vector) ((Hashtable) field(_map._mapView, "_enabledObjectsForState")).get("MT");
		assertTrue(mt.contains("BLOCKACCESS"));
		assertTrue(mt.contains("PUBLICLAND"));
		// This vector is kept and checked again after each Save below, so the test relies on the
		// map view updating this same object.
		Vector allStates = (Vector) field(_map._mapView, "_enabledObjectsForAllStates");
		assertFalse(allStates.contains("WILDERNESS"));	// left unchecked

		// openLayer waits for the layer tree to reload before it opens the National region.
		CheckBox wilderness = openLayer("National", "Wilderness");
		assertFalse(wilderness.isChecked());
		wilderness.performClick();
		clickButton(currentScreen(), "Save");
		assertTrue(allStates.contains("WILDERNESS"));
		wilderness = openLayer("National", "Wilderness");
		assertTrue(wilderness.isChecked());
		wilderness.performClick();
		clickButton(currentScreen(), "Save");
		assertFalse(allStates.contains("WILDERNESS"));

		// A public-land polygon under the cross hairs, with owner and acreage. The summary shows
		// 640.5 with four decimals, as "640.5000 acre".
		putHuntStyle("{\"type\":\"Feature\",\"properties\":{\"type\":\"PUBLICLAND\",\"id\":42,"
			+ "\"own_name\":\"State of Montana\",\"gis_acres\":640.5},\"geometry\":" + squareAtCentre() + "}");
		View summary = _map.getObjectQuerySummaryView();
		assertEquals(View.VISIBLE, summary.getVisibility());
		assertEquals("PUBLICLAND", text(summary, R.id.first));
		assertEquals("State of Montana", text(summary, R.id.second));
		assertEquals("640.5000 acre", text(summary, R.id.third));
		summary.performClick();
		idle();
		// The source holds one feature, hence "1 objects".
		assertEquals("Details for 1 objects", shadowOf(ShadowDialog.getLatestDialog()).getTitle());
	}

	// ---------------------------------------------------------------- long press

	/** A long press offers the object query, which lists the features there with S-57 names. */
	@Test
	public void longPressListsTheNearbyFeaturesWithTheirDescriptions() {
		// The source id is "s57" and objType ACHARE; the query row shows the code followed by its
		// description in brackets.
		putSource("s57", "{\"type\":\"Feature\",\"properties\":{\"objType\":\"ACHARE\"},\"geometry\":"
			+ squareAtCentre() + "}");
		longPressAtCentre();
		Dialog actions = ShadowDialog.getLatestDialog();
		assertEquals("Object Query", shadowOf(actions).getTitle());
		ListView choices = (ListView) findView(actions.getWindow().getDecorView(), ListView.class, null);
		choices.performItemClick(choices.getAdapter().getView(0, null, choices), 0, 0);
		// A one-element array lets the anonymous Callable hand the list it found back to the test.
		final ListView[] list = new ListView[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				list[0] = (ListView) findView(currentScreen(), ListView.class, null);
				return list[0] != null && list[0].getAdapter().getCount() > 0;
			}
		});
		View row = list[0].getAdapter().getView(0, null, list[0]);
		assertEquals("ACHARE [Anchorage area]", text(row, R.id.textOnRight));
	}

	// ---------------------------------------------------------------- background maps

	/** Settings, the list refreshed from the store, a raster source picked and set on the map. */
	@Test
	public void backgroundMapPickedInSettingsIsSetUpOnTheMap() throws Exception {
		menu("Settings");
		final android.widget.Spinner bg = (android.widget.Spinner) currentScreen().findViewById(R.id.mapbackground);
		// Picking the last spinner entry starts the refresh from the store in this flow; the wait
		// ends once more than two entries are listed.
		bg.setSelection(bg.getAdapter().getCount() - 1);
		idle();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return bg.getAdapter().getCount() > 2;
			}
		});
		// If several entries match, the last index wins.
		int topo = -1;
		for (int i = 0; i < bg.getAdapter().getCount(); i++)
			if ("Store Topo (Raster)".equals(bg.getAdapter().getItem(i)))
				topo = i;
		bg.setSelection(topo);
		idle();
		clickButton(currentScreen(), "Save");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return _activity._trackNavigator.getDisplayedChild() == 0;
			}
		});
		assertEquals("store_topo_raster", TrackStorePreferences.getInstance().getBaseMapSourceKey());
		String url = null;
		// Each parsed source is read by reflection; the raster one, with id basemap_raster, must
		// carry the store's tilejson URL.
		for (Object o : (Vector) field(_map._mapView, "_parsedSources"))
			if ("basemap_raster".equals(field(o, "sourceId")))
				url = (String) field(o, "url");
		assertEquals("http://" + _server.getDomain() + "/files/tilejson/store_topo.json", url);

		// a vector source from the same list becomes the map's style
		menu("Settings");
		final android.widget.Spinner bg2 = (android.widget.Spinner) currentScreen().findViewById(R.id.mapbackground);
		for (int i = 0; i < bg2.getAdapter().getCount(); i++)
			if ("Store Outdoor (Vector)".equals(bg2.getAdapter().getItem(i)))
				bg2.setSelection(i);
		idle();
		clickButton(currentScreen(), "Save");
		assertEquals(0, _activity._trackNavigator.getDisplayedChild());
		// A vector entry sets the map's style URL instead of adding a raster source.
		assertEquals("http://" + _server.getDomain() + "/files/styles/store_outdoor.json", field(_map._mapView, "_styleUrl"));
	}

	// ---------------------------------------------------------------- rules these jobs rest on

	/**
	 * The download grid's branches: a quad no map covers ends in the store's message; with one
	 * state allowed, a states choice of another size is refused and nothing is downloaded.
	 */
	@Test
	public void gridRefusesAnUncoveredQuadAndAStatesChoiceOfTheWrongSize() {
		openGrid();
		// No sample map covers q47111a1, so the store answers with its error message.
		selectQuads("q47111a1");
		waitForDialog("Error");
		assertEquals("No maps cover the selected area.",
			shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
		ShadowDialog.getLatestDialog().dismiss();

		SubscrDb.getInstance().addSubscriptionToDb("premium", System.currentTimeMillis(), 30 * 86400.0, 1);
		tap(_map._mapView.getWidth() / 2f, _map._mapView.getHeight() / 2f);	// the cell is unselected
		selectQuads("q46110a1");
		((CheckBox) waitForView(CheckBox.class, "Montana")).performClick();
		((CheckBox) waitForView(CheckBox.class, "Idaho")).performClick();
		clickButton(currentScreen(), "Save");
		assertEquals("Please select 1 states", String.valueOf(shadowOf(ShadowDialog.getLatestDialog()).getTitle()));
		// The refusal keeps the navigator off the map, still on the states screen.
		assertTrue(_activity._trackNavigator.getDisplayedChild() != 0);
		// No state was saved, and either a null or an empty vector passes.
		assertTrue(SubscrDb.getInstance().getSubscribedStatesV() == null
			|| SubscrDb.getInstance().getSubscribedStatesV().size() == 0);
	}

	/** The summary follows the centre to an object whose type has no tags known (none configured). */
	@Test
	public void summaryFollowsTheCentreToAnObjectTypeWithoutTags() {
		putHuntStyle("{\"type\":\"Feature\",\"properties\":{\"type\":\"PUBLICLAND\",\"id\":42},\"geometry\":"
			+ squareAtCentre() + "}");
		assertEquals("PUBLICLAND", text(_map.getObjectQuerySummaryView(), R.id.first));
		// A second feature, of type GMU, is put under the centre, and the summary's first line
		// follows it.
		putHuntStyle("{\"type\":\"Feature\",\"properties\":{\"type\":\"GMU\",\"id\":7},\"geometry\":"
			+ squareAtCentre() + "}");
		assertEquals("GMU", text(_map.getObjectQuerySummaryView(), R.id.first));
	}

	/** The long-press pin, hidden once the query is chosen, stays hidden when the map restarts. */
	@Test
	public void longPressPinStaysHiddenAfterTheMapRestarts() {
		longPressAtCentre();
		ListView choices = (ListView) findView(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class, null);
		// Picks the second action (position 1), the one after which the pin must be hidden.
		choices.performItemClick(choices.getAdapter().getView(1, null, choices), 1, 1);
		idle();
		// The marker group id that the nearby-objects controller holds for the long-press pin.
		long pin = (Long) field(field(_map, "_objectsNearbyController"), "_markerGroup");
		assertFalse(_map._mapView.getMarkerGroupVisibility(pin));
		// restartMap rebuilds the map, and the pin's hidden state must carry over.
		_map.restartMap();
		idle();
		assertFalse(_map._mapView.getMarkerGroupVisibility(pin));
	}

	// ------------------------------------------------------------------------------------------

	private void openGrid() {
		// A dialog still showing, such as the launch prompt, is dismissed first, so later waits on
		// the latest dialog see only the grid's dialogs.
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing())
			d.dismiss();
		((View) field(_map, "_downloadIconButton")).performClick();
		idle();
	}

	/** The grid cells are what the renderer loads from the grid tiles: squares named by quad. */
	private void selectQuads(String... quads) {
		// Quad i becomes a square of half-size 0.05 degrees at latitude 46.5, longitude -110.2 +
		// 0.2·i. Two quads give cells centred at -110.2 and -110.0, 0.1 degree wide and 0.1 degree
		// apart, so they do not overlap.
		StringBuilder cells = new StringBuilder();
		for (int i = 0; i < quads.length; i++)
			cells.append(i == 0 ? "" : ",").append("{\"type\":\"Feature\",\"properties\":{\"name\":\"" + quads[i]
				+ "\"},\"geometry\":" + square(-110.2 + i * 0.2, 46.5, 0.05) + "}");
		// The cells go into the source id that the map view uses for the download grid.
		putSource(MapView.DOWNLOADGRID_SOURCENAME, cells.toString());
		// The map is centred on each cell and then tapped in the middle of the view, so every tap
		// lands on the cell under the centre.
		for (int i = 0; i < quads.length; i++) {
			_map._mapView.setCenterCoordinate(new LatLng(46.5, -110.2 + i * 0.2));
			tap(_map._mapView.getWidth() / 2f, _map._mapView.getHeight() / 2f);
		}
		// The Download button must show once at least one cell is selected.
		Button download = (Button) _map.findViewById(R.id.downloadButton);
		assertEquals(View.VISIBLE, download.getVisibility());
		download.performClick();
		idle();
	}

	private void longPressAtCentre() {
		float x = _map._mapView.getWidth() / 2f, y = _map._mapView.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		// After ACTION_DOWN the main looper is advanced one second, so the long-press timeout
		// fires before ACTION_UP arrives at t + 1000.
		_map._mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		_map._mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x, y, 0));
	}

	private void putSource(String id, String features) {
		// Wraps the comma-joined features in a FeatureCollection and adds it under the given id.
		_map._mapView.getMapboxMap().addSource(new GeoJsonSource(id,
			FeatureCollection.fromJson("{\"type\":\"FeatureCollection\",\"features\":[" + features + "]}")));
	}

	/** The hunt style's area layers and selection layers over one source, as the style file has them. */
	private void putHuntStyle(String feature) {
		putSource("hunt", feature);
		// These layer ids exist so that code looking layers up by id finds them. Only
		// __comp__area_style_hires reads from the "hunt" source; every other layer points at
		// "none".
		String[] fills = { "__comp__area_style_hires", "__comp__area_parcels_hires_dummy", "__comp__area_style_lowres",
			"__comp__area_parcels_lores_dummy", "select_polygon_in_lowres", "select_polygon_in_parcels_lores",
			"select_polygon_in_hires", "select_polygon_in_parcels" };
		String[] lines = { "select_line_in_parcels_area_lores", "select_line_in_parcels_lores", "select_line_in_lowres",
			"select_line_in_lowres_area", "select_line_in_parcels_area", "select_line_in_parcels", "select_line_in_hires",
			"select_line_in_hires_area" };
		for (String id : fills)
			_map._mapView.getMapboxMap().addLayer(new FillLayer(id, id.startsWith("__comp__area_style_hires") ? "hunt" : "none"));
		for (String id : lines)
			_map._mapView.getMapboxMap().addLayer(new LineLayer(id, "none"));
		// the map settles after a move
		_map._mapView.setCenterCoordinate(_map._mapView.getCenterCoordinate());
		idle();
	}

	private String squareAtCentre() {
		LatLng c = _map._mapView.getCenterCoordinate();
		// A square of half-size 0.01 degrees around the current centre. At 46.5, -110.2 its
		// corners run from -110.21, 46.49 to -110.19, 46.51.
		return square(c.getLongitude(), c.getLatitude(), 0.01);
	}

	private static String square(double lon, double lat, double h) {
		// A closed GeoJSON ring of five points, longitude before latitude; the last point repeats
		// the first.
		return "{\"type\":\"Polygon\",\"coordinates\":[[[" + (lon - h) + "," + (lat - h) + "],[" + (lon + h) + ","
			+ (lat - h) + "],[" + (lon + h) + "," + (lat + h) + "],[" + (lon - h) + "," + (lat + h) + "],["
			+ (lon - h) + "," + (lat - h) + "]]]}";
	}

	private void tap(float x, float y) {
		long t = SystemClock.uptimeMillis();
		_map._mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Up follows down after 50 ms, well inside Android's long-press timeout, so this counts as
		// a tap.
		_map._mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	/** The options menu as shown on the current screen; the item with this title is picked. */
	private void menu(String title) {
		// The activity's create and prepare callbacks fill the menu, so item visibility matches
		// the current screen. The last visible item with the title is picked, and the test fails
		// if there is none.
		Menu m = new RoboMenu(_activity);
		_activity.onCreateOptionsMenu(m);
		_activity.onPrepareOptionsMenu(m);
		MenuItem found = null;
		for (int i = 0; i < m.size(); i++)
			if (title.equals(String.valueOf(m.getItem(i).getTitle())) && m.getItem(i).isVisible())
				found = m.getItem(i);
		assertNotNull("no menu item " + title, found);
		_activity.onOptionsItemSelected(found);
		idle();
	}

	/** The layers button again: once the tree has loaded anew, the region's row is opened. */
	private CheckBox openLayer(String region, String layer) {
		// Snapshots the region collection the builder holds now. The wait compares by identity and
		// ends when a new collection object appears, meaning the tree has reloaded.
		final Object builder = field(_activity._trackNavigator, "_slvb");
		final Object shown = field(builder, "_huntRegionCollection");
		_map.getMapLayersView().performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return field(builder, "_huntRegionCollection") != shown;
			}
		});
		((View) waitForView(TextView.class, region).getParent()).performClick();
		return (CheckBox) waitForView(CheckBox.class, layer);
	}

	private View currentScreen() {
		return _activity._trackNavigator.getCurrentView();
	}

	private View waitForView(final Class<?> cls, final String text) {
		final View[] v = new View[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				View screen = currentScreen();
				// Each poll measures and lays out the screen at 480×2000, so views that appear
				// only after layout, such as list rows, can be found.
				screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
				screen.layout(0, 0, 480, 2000);
				v[0] = findView(screen, cls, text);
				return v[0] != null;
			}
		});
		return v[0];
	}

	private static View findView(View root, Class<?> cls, String text) {
		// Searches depth-first, root first. When text is non-null, cls must be a TextView type
		// (TextView, Button, CheckBox), or the cast throws; when text is null, any instance of cls
		// matches.
		if (cls.isInstance(root) && (text == null || text.equals(String.valueOf(((TextView) root).getText()))))
			return root;
		if (root instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) root;
			for (int i = 0; i < g.getChildCount(); i++) {
				View v = findView(g.getChildAt(i), cls, text);
				if (v != null)
					return v;
			}
		}
		return null;
	}

	private static void clickButton(View root, String text) {
		View b = findView(root, Button.class, text);
		assertNotNull("no button " + text, b);
		b.performClick();
		idle();
	}

	private static String text(View root, int id) {
		return String.valueOf(((TextView) root.findViewById(id)).getText());
	}

	private static void waitForDialog(final String title) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Dialog d = ShadowDialog.getLatestDialog();
				// Only the latest dialog is checked, so a dialog with this title lying under a
				// newer one does not count.
				return d != null && d.isShowing() && title.equals(String.valueOf(shadowOf(d).getTitle()));
			}
		});
	}

	private static Object field(Object o, String name) {
		try {
			// Walks up from the object's class to its superclasses, and the first class that
			// declares the name wins. Access failures become AssertionError, and a name found
			// nowhere ends in "no field".
			for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
				try {
					Field f = c.getDeclaredField(name);
					f.setAccessible(true);
					return f.get(o);
				} catch (NoSuchFieldException e) {
				}
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		throw new AssertionError("no field " + name);
	}

	private static String read(File f) throws Exception {
		assertTrue("missing " + f, f.isFile());
		// The file must exist, and it is decoded as UTF-8.
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}


}
