/*
 * Exercises RestApi end to end against a fresh PortalStub on a free port for each test. Each
 * request goes through call, which runs it on a plain thread and records the status and body its
 * handler receives. Bodies are parsed with Gson into the dom types and checked field by field. The
 * tests walk three flows: the account lifecycle (register, log in, update, recover the password,
 * log out), the trip lifecycle (create, list, edit, close, delete), and trip stop creation. A last
 * test covers the reachability check. call and registerAndLogIn are public and static for reuse by
 * other tests.
 */
package bg.torlevo.telemetry.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import bg.torlevo.telemetry.dom.DeviceType;
import bg.torlevo.telemetry.dom.LogState;
import bg.torlevo.telemetry.dom.MapStyle;
import bg.torlevo.telemetry.dom.Point;
import bg.torlevo.telemetry.dom.RegistrationError;
import bg.torlevo.telemetry.dom.RegistrationResult;
import bg.torlevo.telemetry.dom.Session;
import bg.torlevo.telemetry.dom.TripLog;
import bg.torlevo.telemetry.dom.TripStop;
import bg.torlevo.telemetry.dom.TripStopType;
import bg.torlevo.telemetry.dom.User;
import bg.torlevo.telemetry.dom.UserUpdateError;
import bg.torlevo.telemetry.dom.UserUpdateResult;
import bg.torlevo.telemetry.dom.Vehicle;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Date;
import java.util.function.Consumer;

import portal.PortalStub;

@RunWith(RobolectricTestRunner.class)
public class RestApiTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Gson gson = new Gson();
    private PortalStub portal;
    private RestApi api;

    /** What a handler got: the HTTP status and the body. */
    public static final class Answer {
        /**
         * The fields stay 0 and null if neither callback runs before the join timeout.
         */
        public int status;
        public String body;
    }

    @Before
    public void setUp() throws Exception {
        portal = new PortalStub(Files.createTempDirectory("bundles").toFile());
        portal.start(0);
        api = new RestApi(portal.getUrl());
    }

    @After
    public void tearDown() {
        portal.stop();
    }

    /** Runs the request on a thread without a Looper, where RestApi answers synchronously. */
    public static Answer call(Consumer<AsyncHttpResponseHandler> request) throws InterruptedException {
        Answer answer = new Answer();
        // The handler writes the fields on the worker thread. Once join returns after the thread
        // ends, those writes are visible to the caller.
        Thread thread = new Thread(() -> request.accept(new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int status, Header[] headers, byte[] body) {
                answer.status = status;
                // A null body becomes an empty string, so callers can parse or compare it without
                // null checks.
                answer.body = body == null ? "" : new String(body);
            }

            @Override
            public void onFailure(int status, Header[] headers, byte[] body, Throwable error) {
                answer.status = status;
                answer.body = body == null ? "" : new String(body);
            }
        }));
        thread.start();
        // Waits at most 30 seconds. After a timeout, the Answer is returned as it stands.
        thread.join(30000);
        return answer;
    }

    /** Registers a user through RestApi, logs it in and returns the session id. */
    public static String registerAndLogIn(RestApi api, String username, String password) throws InterruptedException {
        call(h -> api.register(RuntimeEnvironment.getApplication(), "Rider", username, password, h));
        Answer login = call(h -> api.login(RuntimeEnvironment.getApplication(), username, password, h));
        // The session id comes from the login body. It is set on the api so later requests in the
        // test run as this user.
        String sessionId = new Gson().fromJson(login.body, Session.class).Id;
        api.setSessionId(sessionId);
        return sessionId;
    }

    @Test
    public void accountRegistersLogsInUpdatesRecoversAndLogsOut() throws Exception {
        RegistrationResult registered = gson.fromJson(call(h -> api.register(app, "Ana", "ana", "secret", h)).body, RegistrationResult.class);
        assertTrue(registered.Success);
        assertEquals(RegistrationError.None.getValue(), registered.Error);
        // A second registration with the same username fails with EmailAlreadyExists, even with
        // another name and password.
        RegistrationResult taken = gson.fromJson(call(h -> api.register(app, "Other", "ana", "x", h)).body, RegistrationResult.class);
        assertFalse(taken.Success);
        assertEquals(RegistrationError.EmailAlreadyExists.getValue(), taken.Error);

        Answer login = call(h -> api.login(app, "ana", "secret", h));
        assertEquals(200, login.status);
        api.setSessionId(gson.fromJson(login.body, Session.class).Id);
        User user = gson.fromJson(call(h -> api.getUser(h)).body, User.class);
        assertEquals("ana", user.Username);
        assertEquals("Ana", user.Name);
        // The user read back carries no password.
        assertNull(user.Password);

        // A wrong current password rejects the whole update with WrongPassword. The next call then
        // changes the name, password, profile username and map style together.
        UserUpdateResult wrong = gson.fromJson(call(h -> api.updateUser(app, "Ana B", "wrong", "newer", "flickr", 1, h)).body, UserUpdateResult.class);
        assertEquals(UserUpdateError.WrongPassword.getValue(), wrong.Error);
        UserUpdateResult updated = gson.fromJson(call(h -> api.updateUser(app, "Ana B", "secret", "newer", "flickr", MapStyle.Road.getValue(), h)).body, UserUpdateResult.class);
        assertTrue(updated.Success);
        user = gson.fromJson(call(h -> api.getUser(h)).body, User.class);
        assertEquals("Ana B", user.Name);
        assertEquals("flickr", user.Profile.FlickrUsername);
        assertEquals(MapStyle.Road.getValue(), user.Profile.MapStyle);
        // After the update, the old password gets 401 and the new one 200.
        assertEquals(401, call(h -> api.login(app, "ana", "secret", h)).status);
        assertEquals(200, call(h -> api.login(app, "ana", "newer", h)).status);

        // Recovery answers 204 for a known username and 404 for an unknown one.
        assertEquals(204, call(h -> api.recoverPassword(app, "ana", h)).status);
        assertEquals(404, call(h -> api.recoverPassword(app, "nobody", h)).status);

        // After logout the same session id is refused with 401.
        assertEquals(204, call(h -> api.logout(h)).status);
        assertEquals(401, call(h -> api.getUser(h)).status);

        // Cyrillic credentials must round-trip through register and login. A password differing in
        // one letter gets 401.
        call(h -> api.register(app, "Иван", "иван", "парола", h));
        assertEquals(401, call(h -> api.login(app, "иван", "пароли", h)).status);
        assertEquals(200, call(h -> api.login(app, "иван", "парола", h)).status);
    }

    @Test
    public void tripsAreCreatedListedClosedAndDeleted() throws Exception {
        registerAndLogIn(api, "ana", "secret");
        Vehicle[] vehicles = gson.fromJson(call(h -> api.getVehicles(h)).body, Vehicle[].class);
        // The vehicle's name, not an id, is what createTrip receives.
        assertEquals("Bicycle", vehicles[0].Name);

        TripLog trip = gson.fromJson(call(h -> api.createTrip(app, "Ride", vehicles[0].Name, DeviceType.External, true, new Date(), h)).body, TripLog.class);
        assertEquals("Ride", trip.Name);
        // A new trip is in state New, carries External's numeric code, is the active trip and is
        // the only trip listed.
        assertEquals(LogState.New.getValue(), trip.State);
        assertEquals(DeviceType.External.getValue(), trip.DeviceType);
        assertEquals(trip.Id, gson.fromJson(call(h -> api.getActiveTrip(h)).body, TripLog.class).Id);
        assertEquals(1, gson.fromJson(call(h -> api.getTrips(h)).body, TripLog[].class).length);

        // A Cyrillic name checks that editTrip round-trips non-ASCII text.
        trip.Name = "Разходка";
        assertEquals(200, call(h -> api.editTrip(app, trip, h)).status);
        assertEquals(200, call(h -> api.closeTrip(app, trip.Id, h)).status);
        // Once closed, the trip is no longer active (404) but is still listed, now Closed and with
        // the edited name.
        assertEquals(404, call(h -> api.getActiveTrip(h)).status);
        TripLog closed = gson.fromJson(call(h -> api.getTrips(h)).body, TripLog[].class)[0];
        assertEquals(LogState.Closed.getValue(), closed.State);
        assertEquals("Разходка", closed.Name);

        // Delete answers 204 and leaves the trip list empty.
        assertEquals(204, call(h -> api.deleteTrip(trip.Id, h)).status);
        assertEquals(0, gson.fromJson(call(h -> api.getTrips(h)).body, TripLog[].class).length);
    }

    @Test
    public void tripStopIsCreatedWithAStopType() throws Exception {
        registerAndLogIn(api, "ana", "secret");
        TripStopType[] types = gson.fromJson(call(h -> api.getStopTypes(h)).body, TripStopType[].class);
        assertEquals("Rest", types[0].Name);

        TripStop stop = new TripStop();
        // TripLogId 7 is not a trip created in this test, yet the stop is still created with a
        // positive Id.
        stop.TripLogId = 7;
        // The second stop type must come back named "Food".
        stop.Type = types[1];
        stop.Comment = "Lunch";
        stop.Location = new Point();
        stop.Location.Lat = 42.7;
        TripStop created = gson.fromJson(call(h -> api.createTripStop(app, stop, h)).body, TripStop.class);
        assertTrue(created.Id > 0);
        assertEquals("Food", created.Type.Name);
        assertEquals("Lunch", created.Comment);
        // A tolerance of 0 means the latitude must round-trip exactly.
        assertEquals(42.7, created.Location.Lat, 0);
    }

    @Test
    public void portalIsReachableOnlyWhileItListens() throws Exception {
        assertTrue(api.isPortalConnected(app));
        int closedPort;
        // The closed socket leaves a free port with no listener. A RestApi aimed at it must report
        // the portal as not connected.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        assertFalse(new RestApi("http://127.0.0.1:" + closedPort).isPortalConnected(app));
    }
}
