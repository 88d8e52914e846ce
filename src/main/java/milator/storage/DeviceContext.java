package milator.storage;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.UUID;

import milator.util.Dbg;
import milator.util.FileUtil;
import milator.util.Pair;

public class DeviceContext {

	// The track directory is the top-level directory where the app data resides.
	private static String _legacyTopDirectory;
	private static String _trackDirectory;
	private static String OPTIONS_FILE = "opts";
	private static String _optsFileUrl = "";
	
	public static boolean SCOPED_STORAGE_ENABLED = true;

	private static String _deviceId;
	private static String _legacyDeviceId = "";	
	
	// Current and legacy names of the app's data directory.
	private static String LEGACY_MILATOR_DIR = ".marinemaps_";
	private static String MILATOR_DIR = ".blcpropmaps_";
	
	private static final boolean TEST_FAKE_ID = false;
	private static final String TEST_FAKE_ID_VALUE = "0";
	
	private static final String FAKE_ID_FILE = ".bistidf";
	private static final String FAKE_ID_PREFIX = "bistllc_";
	
	private static boolean _contextPreparedNoUI = false;
	private static boolean _contextPrepared = false;
	
	private static float _density = 1.0f; // "density" aka Screen-Scaling-Factor
	
	/** Initialize the device-context - finding device-id, directories etc. for executing this application
	 * @return true if successful, false otherwise
	 */
	public static boolean prepareDeviceContext(Activity activity) {
		// Both flags are set only after every step succeeds, so a failed attempt is retried in
		// full on the next call, and a successful one is never repeated.
		if (_contextPrepared)
			return true;
		
		// The storage and ID steps need only a Context, so they run first and can also be reached
		// without an Activity.
		if (!prepareDeviceContextNoUI(activity))
			return false; // internal error
		
		// This is the only step that needs the Activity's window manager.
		if (!prepareScaleFactor(activity))
			return false; // internal error
		
		_contextPrepared = true;
		
		Dbg.println("mbgl:DeviceContext prepared successfully.");
		
		return true;
	}

	/** Initialize the device-context that do not need the Activity UI context.
	 * @return true if successful
	 */
	public static boolean prepareDeviceContextNoUI(Context context) {
		if (_contextPreparedNoUI)
			return true;
		
		// This must run before prepareDeviceInfo. The fake-ID file lives in _trackDirectory, and
		// while that is null the fake ID can be neither read nor created.
		if (!prepareTopDirectory(context))
			return false; // internal error
		
		if (!prepareDeviceInfo(context))
			return false; // internal error
		
		_contextPreparedNoUI = true;
		
		Dbg.println("mbgl:DeviceContextNoUI prepared successfully.");
		
		return true;
	}
	
	/** Initialize the Scale-Factor of the phone
	 * @return true if successful
	 */
	private static boolean prepareScaleFactor(Activity activity) {
		try {
			// Get the screen's density scale
			DisplayMetrics metrics = new DisplayMetrics();
			Display d = activity.getWindowManager().getDefaultDisplay();
			d.getMetrics(metrics);
			_density = metrics.density;
			// A non-positive or implausibly large density falls back to 1.6, so text is never
			// scaled to zero or blown up.
			if ( _density <= 0.0f || _density > 100.0f) {
				_density =(float) 1.6;
			}
			return true;
		} 
		
		catch (Exception e) {
			return false;
		}
	}
	
	/** Scale factor for the phone. used for fonts and stuff
	 * @return the scale factor
	 */
	public static float getDensityScaleFactor(){
		return _density;
	}
	
	/**
	 * Null, blank after trimming, or "0" all count as invalid. For example, "  0 " is rejected.
	 */
	private static boolean isInvalidDeviceId(String deviceId) {
		if (deviceId == null)
			return true;
		
		deviceId = deviceId.trim();
		if (deviceId.equals("") || deviceId.equals("0"))
			return true;
			
		return false;
	}
	
	/**
	 * Sources are tried in a fixed order, and the first valid one wins. A stored fake ID comes
	 * first, so once one is written it overrides the hardware IDs on every later start. Creating a
	 * new fake ID is the last resort.
	 */
	private static boolean prepareDeviceInfo(Context context) {
				
		// return true on success
		if (!isInvalidDeviceId((_deviceId=getFakeDeviceId())))
			;
		else if (!isInvalidDeviceId((_deviceId=getAndroidIdUsingPhoneManager(context))))
			;
		else if (!isInvalidDeviceId((_deviceId=getAndroidIdUsingSecure(context))))
			;
		else if (!isInvalidDeviceId((_deviceId=getAndroidIdDeprecated(context))))
			;
		else if (!isInvalidDeviceId((_deviceId=createFakeDeviceId())))
			;
		else // All efforts at getting an ID failed!
			return false;
		
		
		if (_deviceId == null)
			_deviceId = "";
		
		// The legacy ID is the raw ID without the app-type suffix. The server-facing calls in
		// MapDb take this form.
		_legacyDeviceId = _deviceId;
		
		_deviceId = _deviceId + AppType.getDeviceIdSuffix();
	
		return true;
	}
	
	public static String getAndroidIdUsingPhoneManager(Context context) {
		String id = "";
		try {
			boolean hasPerms = true;
			// A stored value of 1 means the user refused this permission, so the telephony ID is
			// not even attempted.
			if (PermissionPrefs.getInstance(context).getDeviceIdPerms() == 1)
				hasPerms = false;
			if (!hasPerms)
				return "";
			
			
			TelephonyManager tm;
			tm = (TelephonyManager) context.getSystemService( Context.TELEPHONY_SERVICE);
			if (tm != null)
				id = tm.getDeviceId();
			else
				id = "";
			
			if (id == null)
				id = "";
		} 
		
		catch (Exception e) {
			// Any failure yields an empty or null-free ID, which the caller treats as invalid and
			// moves on to the next source.
			;
		}
		return id;
	}
	
	public static String getAndroidIdUsingSecure(Context context) {
		String id = "";
		try {
			id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			if (id == null)
				id = "";

		} catch (Exception e) {
			;
		}
		return id;
	}

	public static String getAndroidIdDeprecated(Context context) {
		String id = "";

		try {
			id = android.provider.Settings.System.getString(context.getContentResolver(),
			 		   android.provider.Settings.System.ANDROID_ID);

			if (id == null) {
				id = "";
			}
		} catch (Exception e) {
			;
		}
		return id;
	}
	
	
	/** Find the top-level directory where the app's data directory resides
	 * @return true if successful
	 */
	private static boolean prepareTopDirectory(Context context) {

		// The flag is read at preparation time. Changing it later does not move an already chosen
		// directory.
		if (SCOPED_STORAGE_ENABLED)
			return prepareTopDirectoryScopedStorage(context);
		
		boolean hasPerms = true;
		if (PermissionPrefs.getInstance(context).getStoragePerms() == 1)
			hasPerms = false;
		// External storage is used only when permission was not refused and the card is mounted.
		if (hasPerms == true)
			hasPerms = getSdCardExists();
		if (hasPerms == true) { // SD card available - put this on external storage
			_trackDirectory = Environment.getExternalStorageDirectory().getAbsolutePath();
		}
		else { // No SD card - put this on the internal part
			_trackDirectory = context.getFilesDir().getAbsolutePath();
		}
		
		if (!_trackDirectory.endsWith("/"))
			_trackDirectory += "/";

		_trackDirectory += MILATOR_DIR + "/";
		boolean made = FileUtil.createDirectory(_trackDirectory);
		
		hasPerms = true;
		int sdperm  = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (sdperm != PackageManager.PERMISSION_GRANTED) {
			hasPerms = false;
		}
		
		// Falls back to internal storage when the directory could not be made or the write
		// permission is not granted. The internal path is rebuilt even if it was already chosen.
		if (!made || !hasPerms) { // use internal storage
			_trackDirectory = null;
			_trackDirectory = context.getFilesDir().getAbsolutePath();
			if (!_trackDirectory.endsWith("/"))
				_trackDirectory += "/";

			_trackDirectory += MILATOR_DIR + "/";
			made = FileUtil.createDirectory(_trackDirectory);
			if (!made)
				_trackDirectory = null;
		}
		if (_trackDirectory == null)
			return false;
		
		// Old track directory/
		try {
			// This rewrites every occurrence of the current dir name. For example,
			// "/x/.blcpropmaps_/" becomes "/x/.marinemaps_/".
			_legacyTopDirectory = _trackDirectory.replace(MILATOR_DIR, LEGACY_MILATOR_DIR);
		} catch (Exception e) {
			;
		}
	
		return true;
	}

	/** Find the top-level directory where the app's data directory resides
	 * @return true if successful
	 */
	private static boolean prepareTopDirectoryScopedStorage(Context context) {

		boolean hasPerms = true;
		if (PermissionPrefs.getInstance(context).getStoragePerms() == 1)
			hasPerms = false;
		if (hasPerms == true)
			hasPerms = getSdCardExists();
		if (hasPerms == true) { // SD card available - put this on external storage
			// This is the app's own external files directory, not the shared storage root used in
			// legacy mode.
			File f = context.getExternalFilesDir(null);
			_trackDirectory = f.getAbsolutePath();
		}
		else { // No SD card - put this on the internal part
			_trackDirectory = context.getFilesDir().getAbsolutePath();
		}
		
		if (!_trackDirectory.endsWith("/"))
			_trackDirectory += "/";

		_trackDirectory += MILATOR_DIR + "/";
		boolean made = FileUtil.createDirectory(_trackDirectory);

		hasPerms = true;
		int sdperm  = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (sdperm != PackageManager.PERMISSION_GRANTED) {
			hasPerms = false;
		}

		if (!made || !hasPerms) { // use internal storage
			_trackDirectory = null;
			_trackDirectory = context.getFilesDir().getAbsolutePath();
			if (!_trackDirectory.endsWith("/"))
				_trackDirectory += "/";

			_trackDirectory += MILATOR_DIR + "/";
			made = FileUtil.createDirectory(_trackDirectory);
			if (!made)
				_trackDirectory = null;
		}
		if (_trackDirectory == null)
			return false;

		
		// The options file always lives in internal storage, regardless of where the track
		// directory ended up.
		_optsFileUrl = context.getFilesDir().getAbsolutePath();
		if (!_optsFileUrl.endsWith("/"))
			_optsFileUrl += "/";
		_optsFileUrl += OPTIONS_FILE;
		
		return true;
	}
	
	/**
	 * Returns "" until the scoped preparation has run.
	 */
	public static String getOptionsFileUrl() {
		if (SCOPED_STORAGE_ENABLED)
			return _optsFileUrl;

		return getNonScopedOptionsFileUrl();
	}

	/** Get Options File URL for the legacy (non-scoped-storage) mode
	 * @return fully-qualified "path" of the Options File
	 */
	public static String getNonScopedOptionsFileUrl() {
		
		// Precondition: the top directory must be prepared. Before that it is null.
		String trackDir = getTopDirectory();
		if (!trackDir.endsWith("/"))
			trackDir += "/";
		trackDir += OPTIONS_FILE;
		return trackDir;
	}
	
	/** Get base filename of the Options File
	 * @return base filename of the Options File
	 */
	public static String getOptionsFileName() {
		return OPTIONS_FILE;
	}
	

	/** Get tentative top-level directory - this may change (non-scoped storage only),
	 * depending upon the current availability of storage and permissions.
	 */
	public static Pair getNonScopedTopDirectory(Context context) {
		boolean hasPerms = true;
		if (PermissionPrefs.getInstance(context).getStoragePerms() == 1)
			hasPerms = false;
		if (hasPerms == true)
			hasPerms = getSdCardExists();
		
		String topDir;
		if (hasPerms == true) { // SD card available - put this on external storage
			topDir = Environment.getExternalStorageDirectory().getAbsolutePath();
		}
		else { // No SD card - put this on the internal part
			topDir = context.getFilesDir().getAbsolutePath();
		}
		
		if (!topDir.endsWith("/"))
			topDir += "/";

		topDir += MILATOR_DIR + "/";
		
		return new Pair(new Boolean(hasPerms), topDir);
	}

	
	/**
	 * Can we write to the sd-card?
	 */
	public static boolean hasWritePermsToSdCard(Context context) {
		boolean hasPerms = true;
		int sdperm  = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (sdperm != PackageManager.PERMISSION_GRANTED) {
			hasPerms = false;
		}
		return hasPerms;
	}
	
	

	/** Check that the sd-card exists and is mounted
	 * @return true if the sd-card exists
	 */
	public static boolean getSdCardExists() {
		// Only the MEDIA_MOUNTED state counts. A read-only card is reported as absent.
		boolean sdCardExist = false;
		
		if ((Environment.getExternalStorageDirectory() != null)
		  && (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)))
				sdCardExist = true;
		
		return sdCardExist;
	}
	
	
	/**
	 * @return the topDirectory
	 */
	public static String getTopDirectory() {
		return _trackDirectory;
	}
	
	
	/**
	 * @return the legacy topDirectory
	 */
	public static String getLegacyTopDirectory() {
		return _legacyTopDirectory;
	}


	/**
	 * @return the legacyDeviceId
	 */
	public static String getLegacyDeviceId() {
		return _legacyDeviceId;
	}

	/**
	 * @return the deviceId
	 */
	public static String getDeviceId() {
		return _deviceId;
	}
	
	// Fake-id file, stored in the top-level directory.
	
	/**
	 * @return the url of the file this program stores our fake id in if one is needed
	 */
	private static final String getFakeIdFileUrl() {
		String url = "";
		
		if (_trackDirectory != null) {
			url = _trackDirectory;
			if (!url.endsWith("/"))
				url += "/";
			url += FAKE_ID_FILE;
		}
		return url;
	}
	
	/**
	 * @return the fake
	 */
	public static final String getFakeDeviceId() {
		
		String fakeTrialId = "";
		
		String fn  = getFakeIdFileUrl();
		if (FileUtil.exists(fn)) {
			String s = FileUtil.readStringFromFile(fn);
			// An unreadable file is deleted, so that a fresh fake ID can be written in its place.
			if (s == null)
				try {
					FileUtil.deleteIOneFile(fn);
				} catch (Exception e) {
					// ;
				}
			else
				fakeTrialId = s;
		}
		return fakeTrialId;
	}

	
	/**
	 * create a unique fake device id
	 * @return the fake
	 */
	private static final String createFakeDeviceId() {
		
		String id = "";
		
		if (_trackDirectory == null)
			return id;
		
		String fn = getFakeIdFileUrl();
		try {
			// For example, "bistllc_" followed by a 36-character random UUID. It is stored in the
			// top directory so later starts read the same ID back.
			id = FAKE_ID_PREFIX + UUID.randomUUID().toString();
			FileUtil.writeStringToFile(fn, id);
		}
		
		catch (Exception e) {
			// On a write failure the partial file is removed and "" is returned, which makes
			// device-ID preparation fail.
			id = "";
			try {
				FileUtil.deleteIOneFile(fn);
			} catch (Exception e2) {
				;
			}
		}
		return id;
	}
	


}
