/*
 * Drives LoginActivity under Robolectric against a PortalStub started on a free port. The api_url
 * preference points at that portal, and a user is registered through RestApi before the activity
 * is built. The tests cover three cases: a login that stores the session id and username, a failed
 * login that stores nothing, and the permission gate on the start button followed by the upload
 * button. logIn is public and static so AppStart can reuse it to print the status.
 */
package bg.torlevo.telemetry;

import static bg.torlevo.telemetry.services.MobileLoggerServiceTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import bg.torlevo.telemetry.dom.DeviceType;
import bg.torlevo.telemetry.remote.RestApi;
import bg.torlevo.telemetry.remote.RestApiTest;
import bg.torlevo.telemetry.services.MobileLoggerService;
import bg.torlevo.telemetry.services.TransferLogsService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;

import portal.PortalStub;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private PortalStub portal;
    private LoginActivity activity;

    @Before
    public void setUp() throws Exception {
        portal = new PortalStub(Files.createTempDirectory("bundles").toFile());
        portal.start(0);
        // commit writes the preference synchronously, so the URL is in place before setupActivity
        // creates the activity.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("api_url", portal.getUrl()).commit();
        // RestApiTest.call blocks until the portal answers, so the account exists before any login
        // is tried.
        RestApiTest.call(h -> new RestApi(portal.getUrl()).register(app, "Ana", "ana", "secret", h));
        activity = Robolectric.setupActivity(LoginActivity.class);
    }

    @After
    public void tearDown() {
        portal.stop();
    }

    /** Types the credentials, taps "Log in" and returns the status once the portal answered. */
    public static String logIn(LoginActivity activity, String username, String password) {
        ((EditText) activity.findViewById(R.id.username)).setText(username);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        // The click only sends the request. The status is filled later by the async callback.
        activity.findViewById(R.id.log_in).performClick();
        TextView status = activity.findViewById(R.id.status);
        // Polls until the status is non-empty, running the main looper so the callback can land.
        // It fails after 10 seconds.
        await(() -> status.getText().length() > 0);
        return status.getText().toString();
    }

    @Test
    public void logInStoresSessionAndUsername() {
        assertEquals("Logged in as ana", logIn(activity, "ana", "secret"));
        // Only the id's length is checked, since the portal generates the value.
        assertEquals(36, Util.getSessionId(app).length());
        assertEquals("ana", Util.getCurrentUsername(app));
    }

    @Test
    public void wrongPasswordShowsFailureAndStoresNothing() {
        assertEquals("Login failed: HTTP 401", logIn(activity, "ana", "wrong"));
        // Util returns empty strings, not null, when no login was ever stored.
        assertEquals("", Util.getSessionId(app));
        assertEquals("", Util.getCurrentUsername(app));
    }

    @Test
    public void buttonsStartRecordingOnceLocationIsGrantedAndUpload() {
        activity.findViewById(R.id.start_recording).performClick();
        // Permission is not yet granted, so the click requests it and starts no service.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // After the grant, a second click is needed, because the activity does not react to the
        // permission result.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.findViewById(R.id.start_recording).performClick();
        assertEquals(MobileLoggerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        activity.findViewById(R.id.upload_logs).performClick();
        Intent upload = shadowOf(app).getNextStartedService();
        assertEquals(TransferLogsService.class.getName(), upload.getComponent().getClassName());
        // With nothing cached, the upload intent carries BuiltIn under the "DeviceType" extra.
        assertEquals(DeviceType.BuiltIn, upload.getSerializableExtra("DeviceType"));
    }
}
