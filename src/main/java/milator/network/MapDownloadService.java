package milator.network;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.Vector;

import milator.util.JobStatus;
import milator.util.Pair;

/**
 * Downloads a list of maps, one MapDownloader after the other on a worker thread, while the
 * activity that asked for it may come and go. Progress goes to the registered runner. Each map
 * finished before the last is reported as a status update; the list ends with a single
 * allFilesDownloaded, or with the first errorUpdate, which stops the list. The job status is
 * kept in a static field so a resumed activity can show the result it missed.
 */
public class MapDownloadService extends ServiceCommon implements MapDownloaderRunner {
	public class LocalBinder extends Binder {
		public MapDownloadService getService() {
			return MapDownloadService.this;
		}
	}

	private final IBinder _binder = new LocalBinder();
	private static JobStatus s_jobStatus = new JobStatus();
	private MapDownloaderRunner _receiver = null;
	private MapDownloader _currDownloader = null;
	private volatile boolean _cancelled = false;
	private boolean _mapFailed = false;
	private String _extraText = null;

	@Override
	public IBinder onBind(Intent intent) {
		return _binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		cancel();
		super.onDestroy();
	}

	public static synchronized JobStatus getJobStatus() {
		return s_jobStatus;
	}

	public static synchronized void clearSavedCallbacks() {
		s_jobStatus = new JobStatus();
	}

	private static synchronized void setJobStatus(short status, String message) {
		JobStatus js = new JobStatus();
		js.setStatus(status);
		js.setMessage(message);
		s_jobStatus = js;
	}

	/**
	 * Null detaches the current runner; the job goes on and keeps its status.
	 */
	public synchronized void registerReceiver(MapDownloaderRunner receiver) {
		_receiver = receiver;
	}

	private synchronized MapDownloaderRunner getReceiver() {
		return _receiver;
	}

	/**
	 * The list holds Pairs of map key and view name.
	 */
	public void downloadMap(final Vector mapList) {
		_cancelled = false;
		setJobStatus((short) 1, "");
		acquireAllLocks();
		new Thread(new Runnable() {
			public void run() {
				try {
					downloadList(mapList);
				} finally {
					releaseAllLocks();
				}
			}
		}).start();
	}

	private void downloadList(Vector mapList) {
		int n = mapList.size();
		for (int i = 0; i < n; i++) {
			if (_cancelled) {
				return;
			}
			Pair p = (Pair) mapList.elementAt(i);
			_mapFailed = false;
			_extraText = null;
			_currDownloader = new MapDownloader(this, (String) p.first, (String) p.second, this);
			_currDownloader.execute();
			if (_cancelled || _mapFailed) {
				return;
			}
			if (_extraText == null) {
				errorUpdate("Download of " + p.second + " did not complete.", 0);
				return;
			}
			if (i < n - 1) {
				statusUpdate("Downloaded " + p.second + " (" + (i + 1) + " of " + n + ").");
			}
		}
		setJobStatus((short) 2, "");
		MapDownloaderRunner r = getReceiver();
		if (r != null) {
			r.allFilesDownloaded((n > 1) ? " " + n + " maps downloaded." + _extraText : _extraText);
		}
	}

	public void cancel() {
		_cancelled = true;
		MapDownloader md = _currDownloader;
		if (md != null) {
			md.cancel();
		}
		if (getJobStatus().getStatus() == 1) {
			clearSavedCallbacks();
		}
	}

	public void statusUpdate(String statusMsg) {
		MapDownloaderRunner r = getReceiver();
		if (r != null && !_cancelled) {
			r.statusUpdate(statusMsg);
		}
	}

	/**
	 * Only the first error of the list is passed on; it ends the list.
	 */
	public void errorUpdate(String errMsg, int badLicenseReason) {
		if (_cancelled || _mapFailed) {
			return;
		}
		_mapFailed = true;
		setJobStatus((short) 3, errMsg);
		MapDownloaderRunner r = getReceiver();
		if (r != null) {
			r.errorUpdate(errMsg, badLicenseReason);
		}
	}

	public void allFilesDownloaded(String extraText) {
		_extraText = (extraText == null) ? "" : extraText;
	}

	public void onCancelDone() {
		MapDownloaderRunner r = getReceiver();
		if (r != null) {
			r.onCancelDone();
		}
	}
}
