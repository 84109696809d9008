package bg.torlevo.telemetry;

import android.app.Application;
import android.preference.PreferenceManager;

import bg.torlevo.telemetry.remote.RestApi;
import bg.torlevo.telemetry.remote.RestApiTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;

import portal.PortalStub;

/**
 * Starts the app in its host, outside the test suite: the portal stand-in, a user registered
 * through RestApi, LoginActivity and a login through its fields. Run: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PortalStub portal = new PortalStub(Files.createTempDirectory("bundles").toFile());
        // Port 0 lets the PortalStub pick a free port, and getUrl() then reports it.
        portal.start(0);
        // LoginActivity reads the portal address from the api_url preference, so it must be set
        // before the activity is created.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("api_url", portal.getUrl()).commit();
        RestApiTest.call(h -> new RestApi(portal.getUrl()).register(app, "Rider", "rider", "ride", h));

        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        // Prints the status text, e.g. "Logged in as rider".
        System.out.println(LoginActivityTest.logIn(activity, "rider", "ride"));
        portal.stop();
    }
}
