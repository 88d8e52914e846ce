/*
 * Registers the three fixed notification channels with the NotificationManager where the platform
 * supports them, and hands each id back to the caller. It also adapts PendingIntent flags to the
 * running API level.
 */
package milator.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

/**
 * Notification channels (needed from API 26) and PendingIntent flags (immutable from API 23).
 */
public class NotificationUtil {

	/**
	 * The system identifies a channel by its id, so changing one of these creates a new channel
	 * instead of renaming the old one.
	 */
	private static final String CHANNEL_TRACK_RECORDING = "track_recording";
	private static final String CHANNEL_NMEA = "nmea_instruments";
	private static final String CHANNEL_FOLIO_UPDATES = "folio_updates";

	private NotificationUtil() {
	}

	public static int addImmutabilityFlag(int flags) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// For example, FLAG_UPDATE_CURRENT comes back with FLAG_IMMUTABLE also set on API 23
			// and later, and unchanged below that.
			flags |= PendingIntent.FLAG_IMMUTABLE;
		}
		return flags;
	}

	public static String createNotificationChannelTrackRecording(Context context) {
		return createChannel(context, CHANNEL_TRACK_RECORDING, "Track recording and route assistance",
				NotificationManager.IMPORTANCE_LOW);
	}

	public static String createNotificationChannelNmea(Context context) {
		return createChannel(context, CHANNEL_NMEA, "NMEA instruments", NotificationManager.IMPORTANCE_LOW);
	}

	public static String createNotificationChannelFolioUpdates(Context context) {
		return createChannel(context, CHANNEL_FOLIO_UPDATES, "Chart and subscription updates",
				NotificationManager.IMPORTANCE_DEFAULT);
	}

	/** Creates the channel where the platform has channels, and returns its id. */
	private static String createChannel(Context context, String id, String name, int importance) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			if (nm != null) {
				// The platform allows an existing channel id to be created again. Settings the
				// user has changed stay in place, so repeat calls are harmless.
				nm.createNotificationChannel(new NotificationChannel(id, name, importance));
			}
		}
		// The id is returned on every path, whatever the API level and even without a manager.
		return id;
	}
}
