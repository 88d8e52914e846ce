/*
 * Posts a reminder notification about upgrading or yearly updates when an alarm broadcast arrives,
 * and keeps the alarm chain going. onReceive prepares the device context, schedules the next alarm
 * three hours ahead, and then runs the notification check. The check posts only if the Appirater
 * periodic wait time has passed and SubscrDb returns a nonzero type. The posted notification opens
 * HelloActivity with a mode string derived from that type. The channel id and the Appirater are
 * created lazily and cached on the receiver instance.
 */
package milator.periodicnotifs;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import java.util.Vector;

import milator.appirater.Appirater;
import milator.mbglintf.HelloActivity;
import milator.storage.AppType;
import milator.storage.DeviceContext;
import milator.subscriptions.SubscrDb;
import milator.util.Dbg;
import milator.util.NotificationUtil;
import milator.view.R;

public class MyAlarmBroadCastReceiver extends BroadcastReceiver {

    private String mChannelId = null;
    /**
     * Fixed id, so each post replaces the previous notification with this id; PeriodicNotifService
     * uses the same value, so the two replace each other.
     */
    private static final int MY_NOTIF_ID = 7;
    /**
     * 3 * 60 * 60 = 10800 seconds; resetAlarmToNextTime converts this to milliseconds.
     */
    private static final long DEFAULT_TIME_DELTA_IN_SECS = (long) (3 * 60 * 60); // 3 hours
    private Appirater _apiRater = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        Dbg.println("mbgl:MyAlarmBroadCastReceiver.onReceive");

        // Failing here returns before rescheduling, so this delivery sets no next alarm.
        if (!DeviceContext.prepareDeviceContextNoUI(context)) {
            Dbg.println("mbgl:MyAlarmBroadCastReceiver:An error occured preparing DeviceContext. The app will not work correctly.");
            return;
        }

        // Rescheduling runs first and in its own try block, so an exception while building or
        // posting the notification cannot stop the next alarm, and a rescheduling failure still
        // lets the check run.
        try {
            resetAlarmToNextTime(context);
        } catch (Exception e) {
            Dbg.println("Error in resetAlarmToNextTime:" + e.toString());
        }

        try {
            // Passes false, so the bootup early return in showAlarmIfNecessary never applies on
            // this path.
            showAlarmIfNecessary(false, context);
        } catch (Exception e) {
            Dbg.println("Error in broadcast handling:" + e.toString());
        }
    }

    /**
     * Posts the type 1 notification with fixed text and skips both the Appirater wait check and
     * the SubscrDb lookup.
     */
    private void showAlarmIfNecessaryDebug(boolean bootup, Context context) {
        int type = 1;

        showNotification("Upgrade to i-Boating Pro?", "Upgrade to i-Boating Pro?",
                "You would soon need to upgrade to continue using full functionality of the App.",
                type, context);
    }

    public static void resetAlarmToNextTime(Context context) {
        resetAlarmToNextTime(context, DEFAULT_TIME_DELTA_IN_SECS);
    }

    /**
     * Uses request code 0 and an identical explicit intent each time, so the PendingIntent matches
     * and AlarmManager.set replaces any alarm already pending for this receiver instead of adding
     * another.
     */
    private static void resetAlarmToNextTime(Context context, long timeDeltaInSecs) {
        // set an AlarmManager
        PendingIntent pi = PendingIntent.getBroadcast(context, 0,
                new Intent(context, MyAlarmBroadCastReceiver.class), NotificationUtil.addImmutabilityFlag(0));
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The multiplication is done in long, so with the default it adds 10800 * 1000 =
        // 10,800,000 ms to the current wall-clock time.
        long nextAlarm = System.currentTimeMillis() + timeDeltaInSecs * 1000;
        // RTC_WAKEUP fires on wall-clock time and wakes the device. On newer Android versions
        // set() is inexact, so delivery can come later than requested.
        am.set(AlarmManager.RTC_WAKEUP, nextAlarm, pi);
    }

    /**
     * Cached per receiver instance, so a fresh instance calls NotificationUtil again on its first
     * notification.
     */
    private void createNotifcationChannelifNecessary(Context context) {
        if (mChannelId == null) {
            mChannelId = NotificationUtil.createNotificationChannelFolioUpdates(context);
        }
    }

    Notification getNotification(String tickerText, String title, String text,
                                 int type, Context context) {
        createNotifcationChannelifNecessary(context);

        // The PendingIntent to launch our activity if the user selects this notification
        Intent intent = new Intent(context, HelloActivity.class);
        // The type is mapped to a mode string, which HelloActivity receives. key and name are
        // always empty here.
        String mode = HelloActivity.PeriodicNotifModeTypeToString(type);
        intent.putExtra("mode", mode);
        intent.putExtra("key", "");
        intent.putExtra("name", "");
        // Request code 0 with FLAG_UPDATE_CURRENT updates the existing PendingIntent's extras, so
        // tapping an older notification delivers the most recent mode.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, NotificationUtil.addImmutabilityFlag(PendingIntent.FLAG_UPDATE_CURRENT));

        // Set the info for the views that show in the notification panel.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, mChannelId);
        builder.setSmallIcon(R.drawable.berryski_icon_notif); // the status icon
        builder.setTicker(tickerText); // the status text
        builder.setContentTitle(title);
        builder.setContentText(text);  // the contents of the entry
        builder.setContentIntent(contentIntent); // The intent to send when the entry is clicked
        builder.setOngoing(false);

        Notification notification = builder.getNotification();
        // Adds sound, vibration and auto-cancel on top of the builder's settings. On channel-based
        // Android versions, sound and vibration come from the channel settings instead.
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.defaults |= Notification.DEFAULT_VIBRATE;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        Dbg.println("mbgl:mode=" + mode);

        return notification;
    }

    private void showNotification(String tickerText, String title, String text,
                                  int type, Context context) {
        Dbg.println("mbgl:PeriodicNotifService.showNotification");

        Notification notification = getNotification(tickerText, title, text,
                type, context);

        // Send the notification.
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(MY_NOTIF_ID, notification);
    }

    private void showAlarmIfNecessary(boolean bootup, Context context) {
        Dbg.println("mbgl:PeriodicNotifService.showAlarmIfNecessary");

        // Always false from onReceive.
        if (bootup) {
            return;
        }
        Appirater appr = getAppirater(context);
        // This check runs before the SubscrDb lookup, so the database is not queried while the
        // wait time is still running.
        if (appr.hasPeriodicNotificationWaitTimeExpired() == false) {
            // too soon, skip showing
            Dbg.println("mbgl:PND:skip");
            return;
        }
        Vector unsubsIO = new Vector();
        Vector purExpIO = new Vector();
        SubscrDb sdb = SubscrDb.getInstance();
        int notificationTypeType = sdb.notificationTypeRequired(unsubsIO, purExpIO);
        // Type 0 means nothing to show. Returning here leaves the shown time unchanged, so the
        // next alarm checks again.
        if (notificationTypeType == 0) {
            return;
        }

        String baseAppName = AppType.getAppNameBase();

        String title = "";
        String text = "";
        String tickerText = "";

        // Types 1 and 2 prompt an upgrade; 3 and 4 announce next-year updates and differ only in a
        // trailing period. Any other nonzero type reaches showNotification with all three strings
        // empty.
        switch (notificationTypeType) {
            case 1:
                tickerText = "Upgrade to " + baseAppName + " Pro?";
                title = "Upgrade to " + baseAppName + " Pro?";
                text = "You would soon need to upgrade to continue using full functionality of the App.";
                break;
            case 2:
                tickerText = "Upgrade to " + baseAppName + " Pro?";
                title = "Upgrade to " + baseAppName + " Pro?";
                text = "You need to upgrade to continue using full functionality of the App.";
                break;
            case 3:
                tickerText = "Updates for next year.";
                title = "Updates for next year.";
                text = "Updates are available for next year. Please click for details";
                break;
            case 4:
                tickerText = "Updates for next year";
                title = "Updates for next year";
                text = "Updates are available for next year. Please click for details";
                break;
            default:
                break;
        }

        showNotification(tickerText, title, text, notificationTypeType, context);
        // Recorded only after posting, so the next wait-time check measures from this
        // notification.
        appr.setPeriodicNotificationShownTime(System.currentTimeMillis());
    }

    private Appirater getAppirater(Context context) {
        if (_apiRater == null) {
            _apiRater = new Appirater(context);
        }

        return _apiRater;
    }
};
