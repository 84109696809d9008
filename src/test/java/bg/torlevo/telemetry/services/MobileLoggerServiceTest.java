/*
 * Runs MobileLoggerService under Robolectric, with a shadowed LocationManager feeding NMEA
 * sentences, GNSS status and fixes. It checks what lands under the app's external files dir: the
 * deviceid file, NMEA logs in logs, and zip bundles in bundles/builtin. Local broadcasts for the
 * three service actions are collected in arrival order, and notification text is read from the
 * shadow NotificationManager. startService builds the service from the intent that
 * MobileLoggerService.start sends, then waits until its logger thread listens and its worker
 * sleeps. After that, send and idle drive the logger thread's looper by hand. The last two tests
 * use MobileBundleManager directly, without the service.
 */
package bg.torlevo.telemetry.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import bg.torlevo.telemetry.Util;
import bg.torlevo.telemetry.bundles.MobileBundleManager;
import bg.torlevo.telemetry.remote.RestApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
public class MobileLoggerServiceTest {
    /**
     * The two RMC sentences differ in the status field, A versus V. The tests rely on that
     * difference to decide what gets logged.
     */
    private static final String RMC_ACTIVE = "$GPRMC,123519,A,4807.038,N,01131.000,E,022.4,084.4,230394,003.1,W*6A\r\n";
    private static final String RMC_VOID = "$GPRMC,123520,V,,,,,,,230394,,*33\r\n";
    private static final String GGA = "$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47\r\n";
    private static final String GSA = "$GPGSA,A,3,04,05,,09,12,,,24,,,,,2.5,1.3,2.1*39\r\n";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver registered in setUp, which runs on the main looper. awaitBroadcast
     * idles that looper while polling.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private ServiceController<MobileLoggerService> controller;
    private ShadowLocationManager locationManager;
    /**
     * Looper of the NMEALoggerThread found in startService. idle runs its queued NMEA and location
     * callbacks.
     */
    private Looper loggerLooper;
    private File filesDir;

    @Before
    public void setUp() {
        // Location permission is granted before any service starts. ANDROID_ID "ab12" yields the
        // device id "M-AB12" checked later.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "ab12");
        // Root folder that the deviceid file, logs and bundles/builtin are read from in every
        // test.
        filesDir = app.getExternalFilesDir(null);
        IntentFilter filter = new IntentFilter(MobileLoggerService.MOBILE_LOGGER_SERVICE_AUTO_BUNDLE_GENERATED_ACTION);
        filter.addAction(MobileLoggerService.MOBILE_LOGGER_SERVICE_MANUAL_BUNDLE_GENERATED_ACTION);
        filter.addAction(MobileLoggerService.MOBILE_LOGGER_SERVICE_SHUTDOWN_ACTION);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // A test that already destroyed the service sets controller to null, which skips a second
        // destroy here.
        if (controller != null) {
            controller.destroy();
        }
    }

    @Test
    public void recordWritesDeviceIdAndActiveNmeaSentences() throws Exception {
        NMEALoggerThread thread = startService();
        assertEquals("M-AB12", read(new File(filesDir, "deviceid")));
        Notification foreground = shadowOf(controller.get()).getLastForegroundNotification();
        assertEquals("Recording your adventure...", foreground.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // Of these seven sentences, only RMC_ACTIVE, GGA, GSA reach the log. The leading GGA comes
        // before any active RMC, and RMC_VOID and everything after it are dropped. The message
        // count is 1.
        send(GGA, RMC_ACTIVE, GGA, GSA, RMC_VOID, GGA, GSA);
        assertEquals(1, thread.getNmeaMessagesCount());
        File[] logs = logsDir().listFiles();
        assertEquals(1, logs.length);
        // The log name is 36 hex-and-hyphen characters followed by "-nmea.log".
        assertTrue(logs[0].getName().matches("[0-9a-f-]{36}-nmea\\.log"));
        // The log is closed before it is read back and must hold exactly the three kept sentences.
        thread.closeLogFile();
        assertEquals(RMC_ACTIVE + GGA + GSA, read(logs[0]));

        // The device id file is written once: a later id does not replace it.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "cd34");
        Robolectric.buildService(MobileLoggerService.class).create();
        assertEquals("M-AB12", read(new File(filesDir, "deviceid")));
    }

    @Test
    public void scheduledBundleIsGeneratedAtOnceAndNotifies() throws Exception {
        // This log exists before the service starts. It must be bundled with deviceid in the
        // start-up round, announced by the first broadcast, and deleted from logs.
        File oldLog = new File(logsDir(), "old-nmea.log");
        write(oldLog, RMC_ACTIVE);
        startService();

        assertEquals(MobileLoggerService.MOBILE_LOGGER_SERVICE_AUTO_BUNDLE_GENERATED_ACTION, awaitBroadcast(0).getAction());
        assertEntries(singleBundle(), "deviceid", "old-nmea.log");
        assertFalse(oldLog.exists());
        // The "Last bundle:" line arrives later than the broadcast, hence the wait. No satellites
        // or points have been reported, so both counts read 0.
        await(() -> notificationText().contains("Last bundle:"));
        assertTrue(notificationText().startsWith("Satellites in view: 0   Point count: 0"));
    }

    @Test
    public void manualBundleClosesCurrentLogAndNextFixOpensNewOne() throws Exception {
        startService();
        // Two of the three satellites are flagged as used in fix, and the notification later
        // reports 2 satellites in view.
        locationManager.simulateGnssStatus(new GnssStatus.Builder()
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 4, 30, 45, 90, true, true, true, false, 0, false, 0)
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 5, 30, 45, 90, true, true, true, false, 0, false, 0)
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 9, 30, 45, 90, true, true, false, false, 0, false, 0)
                .build());
        send(RMC_ACTIVE);
        String firstLog = logsDir().listFiles()[0].getName();

        // onBind returns a LocalBinder whose getService is the running instance, so generateBundle
        // runs on that instance.
        MobileLoggerService service = ((MobileLoggerService.LocalBinder) controller.get().onBind(null)).getService();
        service.generateBundle();

        // Index 0 holds the start-up round's broadcast, so the manual bundle's broadcast is the
        // second one.
        assertEquals(MobileLoggerService.MOBILE_LOGGER_SERVICE_MANUAL_BUNDLE_GENERATED_ACTION, awaitBroadcast(1).getAction());
        // The log opened by the first active RMC is closed into the bundle.
        assertEntries(singleBundle(), "deviceid", firstLog);
        assertTrue(notificationText().startsWith("Satellites in view: 2   Point count: 1"));
        // The next active RMC opens a log with a new name, leaving one file in logs.
        send(RMC_ACTIVE);
        File[] logs = logsDir().listFiles();
        assertEquals(1, logs.length);
        assertNotEquals(firstLog, logs[0].getName());
    }

    @Test
    public void stopBundlesOpenLogAndReportsDistance() throws Exception {
        NMEALoggerThread thread = startService();
        send(RMC_ACTIVE);
        String log = logsDir().listFiles()[0].getName();
        // The two fixes are 0.027 degrees of longitude apart at latitude 42 and 10 seconds apart.
        // That is about 0.027 × 111.32 × cos 42° ≈ 2.23 km, which is reported as 2 km on shutdown.
        locationManager.simulateLocation(location(42.0, 23.0, 0));
        locationManager.simulateLocation(location(42.0, 23.027, 10000));
        idle();

        // stop only records a stop request in the shadow. The controller then destroys the service
        // by hand and is cleared so tearDown skips it.
        MobileLoggerService.stop(app);
        assertEquals(MobileLoggerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        controller.destroy();
        controller = null;

        // Destroying the service must end the logger thread within 5 seconds and bundle the
        // still-open log.
        thread.join(5000);
        assertFalse(thread.isAlive());
        assertEntries(singleBundle(), "deviceid", log);
        Intent shutdown = awaitBroadcast(1);
        assertEquals(MobileLoggerService.MOBILE_LOGGER_SERVICE_SHUTDOWN_ACTION, shutdown.getAction());
        // The default true makes a missing FAILED extra fail the assertion, so only an explicit
        // false passes.
        assertFalse(shutdown.getBooleanExtra(MobileLoggerService.FAILED, true));
        assertEquals("Recorded a total distance of 2 km.", notificationText());
    }

    @Test
    public void bundleHoldsFinishedLogsDeviceIdAndDebugFileButNotCurrentLog() throws Exception {
        MobileBundleManager manager = Util.createMobileBundleManager(app, new RestApi("http://localhost"));
        // Checks that the files dir lies under a temporary path before the test writes and deletes
        // files there.
        assertTrue(filesDir.getAbsolutePath().contains("tmp"));
        write(new File(filesDir, "deviceid"), "M-AB12");
        write(new File(filesDir, "debug"), "debug");
        write(new File(logsDir(), "a-nmea.log"), RMC_ACTIVE);
        write(new File(logsDir(), "b-nmea.log"), RMC_ACTIVE);
        // b-nmea.log is marked as the current log, so generate must leave it in place.
        manager.setCurrentLogFilename("b-nmea.log");
        // checkSchedule is true while a finished log waits and false once it has been bundled.
        assertTrue(manager.checkSchedule());

        manager.generate();

        // The bundle takes the finished log plus the debug and deviceid files from the files dir,
        // but not the current log.
        assertEntries(singleBundle(), "a-nmea.log", "debug", "deviceid");
        assertFalse(new File(logsDir(), "a-nmea.log").exists());
        assertTrue(new File(logsDir(), "b-nmea.log").exists());
        assertFalse(manager.checkSchedule());
    }

    @Test
    public void bundleIsMadeWithoutDeviceIdAndOnlyFinishedBundlesArePending() throws Exception {
        write(new File(filesDir, "deviceid"), "");
        MobileBundleManager manager = Util.createMobileBundleManager(app, new RestApi("http://localhost"));
        // deviceid exists while the manager is built but is gone before generate, so the bundle
        // holds only the log.
        new File(filesDir, "deviceid").delete();
        write(new File(logsDir(), "a-nmea.log"), RMC_ACTIVE);

        manager.generate();

        File bundle = singleBundle();
        assertEntries(bundle, "a-nmea.log");
        // A .tmp file beside the zip is not listed as pending. Only the finished .zip is.
        write(new File(bundle.getParentFile(), "20240101_120000_1.tmp"), "partial");
        assertEquals(Arrays.asList(bundle), manager.getPendingBundles());
        for (File file : bundle.getParentFile().listFiles()) {
            file.delete();
        }
        // With the bundle folder itself removed, the pending list is empty rather than an error.
        bundle.getParentFile().delete();
        assertTrue(manager.getPendingBundles().isEmpty());
    }

    private NMEALoggerThread startService() {
        MobileLoggerService.start(app);
        Intent intent = shadowOf(app).getNextStartedService();
        // Loopers that existed before the service, so newThread can pick out the ones it creates.
        List<Looper> earlier = new ArrayList<>(ShadowLooper.getAllLoopers());
        // Built from the intent that start sent, so the service sees the same intent in onCreate
        // and startCommand.
        controller = Robolectric.buildService(MobileLoggerService.class, intent).create();
        locationManager = shadowOf((LocationManager) controller.get().getSystemService(Context.LOCATION_SERVICE));
        // Location and the GPS provider are enabled before startCommand.
        locationManager.setLocationEnabled(true);
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        controller.startCommand(0, 1);
        // Ready once the logger thread listens and the service's loop sleeps after its first bundle.
        await(() -> !locationManager.getLocationUpdateListeners().isEmpty()
                && newThread(earlier, IntentService.class).getState() == Thread.State.TIMED_WAITING);
        NMEALoggerThread loggerThread = (NMEALoggerThread) newThread(earlier, NMEALoggerThread.class);
        // The logger thread's looper is kept so send and idle can run its queue from the test
        // thread.
        loggerLooper = ShadowLooper.getAllLoopers().stream().filter(l -> l.getThread() == loggerThread).findFirst().get();
        return loggerThread;
    }

    /** The thread of a looper started after the given ones, a logger thread or a service's worker. */
    private static Thread newThread(List<Looper> earlier, Class<?> kind) {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            Thread thread = looper.getThread();
            // A logger thread is matched by type. An IntentService worker is matched by its thread
            // name, which begins with "IntentService".
            if (!earlier.contains(looper) && (kind.isInstance(thread) || thread.getName().startsWith(kind.getSimpleName()))) {
                return thread;
            }
        }
        // When nothing matches, the current thread is returned. It is not TIMED_WAITING, so await
        // keeps polling instead of failing at once.
        return Thread.currentThread();
    }

    private void send(String... sentences) {
        for (String sentence : sentences) {
            // Each sentence is queued with timestamp 0. The loop is followed by one idle that runs
            // them all on the logger looper.
            locationManager.simulateNmeaMessage(sentence, 0);
        }
        idle();
    }

    private void idle() {
        shadowOf(loggerLooper).idle();
    }

    private static Location location(double lat, double lng, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(time);
        // Elapsed realtime mirrors the millisecond time in nanoseconds, so 10000 ms becomes
        // 10,000,000,000 ns.
        location.setElapsedRealtimeNanos(time * 1000000);
        return location;
    }

    private Intent awaitBroadcast(int index) {
        await(() -> broadcasts.size() > index);
        return broadcasts.get(index);
    }

    private String notificationText() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> all = shadowOf(manager).getAllNotifications();
        // Only the first notification's EXTRA_TEXT is read, and the result is an empty string when
        // none is posted.
        return all.isEmpty() ? "" : String.valueOf(all.get(0).extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** Waits up to 10 seconds for the condition, running the main looper meanwhile. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            // The main looper is idled on each pass so broadcasts and notifications posted there
            // are delivered.
            ShadowLooper.idleMainLooper();
            // Fails with "timed out" once 10 seconds pass without the condition becoming true.
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt turns into an AssertionError so the test fails instead of hanging.
                throw new AssertionError(e);
            }
        }
    }

    private File logsDir() {
        return new File(filesDir, "logs");
    }

    private File singleBundle() {
        // Requires exactly one bundle.
        File[] bundles = new File(filesDir, "bundles/builtin").listFiles();
        assertEquals(1, bundles.length);
        // The bundle name must be 8 digits, underscore, 6 digits, underscore, a number, and
        // ".zip".
        assertTrue(bundles[0].getName().matches("\\d{8}_\\d{6}_\\d+\\.zip"));
        return bundles[0];
    }

    private static void assertEntries(File zip, String... expected) throws IOException {
        List<String> names = new ArrayList<>();
        try (ZipFile file = new ZipFile(zip)) {
            for (Enumeration<? extends ZipEntry> e = file.entries(); e.hasMoreElements(); ) {
                names.add(e.nextElement().getName());
            }
        }
        // Both lists are sorted, so zip entry order does not matter. Note that the caller's
        // expected array is sorted in place.
        names.sort(null);
        Arrays.sort(expected);
        assertEquals(Arrays.asList(expected), names);
    }

    private static void write(File file, String text) throws IOException {
        // Creates the logs or other parent folders on the first write.
        file.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(text);
        }
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()));
    }
}
