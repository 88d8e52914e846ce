/*
 * Reads the user's stored answers to the storage and device-id permission requests from a private
 * preferences store; an answer never stored reads as 0, not refused.
 */
package milator.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * What the user answered to the permission requests: 1 means refused, 0 not refused.
 */
public class PermissionPrefs
{
	private static final String PREFS_NAME = "permprefs";
	private static final String STORAGE_PERMS = "storage";
	private static final String DEVICE_ID_PERMS = "deviceid";

	private static PermissionPrefs _singleton = null;
	private SharedPreferences _prefs;

	private PermissionPrefs(Context context)
	{
		// The application context keeps the singleton from holding on to an activity.
		_prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Only the context of the first call is used; contexts passed later are ignored.
	 */
	public static PermissionPrefs getInstance(Context context)
	{
		if (_singleton == null)
			_singleton = new PermissionPrefs(context);
		return _singleton;
	}

	public int getStoragePerms()
	{
		return _prefs.getInt(STORAGE_PERMS, 0);
	}

	public int getDeviceIdPerms()
	{
		return _prefs.getInt(DEVICE_ID_PERMS, 0);
	}
}
