package milator.network;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;

/**
 * Base of the app's long-running services: entering and leaving the foreground on every Android
 * version, and the wake and wifi locks they hold while working. On Android 14 and later the
 * service enters the foreground with the service types its manifest entry declares. Releasing a
 * lock that is not held does nothing, so release calls may repeat.
 */
public abstract class ServiceCommon extends Service {
	private NotificationManager _nm = null;
	private PowerManager.WakeLock _wakeLock = null;
	private WifiManager.WifiLock _wifiLock = null;

	protected void prepareForeGroundCompat() {
		_nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	}

	protected void startForegroundCompat(int id, Notification notification) {
		if (Build.VERSION.SDK_INT >= 34) {
			int type = 0;
			try {
				ServiceInfo si = getPackageManager().getServiceInfo(new ComponentName(this, getClass()), 0);
				type = si.getForegroundServiceType();
			} catch (Exception e) {
				// not declared: started without a type below
			}
			if (type != 0) {
				startForeground(id, notification, type);
				return;
			}
		}
		startForeground(id, notification);
	}

	protected void stopForegroundCompat(int id) {
		if (Build.VERSION.SDK_INT >= 24) {
			stopForeground(Service.STOP_FOREGROUND_REMOVE);
		} else {
			stopForeground(true);
		}
		if (_nm != null) {
			_nm.cancel(id);
		}
	}

	protected void acquireWakeLock() {
		if (_wakeLock == null) {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			_wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "milator:" + getClass().getSimpleName());
			_wakeLock.setReferenceCounted(false);
		}
		if (!_wakeLock.isHeld()) {
			_wakeLock.acquire();
		}
	}

	protected void releaseWakeLock() {
		if (_wakeLock != null && _wakeLock.isHeld()) {
			_wakeLock.release();
		}
	}

	protected void acquireAllLocks() {
		acquireWakeLock();
		if (_wifiLock == null) {
			WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			if (wm == null) {
				return;
			}
			_wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "milator:" + getClass().getSimpleName());
			_wifiLock.setReferenceCounted(false);
		}
		if (!_wifiLock.isHeld()) {
			_wifiLock.acquire();
		}
	}

	protected void releaseAllLocks() {
		releaseWakeLock();
		if (_wifiLock != null && _wifiLock.isHeld()) {
			_wifiLock.release();
		}
	}
}
