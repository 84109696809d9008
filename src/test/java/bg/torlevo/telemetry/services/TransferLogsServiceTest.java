/*
 * Robolectric tests run TransferLogsService against a PortalStub on a loopback port, which writes
 * each uploaded bundle into a temporary folder. setUp starts the stub, points the "api_url"
 * preference at it, registers and logs in a user to store a real session id, and records every
 * local broadcast sent with the service's upload action. Each test first writes placeholder zip
 * bundles into the app's external files folder. It then calls upload(), which starts the service
 * and waits for its final notification, and finally checks the folders, the received files and the
 * recorded broadcasts.
 */
package bg.torlevo.telemetry.services;

import static bg.torlevo.telemetry.services.MobileLoggerServiceTest.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import bg.torlevo.telemetry.Util;
import bg.torlevo.telemetry.dom.DeviceType;
import bg.torlevo.telemetry.remote.RestApi;
import bg.torlevo.telemetry.remote.RestApiTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import portal.PortalStub;

@RunWith(RobolectricTestRunner.class)
public class TransferLogsServiceTest {
    /**
     * Only the time part of the two names differs, so OLDER sorts first; the refusal test expects
     * the failure message to name OLDER.
     */
    private static final String OLDER = "20260101_090000_1.zip";
    private static final String NEWER = "20260101_100000_1.zip";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver registered in setUp; JUnit makes a new test instance per test, so
     * each test sees only its own broadcasts.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private PortalStub portal;
    private File received;

    @Before
    public void setUp() throws Exception {
        received = Files.createTempDirectory("received").toFile();
        portal = new PortalStub(received);
        portal.start(0);
        // commit() writes synchronously, so the service reads the stub's URL once it starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("api_url", portal.getUrl()).commit();
        // A real registration and login through RestApi, so the stored id is a session the stub
        // accepts.
        Util.setSessionId(app, RestApiTest.registerAndLogIn(new RestApi(portal.getUrl()), "ana", "secret"));
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter(TransferLogsService.UPLOAD_SERVICE_BROADCAST_ACTION));
    }

    @After
    public void tearDown() {
        // Each setUp starts a new stub on a free port, so each test must stop its own.
        portal.stop();
    }

    @Test
    public void uploadSendsBuiltInBundlesAndStoresThem() throws Exception {
        File bundles = bundles("bundles/builtin", NEWER, OLDER);

        assertEquals("Upload finished", upload(DeviceType.BuiltIn));

        // On success, every bundle has left the source folder and been moved under store/builtin.
        assertArrayEquals(new String[0], bundles.list());
        assertTrue(new File(app.getExternalFilesDir(null), "store/builtin/" + OLDER).isFile());
        assertTrue(new File(app.getExternalFilesDir(null), "store/builtin/" + NEWER).isFile());
        // The received copy starts with the same PK bytes that bundles() wrote.
        assertEquals("PK", new String(Files.readAllBytes(new File(received, OLDER).toPath())).substring(0, 2));
        assertEquals(2, broadcasts.size());
        // One progress broadcast per bundle, counting 1 and then 2.
        assertEquals(1, broadcasts.get(0).getIntExtra(TransferLogsService.PROGRESS, -1));
        assertEquals(2, broadcasts.get(1).getIntExtra(TransferLogsService.PROGRESS, -1));
        assertEquals(false, broadcasts.get(1).getBooleanExtra(TransferLogsService.FAILED, true));
    }

    @Test
    public void refusedSessionKeepsOldestBundleAndReportsFailure() throws Exception {
        File bundles = bundles("bundles/builtin", NEWER, OLDER);
        // "unknown" is not a session the stub has issued, so each authenticated call is refused
        // with 401.
        Util.setSessionId(app, "unknown");

        assertEquals("Upload failed", upload(DeviceType.BuiltIn));

        // After the refusal, both bundles remain in the source folder, and only one failure
        // broadcast is sent.
        assertEquals(2, bundles.list().length);
        assertEquals(1, broadcasts.size());
        assertTrue(broadcasts.get(0).getBooleanExtra(TransferLogsService.FAILED, false));
        assertTrue(broadcasts.get(0).getStringExtra(TransferLogsService.MESSAGE).startsWith(OLDER + " failed: "));
    }

    @Test
    public void uploadSendsExternalBundlesThroughDeviceBundleManager() throws Exception {
        File bundles = bundles("bundles/external", OLDER);

        assertEquals("Upload finished", upload(DeviceType.External));

        assertArrayEquals(new String[0], bundles.list());
        assertTrue(new File(app.getExternalFilesDir(null), "store/external/" + OLDER).isFile());
        assertTrue(new File(received, OLDER).isFile());
    }

    private File bundles(String dir, String... names) throws Exception {
        File folder = new File(app.getExternalFilesDir(null), dir);
        folder.mkdirs();
        for (String name : names) {
            // An empty zip: its end record alone.
            byte[] zip = new byte[22];
            // 'P', 'K', 5, 6 is the end-record signature; the 18 zero bytes that follow give zero
            // entries and no archive comment.
            zip[0] = 'P'; zip[1] = 'K'; zip[2] = 5; zip[3] = 6;
            Files.write(new File(folder, name).toPath(), zip);
        }
        return folder;
    }

    /** Runs the service as the host does and returns the title of its final notification. */
    private String upload(DeviceType deviceType) {
        TransferLogsService.start(app, deviceType);
        // Under Robolectric, start() only queues the intent. This line takes it back and runs
        // create and onStartCommand with flags 0 and start id 1.
        Robolectric.buildService(TransferLogsService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        String[] title = new String[1];
        // Waits until some notification's title begins with "Upload "; the one-element array lets
        // the lambda hand that title back.
        await(() -> {
            for (Notification notification : shadowOf(manager).getAllNotifications()) {
                title[0] = String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE));
                if (title[0].startsWith("Upload ")) {
                    return true;
                }
            }
            return false;
        });
        // Runs the tasks queued on the main looper, which delivers the pending local broadcasts to
        // the receiver before the test checks them.
        ShadowLooper.idleMainLooper();
        return title[0];
    }
}
