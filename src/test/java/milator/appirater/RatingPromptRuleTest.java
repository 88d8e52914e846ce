/*
 * Drives Appirater through its stored usage stats. storeStats writes first-use time, use count,
 * significant-event count and the installed version code into the app's rating SharedPreferences,
 * and then a new Appirater is asked on foreground whether to prompt. With first use set to now, no
 * prompt appears. With first use two days back and 8 uses, the first foreground call returns false
 * and the second returns true with a dialog shown.
 */
package milator.appirater;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import milator.storage.DeviceContext;
import milator.storage.TrackStorePreferences;
import milator.util.FileUtil;

/**
 * The rating prompt appears only once the app has been in use for the required days and map
 * views (defaults: 1 day, 10 views, 3 significant events), with the store's parameters applied.
 */
@RunWith(RobolectricTestRunner.class)
public class RatingPromptRuleTest {
    /**
     * One day in milliseconds: 24 × 3600 × 1000 = 86,400,000; the L suffix makes the product a
     * long.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    /**
     * Keys fud, ucm, sec and acv go into the file named package + "_rate". commit writes
     * synchronously, so the Appirater built next reads these values.
     */
    private static void storeStats(Application app, long firstUse, int uses, int sigEvents) throws Exception {
        int version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
        app.getSharedPreferences(app.getPackageName() + "_rate", Context.MODE_PRIVATE).edit()
                .putLong("fud", firstUse).putInt("ucm", uses).putInt("sec", sigEvents)
                .putInt("acv", version).commit();
    }

    @Test
    public void promptWaitsForDaysAndMapViews() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DeviceContext.prepareDeviceContextNoUI(app);
        // As the store would send them: no minimum of downloaded maps.
        FileUtil.writeStringToFile(TrackStorePreferences.getInstance().getRatingParamsDbFileUrl(),
                "<rpar min_maps=\"0\"></rpar>");

        storeStats(app, System.currentTimeMillis(), 20, 3);
        // 20 uses and 3 events are on hand, so only the same-day first use can be holding the
        // prompt back.
        assertFalse(new Appirater(app).appEnteredForeground(true));
        assertNull(ShadowDialog.getLatestDialog());

        storeStats(app, System.currentTimeMillis() - 2 * DAY, 8, 3);
        Appirater appirater = new Appirater(app);
        // Same instance called twice: no prompt on the first call, and a prompt with a showing
        // dialog on the second.
        assertFalse(appirater.appEnteredForeground(true));
        assertTrue(appirater.appEnteredForeground(true));
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt != null && prompt.isShowing());
    }
}
