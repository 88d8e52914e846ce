/*
 * Runs the periodic expiry receiver twice for a trial subscription that starts now, and checks
 * what each run leaves. The first run must re-arm the alarm at least three hours ahead and post
 * notification 7, whose tap intent opens HelloActivity carrying the mode string for an expired
 * lite subscription. The second run follows after the notices are cleared and must post nothing.
 */
package milator.periodicnotifs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import milator.mbglintf.HelloActivity;
import milator.storage.DeviceContext;
import milator.subscriptions.SubscrDb;

/** The periodic expiry check: the alarm re-arms itself and posts one upgrade notice per wait period. */
@RunWith(RobolectricTestRunner.class)
public class ExpiryNotificationTest {

    @Test
    public void expiredTrialPostsNoticeThatReopensTheMapWithItsModeOnce() {
        Application app = RuntimeEnvironment.getApplication();
        DeviceContext.prepareDeviceContextNoUI(app);
        SubscrDb.getInstance().clearSubs();
        SubscrDb.getInstance().addSubscriptionToDb("hunting_trial", System.currentTimeMillis(), 0, 0);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

        long before = System.currentTimeMillis();
        new MyAlarmBroadCastReceiver().onReceive(app, new Intent());

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).peekNextScheduledAlarm();
        assertNotNull(alarm);
        // 3 * 3600 * 1000 ms is 10,800,000 ms, or three hours; before is taken ahead of onReceive
        // so the bound holds whatever time the receiver reads.
        assertTrue(alarm.triggerAtTime >= before + 3 * 3600 * 1000L);
        Notification n = shadowOf(nm).getNotification(7);
        assertNotNull(n);
        // The saved intent is the one wrapped in the notification's PendingIntent, so its
        // component and extras are what a tap delivers.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(HelloActivity.class.getName(), tap.getComponent().getClassName());
        String mode = HelloActivity.PeriodicNotifModeTypeToString(SubscrDb.LITE_SUBSCRIPTION_HAS_EXPIRED);
        assertFalse(mode.isEmpty());
        assertEquals(mode, tap.getStringExtra("mode"));

        // Clearing the posted notices means any notification 7 found afterwards could only come
        // from the second run.
        nm.cancelAll();
        new MyAlarmBroadCastReceiver().onReceive(app, new Intent());
        assertNull(shadowOf(nm).getNotification(7));
    }
}
