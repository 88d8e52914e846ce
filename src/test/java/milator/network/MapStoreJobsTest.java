/*
 * Exercises the app's network jobs against a MapStoreServer that serves sample data written to a
 * temporary folder. Before each test the activity is set up first; then the server is started, and
 * the app's REST base domain and http setting are pointed at it, so every job reaches it through
 * the app's own settings. The server is stopped after each test. Jobs that run in the background
 * are awaited by polling a condition with waitFor, while the key check runs synchronously. Map
 * downloads go through MapDownloadService, which is either bound for the download dialog or called
 * directly with a Runner that records what the service reports.
 */
package milator.network;

import static milator.JobTestSupport.*;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.util.Enumeration;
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
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import com.example.dungeons.Dungeons;

import mapstore.MapStoreSampleData;
import mapstore.MapStoreServer;
import milator.backgroundmaps.BaseMapSources;
import milator.backgroundmaps.RefreshBaseMapSources;
import milator.mbglintf.HelloActivity;
import milator.routeimport.RouteDb;
import milator.storage.GetOrdersString;
import milator.storage.MapDb;
import milator.storage.RestUrls;
import milator.storage.TrackStorePreferences;
import milator.util.Pair;
import milator.util.Quartet;
import milator.view.ImportFileUtil;
import milator.view.MapDownloadUtil;

/**
 * The app's network jobs against the map store stand-in (mapstore.MapStoreServer) started here on
 * 127.0.0.1 with the sample data, reached through the app's own settings.
 */
@RunWith(RobolectricTestRunner.class)
public class MapStoreJobsTest {
	/** In these tests alone: the billing answers with a purchase. */
	@Implements(GetOrdersString.class)
	public static class ShadowPaidOrders {
		@Implementation
		public String getOrdersString() {
			return "GPA.3312-0001-7781";
		}
	}

	private HelloActivity _activity;
	private MapStoreServer _server;

	@Before
	public void startAppAndStore() throws Exception {
		_activity = Robolectric.buildActivity(HelloActivity.class).setup().get();
		idle();
		File data = Files.createTempDirectory("mapstore").toFile();
		MapStoreSampleData.write(data);
		_server = new MapStoreServer(data, 0);
		_server.start();
		// Both settings are changed after the server starts because the domain comes from it;
		// backgroundMapSourceListIsRefreshed checks the result by expecting http plus this domain
		// in a URL.
		RestUrls.getInstance().setBaseDomain(_server.getDomain());
		TrackStorePreferences.getInstance().setUseHttpUrls(true);
	}

	@After
	public void stopStore() {
		_server.stop();
	}

	@Test
	public void unpaidMapRequestEndsInThePurchasePrompt() {
		// The service is created here and its binder is registered under its component name, so
		// when MapDownloadUtil binds to MapDownloadService it receives this instance.
		MapDownloadService svc = Robolectric.setupService(MapDownloadService.class);
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
			new ComponentName(_activity, MapDownloadService.class), svc.onBind(null));
		Vector v = new Vector();
		v.addElement(new Pair("ridge", "Ridge"));
		// With no ShadowPaidOrders in this test, the request is expected to stop at the purchase
		// dialog instead of downloading.
		new MapDownloadUtil(_activity, null).downloadMapList(v, false, -1);
		// The dialog appears later, so the latest dialog's title is polled until it matches.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Dialog d = ShadowDialog.getLatestDialog();
				return d != null && "Purchase required for Download".equals(shadowOf(d).getTitle());
			}
		});
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// Robolectric queues every activity the app started; entries are taken off one by one
		// until the Dungeons screen turns up, and a null means it was never started.
		Intent next = shadowOf(_activity).getNextStartedActivity();
		while (next != null && !Dungeons.class.getName().equals(next.getComponent().getClassName()))
			next = shadowOf(_activity).getNextStartedActivity();
		assertNotNull("purchase screen not started", next);
		// The refused download must leave no map record.
		assertFalse(MapDb.getInstance().mapExists("ridge"));
	}

	@Test
	@Config(shadows = ShadowPaidOrders.class, instrumentedPackages = "milator.storage.GetOrdersString")
	public void paidMapsAreDownloadedUnzippedAndRecorded() throws Exception {
		// Both maps go in one request; finished() turns true on an error as well as on success, so
		// the next line reports the error text instead of waiting on.
		Runner r = download("ridge", "valley");
		waitFor(r.finished());
		assertNull(r._error, r._error);
		String mapDir = TrackStorePreferences.getInstance().getTopDirForMGLMapFiles();
		// ridge: one zip in parts asked for by name; valley: two zips in two rounds, token urls
		assertTrue(read(new File(mapDir, "ridge/info.txt")).contains("name=Ridge"));
		assertTrue(read(new File(mapDir, "valley/features.geojson")).contains("Valley north 7"));
		assertTrue(read(new File(mapDir, "valley/south/info.txt")).contains("name=Valley south"));
		// No map.zip may be left in the map folder once the maps are unpacked.
		assertFalse(new File(mapDir, "map.zip").exists());
		assertTrue(MapDb.getInstance().mapExists("ridge"));
		assertTrue(MapDb.getInstance().mapExists("valley"));
		assertEquals(2, MapDownloadService.getJobStatus().getStatus());
	}

	@Test
	@Config(shadows = ShadowPaidOrders.class, instrumentedPackages = "milator.storage.GetOrdersString")
	public void cancelDuringTheStoreBackoffLeavesNothingBehind() throws Exception {
		final Runner r = download("slowpass");
		// The cancel is sent only after the status shows the store's wait message, so it lands
		// during that wait rather than before the request or after the download.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return r._status.contains("Please wait while your map is processed");
			}
		});
		r._svc.cancel();
		// The file checks wait for onCancelDone, which the Runner records as _cancelDone.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return r._cancelDone;
			}
		});
		assertFalse(MapDb.getInstance().mapExists("slowpass"));
		String mapDir = TrackStorePreferences.getInstance().getTopDirForMGLMapFiles();
		assertFalse(new File(mapDir, "slowpass").exists());
		assertFalse(new File(mapDir, "map.zip").exists());
		// File.list returns null when the folder does not exist, and the loop treats that as
		// nothing left; any entry whose name starts with tmp counts as left behind.
		String[] left = new File(MapDb.getInstance().getTopMapDirUrl()).list();
		for (int i = 0; left != null && i < left.length; i++)
			assertFalse("left behind: " + left[i], left[i].startsWith("tmp"));
	}

	@Test
	public void activationKeyIsRefusedAndNotStored() {
		final Object[] res = new Object[2];
		// The worker is called with run() on the test thread, so its listener has filled res
		// before the assertions: res[0] holds the boxed success flag and res[1] the message.
		new KeyVerifierWorker(MapDb.getInstance(), "HUNT-7731-KEY", new KeyVerifierListener() {
			public void keyVerified(boolean succ, String msg) {
				res[0] = succ;
				res[1] = msg;
			}
		}).run();
		assertEquals(Boolean.FALSE, res[0]);
		assertTrue((String) res[1], ((String) res[1]).contains("not valid"));
		Vector keys = MapDb.getInstance().getKeyList();
		// A null key list, meaning no keys are stored, also passes.
		assertTrue(keys == null || !keys.contains("HUNT-7731-KEY"));
	}

	@Test
	public void backgroundMapSourceListIsRefreshed() {
		final Boolean[] updated = new Boolean[1];
		// updated stays null until the listener is called, so null means not finished and the poll
		// keeps waiting.
		new RefreshBaseMapSources(_activity, new RefreshBaseMapSources.RefreshBaseMapSourcesListener() {
			public void refreshBaseMapSourceFinished(boolean u) {
				updated[0] = u;
			}
		}).execute();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return updated[0] != null;
			}
		});
		assertTrue(updated[0]);
		BaseMapSources bms = BaseMapSources.getInstance();
		String url = null;
		// Each available source is a Quartet whose first is the source key and whose third is its
		// tilejson URL; the raster source's URL must point at this server.
		for (Enumeration e = bms.getAvailableSourceKeys().elements(); e.hasMoreElements();) {
			Quartet q = (Quartet) e.nextElement();
			if ("store_topo_raster".equals(q.first))
				url = (String) q.third;
		}
		assertEquals("http://" + _server.getDomain() + "/files/tilejson/store_topo.json", url);
		assertTrue(bms.isBaseMapVector("store_outdoor_vector"));
		assertFalse(bms.isBaseMapVector("store_topo_raster"));
	}

	@Test
	public void gpxIsImportedFromAWebUrl() {
		// The import's end shows only in the route DB, so the indices are reread on each poll
		// until a track named Ridge Trail appears; importedTrackKeys is null-checked because it
		// may return no enumeration.
		new ImportFileUtil(_activity).importFromNetwork("http://" + _server.getDomain() + "/files/trail.gpx");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				RouteDb db = RouteDb.getInstance();
				db.rereadIndices();
				for (Enumeration e = db.importedTrackKeys(); e != null && e.hasMoreElements();)
					if ("Ridge Trail".equals(((Pair) e.nextElement()).second))
						return true;
				return false;
			}
		});
	}

	// ------------------------------------------------------------------------------------------

	private static class Runner implements MapDownloaderRunner {
		/**
		 * Set by download() and used to cancel; the other fields are volatile because the
		 * service's callbacks write them while the conditions polled by waitFor read them.
		 */
		MapDownloadService _svc;
		volatile String _status = "";
		volatile String _error = null;
		volatile boolean _done = false;
		volatile boolean _cancelDone = false;

		public void statusUpdate(String msg) {
			_status = msg;
		}

		/**
		 * An error also ends the download, so finished() turns true and the test can report
		 * _error.
		 */
		public void errorUpdate(String msg, int reason) {
			_error = msg;
			_done = true;
		}

		public void allFilesDownloaded(String extra) {
			_done = true;
		}

		public void onCancelDone() {
			_cancelDone = true;
		}

		/**
		 * Gives waitFor a condition that reads _done again on every call.
		 */
		Callable<Boolean> finished() {
			return new Callable<Boolean>() {
				public Boolean call() {
					return _done;
				}
			};
		}
	}

	/**
	 * Each key serves as both the key and the display name of its Pair, and the Runner is
	 * registered before downloadMap so it receives every report of the job.
	 */
	private Runner download(String... keys) {
		Runner r = new Runner();
		r._svc = Robolectric.setupService(MapDownloadService.class);
		r._svc.registerReceiver(r);
		Vector v = new Vector();
		for (int i = 0; i < keys.length; i++)
			v.addElement(new Pair(keys[i], keys[i]));
		r._svc.downloadMap(v);
		return r;
	}

	private static String read(File f) throws Exception {
		// Checking for the file first makes a missing file fail with its path instead of an I/O
		// exception.
		assertTrue("missing " + f, f.isFile());
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}


}
