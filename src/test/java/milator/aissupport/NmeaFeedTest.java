/*
 * Checks NMEA input end to end, from a loopback socket to the values the app exposes. A daemon
 * thread serves fixed AIS and instrument sentences, and the preferences are pointed at it. Either
 * NmeaInstrumentsService or the location manager from LocationManagerFactory then reads that feed.
 * The service test polls the service's static lookups until both AIS static data and a water
 * temperature appear, checks the decoded values, then stops AIS and expects its state cleared. One
 * test parses an MWV sentence directly, with no socket.
 */
package milator.aissupport;

import static milator.JobTestSupport.*;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.location.LocationListener;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import net.sf.marineapi.nmea.parser.SentenceFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import dk.dma.enav.model.geometry.Position;

import milator.storage.DeviceContext;
import milator.storage.TrackStorePreferences;
import milator.util.Pair;

/**
 * The NMEA instruments over TCP: a local feed server on 127.0.0.1 sends AIS and NMEA lines to the
 * app's own reader (TrackStorePreferences host/port, NmeaConnectionManager, the service).
 */
@RunWith(RobolectricTestRunner.class)
public class NmeaFeedTest {
    /**
     * The second and third lines are the two fragments of one multi-part AIVDM message (total 2,
     * fragment numbers 1 and 2, sequence id 1). The static data can only appear once both have
     * been read. The feed thread sends each line with CRLF.
     */
    private static final String[] FEED = {
        "!AIVDM,1,1,,B,177KQJ5000G?tO`K>RA1wUbN0TKH,0*5C",                                      // type 1, MMSI 477553000
        "!AIVDM,2,1,1,A,577KQJ02;=`1I84;621<D61@E=@E:22222222216<PD::000004i@E531H888,0*25",   // type 5, "SEA TESTER"
        "!AIVDM,2,2,1,A,8888888880,2*1D",
        "$WIMWV,045.0,T,12.0,N,A*17",
        "$SDDPT,12.3,0.5,100*7F",
        "$YCMTW,17.5,C*0A",
        "$GPRMC,123519,A,4807.038,N,01131.000,E,022.4,084.4,230394,003.1,W*6A",
        "$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47",
    };

    /**
     * Kept so closeFeed can close it; the feed thread's loop checks isClosed and stops.
     */
    private ServerSocket _feed;

    @Before
    public void prepareStorage() {
        // as the app's activity does at start: the preferences live in its track directory
        assertTrue(DeviceContext.prepareDeviceContextNoUI(RuntimeEnvironment.getApplication()));
    }

    @After
    public void closeFeed() throws Exception {
        // Null when a test never started a feed, as in the MWV parsing test.
        if (_feed != null)
            _feed.close();
    }

    @Test
    public void aisTargetsAndInstrumentValuesComeFromTheTcpFeed() throws Exception {
        useFeedServer();
        NmeaInstrumentsService service = Robolectric.setupService(NmeaInstrumentsService.class);
        // AIS is started directly on the service here, not through the app's menu or dialogs.
        service.startAis();
        try {
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    Pair<AisTargetOverlay, AisTargetStaticInfo> t = NmeaInstrumentsService.getStaticDataAboutMmsi("477553000");
                    OnMapsScreenInstrumentsData d = new OnMapsScreenInstrumentsData();
                    NmeaInstrumentsService.copyRawInstrumentsData(d);
                    // Both conditions are needed because AIS and instrument data arrive
                    // independently. The test treats a NaN waterTemperature as not yet received.
                    return t != null && t.second != null && !Double.isNaN(d.waterTemperature);
                }
            });
            Pair<AisTargetOverlay, AisTargetStaticInfo> target = NmeaInstrumentsService.getStaticDataAboutMmsi("477553000");
            assertEquals("SEA TESTER", target.second.name);
            assertEquals("SEATTLE", target.second.destination);
            Position p = target.first.aisMessage.getValidPosition();
            assertEquals(47.5828, p.getLatitude(), 1e-3);
            assertEquals(-122.3458, p.getLongitude(), 1e-3);

            OnMapsScreenInstrumentsData d = new OnMapsScreenInstrumentsData();
            NmeaInstrumentsService.copyRawInstrumentsData(d);
            assertEquals(45.0, d.windDirectionTrue, 1e-9);
            // MWV speed 12.0 with unit N (knots) is stored in m/s: 12.0 × 1852 / 3600 = 6.173.
            assertEquals(6.173, d.windSpeed, 1e-3);
            assertEquals(12.3, d.waterDepth, 1e-9);
            assertEquals(17.5, d.waterTemperature, 1e-9);
            assertEquals(45.0, NmeaInstrumentsService.getWindDirection(), 1e-9);
        } finally {
            // In finally so that a failed assertion still stops AIS and its link.
            service.stopAis();
        }
        assertTrue(!NmeaInstrumentsService.getNmeaInstrumentsOn());
        // After stopAis the lookup gives null, so the target table is cleared as part of the stop.
        assertEquals(null, NmeaInstrumentsService.getStaticDataAboutMmsi("477553000"));
    }

    @Test
    public void windSpeedGivenInMetresPerSecondIsKept() {
        RawInstrumentsData data = new RawInstrumentsData();
        // Unit M means metres per second, so 7.5 passes through unconverted, unlike the knots case
        // above. The sentence has no checksum and goes straight to RawInstrumentsData.
        data.handleNonAisMessage(SentenceFactory.getInstance().createParser("$WIMWV,045.0,T,7.5,M,A"));
        OnMapsScreenInstrumentsData d = new OnMapsScreenInstrumentsData();
        data.copyData(d);
        assertEquals(7.5, d.windSpeed, 1e-9);
    }

    @Test
    public void gpsOverNmeaGivesLocationUpdates() throws Exception {
        useFeedServer();
        // 1 is the geolocator type the NMEA settings dialog stores when GPS over NMEA is checked
        // (InstrumentsJobsTest asserts this). With it set, the manager from the factory takes its
        // fixes from the feed.
        TrackStorePreferences.getInstance().setGeolocatorType(1);
        final List<Location> fixes = new ArrayList<Location>();
        LocationListener listener = new LocationListener() {
            public void onLocationChanged(Location location) {
                fixes.add(location);
            }
        };
        LocationManagerInterface lm = LocationManagerFactory.getLocationManager(RuntimeEnvironment.getApplication());
        lm.requestLocationUpdates("gps", 0, 0, listener);
        try {
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return !fixes.isEmpty();
                }
            });
        } finally {
            lm.removeUpdates(listener);
            // Reset in finally because the preference outlives the test, and other tests expect 0.
            TrackStorePreferences.getInstance().setGeolocatorType(0);
        }
        Location fix = fixes.get(0);
        assertEquals(1, fixes.size());
        // RMC positions are ddmm.mmm: 4807.038 gives 48 + 7.038/60 = 48.1173, and 01131.000 gives
        // 11 + 31/60 = 11.5167.
        assertEquals(48.1173, fix.getLatitude(), 1e-4);
        assertEquals(11.5167, fix.getLongitude(), 1e-4);
        // RMC speed is in knots while Location.getSpeed is in m/s: 22.4 × 1852 / 3600 ≈ 11.52.
        assertEquals(22.4 * 1852 / 3600, fix.getSpeed(), 1e-3);
        assertEquals(84.4, fix.getBearing(), 1e-3);
        // Checks that the fix time comes from the RMC date field and not the clock; Date.getYear
        // counts from 1900.
        assertEquals(1994, 1900 + new java.util.Date(fix.getTime()).getYear());
    }

    /**
     * Feed server: accepts one client and, as a live feed does, sends the lines again every 200 ms
     * until closed (20 s at most). The service drops what arrives before it enables its callbacks.
     */
    private void useFeedServer() throws Exception {
        // Port 0 lets the OS pick a free port, which is read back below with getLocalPort. The
        // socket is bound to loopback with a backlog of 1.
        final ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        // Makes accept throw after 20 s if nothing connects, so the thread cannot wait forever.
        server.setSoTimeout(20000);
        _feed = server;
        Thread t = new Thread(new Runnable() {
            public void run() {
                // try-with-resources closes both sockets when the loop ends. The empty catch
                // absorbs the exception raised when closeFeed closes the server, and write errors
                // after the reader goes away.
                try (ServerSocket s = server; Socket client = s.accept()) {
                    OutputStream out = client.getOutputStream();
                    long end = System.currentTimeMillis() + 20000;
                    while (!s.isClosed() && System.currentTimeMillis() < end) {
                        for (String line : FEED)
                            out.write((line + "\r\n").getBytes("US-ASCII"));
                        out.flush();
                        Thread.sleep(200);
                    }
                } catch (Exception e) {
                }
            }
        });
        // Daemon, so a feed that is still running cannot keep the JVM alive.
        t.setDaemon(true);
        t.start();
        TrackStorePreferences prefs = TrackStorePreferences.getInstance();
        // The service and the location manager read these link settings when they connect. accept
        // blocks until then, so setting them after the thread starts is fine.
        prefs.setNmeaLinkType(0);
        prefs.setAisHostName("127.0.0.1");
        prefs.setAisPort(server.getLocalPort());
    }

}
