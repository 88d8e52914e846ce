/*
 * Runs as a started service that checks whether to post a reminder notification, then stops
 * itself. onDestroy schedules an alarm to start the service again three hours later, so each run
 * leads to the next. A start whose intent carries mode "bootup" skips the notification. The
 * gating, the text selection and the construction of the notification that opens HelloActivity
 * follow the same steps as MyAlarmBroadCastReceiver, sharing the same notification id.
 */
package milator.periodicnotifs;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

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

public class PeriodicNotifService extends Service {

    /**
     * Same id as MyAlarmBroadCastReceiver, so notifications from either replace one another.
     */
    private static final int MY_NOTIF_ID = 7;
    /**
     * 3 * 60 = 180 minutes.
     */
    private static final double ALARM_PERIOD_IN_MINUTES = (double) (3 * 60.0); // 3 hours;

    public static final String MODE = "mode";
    public static final String BOOTUP_MODE = "bootup";

    private String mChannelId = null;
    private Appirater _apiRater = null;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Dbg.println("mbgl:PeriodicNotifService.onStartCommand");
        // Unlike the receiver, a failed preparation is only logged and the check still runs.
        if (!DeviceContext.prepareDeviceContextNoUI(this)) {
            Dbg.println("mbgl:PeriodicNotifService:An error occured preparing DeviceContext. The app will not work correctly.");
        }

        boolean bootup = false;
        Bundle bundle = null;
        // Intents that are null, have no extras, have no mode, or have any mode other than
        // BOOTUP_MODE are all treated as a normal run.
        if (intent != null) {
            bundle = intent.getExtras();
            if (bundle != null) {
                String mode = bundle.getString(MODE);
                if (mode != null) {
                    if (mode.equals(BOOTUP_MODE)) {
                        bootup = true;
                    }
                }
            }
        }

        showAlarmIfNecessary(bootup);
        // stopSelf leads to onDestroy, which schedules the next start.
        stopSelf();
        return START_NOT_STICKY;        // start it after destruction only if there is a pending start
    }

    @Override
    public void onDestroy() {
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Dbg.println("mbgl:PeriodicNotifService.onDestroy");
        // 180 * 60 * 1000 = 10,800,000 ms, well within int range before it is added to the long
        // timestamp.
        long nextAlarm = System.currentTimeMillis() + (int) (ALARM_PERIOD_IN_MINUTES * 60.0 * 1000);
        // Request code 0 and an identical intent mean this replaces any pending alarm for the
        // service. The intent carries no mode extra, so alarm-triggered starts never count as
        // bootup.
        am.set(AlarmManager.RTC_WAKEUP, nextAlarm,
                PendingIntent.getService(this, 0, new Intent(this, PeriodicNotifService.class),
                        NotificationUtil.addImmutabilityFlag(0)));
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // The service is start-only and does not support binding.
        return null;
    }

    private void showAlarmIfNecessary(boolean bootup) {

        Dbg.println("mbgl:PeriodicNotifService.showAlarmIfNecessary");

        if (bootup) {
            return;
        }
        Appirater appr = getAppirater();
        if (appr.hasPeriodicNotificationWaitTimeExpired() == false) {
            // too soon, skip showing
            Dbg.println("mbgl:PND:skip");
            return;
        }
        Vector unsubsIO = new Vector();
        Vector purExpIO = new Vector();
        SubscrDb sdb = SubscrDb.getInstance();
        int notificationTypeType = sdb.notificationTypeRequired(unsubsIO, purExpIO);
        if (notificationTypeType == 0) {
            return;
        }

        String baseAppName = AppType.getAppNameBase();

        String title = "";
        // Preset text is used by cases 3 and 4, which change only the title and ticker. The
        // default branch clears all three strings.
        String text = "Updates are available for next year. Please click for details";
        String tickerText = "Updates for next year";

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
                break;
            case 4:
                tickerText = "Updates for next year";
                title = "Updates for next year";
                break;
            default:
                tickerText = "";
                title = "";
                text = "";
                break;
        }

        showNotification(tickerText, title, text, notificationTypeType);
        // Recorded after posting, so the next Appirater wait-time check measures from this
        // notification.
        appr.setPeriodicNotificationShownTime(System.currentTimeMillis());
    }

    private Appirater getAppirater() {
        if (_apiRater == null) {
            _apiRater = new Appirater(this);
        }

        return _apiRater;
    }

    /**
     * Cached for the life of the service instance; each new instance asks NotificationUtil again.
     */
    private void createNotifcationChannelifNecessary() {
        if (mChannelId == null) {
            mChannelId = NotificationUtil.createNotificationChannelFolioUpdates(this);
        }
    }

    Notification getNotification(String tickerText, String title, String text,
                                 int notifType) {
        createNotifcationChannelifNecessary();

        // The PendingIntent to launch our activity if the user selects this notification
        Intent intent = new Intent(this, HelloActivity.class);
        String mode = HelloActivity.PeriodicNotifModeTypeToString(notifType);
        intent.putExtra("mode", mode);
        intent.putExtra("key", "");
        intent.putExtra("name", "");
        // FLAG_UPDATE_CURRENT with request code 0 makes any earlier notification's tap deliver the
        // latest mode.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, NotificationUtil.addImmutabilityFlag(PendingIntent.FLAG_UPDATE_CURRENT));

        // Set the info for the views that show in the notification panel.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, mChannelId);
        builder.setSmallIcon(R.drawable.berryski_icon_notif); // the status icon
        builder.setTicker(tickerText); // the status text
        builder.setContentTitle(title);
        builder.setContentText(text);  // the contents of the entry
        builder.setContentIntent(contentIntent); // The intent to send when the entry is clicked
        builder.setOngoing(false);

        Notification notification = builder.getNotification();
        // Adds sound, vibration and auto-cancel on tap. On channel-based Android versions, sound
        // and vibration follow the channel instead.
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.defaults |= Notification.DEFAULT_VIBRATE;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        Dbg.println("mbgl:mode=" + mode);

        return notification;
    }

    private void showNotification(String tickerText, String title, String text,
                                  int notifType) {
        Dbg.println("mbgl:PeriodicNotifService.showNotification");

        Notification notification = getNotification(tickerText, title, text,
                notifType);

        // Send the notification.
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting again with id 7 replaces whatever notification currently has that id.
        nm.notify(MY_NOTIF_ID, notification);
    }
}
