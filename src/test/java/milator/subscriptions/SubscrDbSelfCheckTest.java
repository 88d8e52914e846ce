package milator.subscriptions;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import milator.storage.DeviceContext;
import milator.util.Dbg;

/**
 * The first commit's own self-check of the subscription rules behind every licence gate (GPS
 * features, network maps, number of states, purchase and rate buttons, expiry notifications). It
 * reports through Dbg.println, so the lines are collected here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SubscrDbSelfCheckTest.ShadowDbg.class, instrumentedPackages = "milator.util")
public class SubscrDbSelfCheckTest {

    @Implements(Dbg.class)
    public static class ShadowDbg {
        static final List<String> LINES = new ArrayList<String>();

        @Implementation
        public static void println(String s) {
            LINES.add(s);
        }
    }

    @Test
    public void testSubscrDbReportsEveryCheckPassed() {
        DeviceContext.prepareDeviceContextNoUI(RuntimeEnvironment.getApplication());
        ShadowDbg.LINES.clear();

        SubscrDbTest.testSubscrDb();

        List<String> failed = new ArrayList<String>();
        int passed = 0;
        for (String line : ShadowDbg.LINES) {
            if (line.toLowerCase().contains("failed")) {
                failed.add(line);
            } else if (line.toLowerCase().contains("passed")) {
                passed++;
            }
        }
        assertEquals(new ArrayList<String>(), failed);
        assertEquals(64, passed);
    }
}
