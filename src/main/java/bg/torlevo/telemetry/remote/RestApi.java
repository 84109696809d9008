package bg.torlevo.telemetry.remote;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.util.Log;

import bg.torlevo.telemetry.dom.DeviceType;
import bg.torlevo.telemetry.dom.LogState;
import bg.torlevo.telemetry.dom.TripLog;
import bg.torlevo.telemetry.dom.TripStop;
import bg.torlevo.telemetry.dom.User;
import bg.torlevo.telemetry.dom.UserProfile;
import bg.torlevo.telemetry.dom.Vehicle;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.Base64;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;

/**
 * Builds and sends the portal REST requests. Each call picks a client for the calling thread and
 * returns its RequestHandle, and results arrive through the given handler.
 */
public class RestApi {

    /**
     * Basic auth user name sent with the session id as the password for session endpoints.
     */
    private static final String SESSION_AUTH_USERNAME = "S";
    /**
     * Basic auth user name sent for device-authenticated uploads, with the encoded device id and
     * key as the password.
     */
    private static final String DEVICE_AUTH_USERNAME = "L";
    private static final String DEVICE_AUTH_SEPARATOR = ":";
    private static final String DEVICE_KEY = "fake_key";

    /**
     * The session id used with endpoints that require authentication
     */
    private String sessionId;
    private static final String LOG_TAG = "RestApi";
    /**
     * Request timeout of 5 min
     */
    private static final int HTTP_REQUEST_TIMEOUT = 300000;
    private static final int PING_TIMEOUT_MILLIS = 5000;

    private static final String POSTED_FILE_KEY = "bundle";
    private static final String POSTED_FILE_TYPE = "application/zip";

    /**
     * The scheme and host name to which REST requests should be sent to.
     */
    private final String httpUrl;

    /**
     * The Async client used when the calling thread has a Looper.
     */
    private AsyncHttpClient asyncClient;
    /**
     * A Sync client which is used when this api class is called from a thread without a Looper,
     * e.g. from an AsyncTask, and for bundle uploads.
     */
    private SyncHttpClient syncClient;
    /**
     * Only a 200 response counts as reachable in pingHttpUrl; other 2xx codes do not.
     */
    private static final int HTTP_OK = HttpURLConnection.HTTP_OK;

    private String deviceId;

    /**
     * Both clients share the same five minute timeout, so the choice between them never changes
     * how long a request may take.
     */
    public RestApi(String httpUrl) {
        this.httpUrl = httpUrl;
        asyncClient = new AsyncHttpClient();
        asyncClient.setTimeout(HTTP_REQUEST_TIMEOUT);

        syncClient = new SyncHttpClient();
        syncClient.setTimeout(HTTP_REQUEST_TIMEOUT);
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * Checks the configured base URL. It opens a blocking connection, so it must not run on the
     * main thread.
     */
    public boolean isPortalConnected(final Context ctx) {
        return pingHttpUrl(this.httpUrl, ctx);
    }

    /**
     * @param httpUrl The full http URL to ping
     * @return True if the http URL is reachable, false if the http URL is not reachable or is not
     * a http URL. False is also returned if a MalformedURLException file is thrown.
     */
    protected boolean pingHttpUrl(String httpUrl, Context ctx) {

        boolean reachable = false;
        ConnectivityManager connectivityManager =
                (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active connected network, the method returns false without making any request.
        NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            try {
                URL url = new URL(httpUrl);
                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                // A HEAD request fetches only the status line and headers, which keeps the check
                // cheap.
                con.setRequestMethod("HEAD");
                con.setRequestProperty("Connection", "close");
                // Only the connect wait is limited to five seconds; no read timeout is set here.
                con.setConnectTimeout(PING_TIMEOUT_MILLIS);
                //connect to the URL. This will immediately cause the following IOException to be thrown if the site is unreachable
                con.connect();
                int code = con.getResponseCode();
                if (code == HTTP_OK) {
                    //Reachable
                    reachable = true;
                }
            } catch (MalformedURLException ex) {
                Log.e(LOG_TAG, "Failed to ping url " + httpUrl, ex);
            } catch (IOException ex) {
                Log.d(LOG_TAG, "Pinging url " + httpUrl + " failed. Marking as unreachable.");
            }
        }
        return reachable;
    }


    /**
     * Both username and password are sent Base64 encoded in the JSON body. No basic auth is set
     * because no session exists yet.
     */
    public RequestHandle login(Context context, String username, String password,
                               AsyncHttpResponseHandler responseHandler) {

        User user = new User();
        user.Username = base64Encode(username);
        user.Password = base64Encode(password);
        AsyncHttpClient client = getClient();
        StringEntity httpEntity = new StringEntity(new Gson().toJson(user, User.class),
                ContentType.APPLICATION_JSON);
        RequestHandle handle = client.post(context, httpUrl + "/v1/auth", httpEntity,
                ContentType.APPLICATION_JSON.getMimeType(), responseHandler);
        return handle;
    }

    /**
     * Only the password is Base64 encoded here; the name and username go as plain text, unlike
     * login.
     */
    public RequestHandle register(Context context, String fullName, String username,
                                  String password, AsyncHttpResponseHandler responseHandler) {
        User user = new User();
        user.Name = fullName;
        user.Username = username;
        user.Password = base64Encode(password);
        AsyncHttpClient client = getClient();
        StringEntity httpEntity = new StringEntity(new Gson().toJson(user, User.class),
                ContentType.APPLICATION_JSON);
        RequestHandle handle = client.post(context, httpUrl + "/v1/users", httpEntity,
                ContentType.APPLICATION_JSON.getMimeType(), responseHandler);
        return handle;
    }

    /**
     * Id 0 is used in place of a real user id; the session credentials decide which user is
     * returned.
     */
    public RequestHandle getUser(AsyncHttpResponseHandler responseHandler) {
        AsyncHttpClient client = getClient();
        client.setBasicAuth(SESSION_AUTH_USERNAME, this.sessionId);
        RequestHandle handle = client.get(httpUrl + "/v1/users/" + "0", responseHandler);
        return handle;
    }

    public RequestHandle recoverPassword(Context context, String username,
                                         AsyncHttpResponseHandler responseHandler) {
        User user = new User();
        user.Username = username;
        AsyncHttpClient client = getClient();
        // The session id may be null before login, and it is sent as is.
        client.setBasicAuth(SESSION_AUTH_USERNAME, this.sessionId);
        StringEntity httpEntity = new StringEntity(new Gson().toJson(user, User.class),
                ContentType.APPLICATION_JSON);
        RequestHandle handle = client.put(context, httpUrl + "/v1/auth", httpEntity,
                ContentType.APPLICATION_JSON.getMimeType(), responseHandler);
        return handle;
    }

    /**
     * The old and new passwords are both encoded. A null password would reach getBytes and throw a
     * NullPointerException.
     */
    public RequestHandle updateUser(Context context, String fullName, String oldPassword,
                                    String newPassword, String flickrUserId, int mapStyle,
                                    AsyncHttpResponseHandler responseHandler) {
        UserProfile profile = new UserProfile();
        profile.FlickrUsername = flickrUserId;
        profile.MapStyle = mapStyle;

        User user = new User();
        user.Password = base64Encode(oldPassword);
        user.NewPassword = base64Encode(newPassword);
        user.Name = fullName;
        user.Profile = profile;
        AsyncHttpClient client = getClient();
        client.setBasicAuth(SESSION_AUTH_USERNAME, this.sessionId);
        StringEntity httpEntity = new StringEntity(new Gson().toJson(user, User.class),
                ContentType.APPLICATION_JSON);
        RequestHandle handle = client.put(context, httpUrl + "/v1/users/" + "0", httpEntity,
                ContentType.APPLICATION_JSON.getMimeType(), responseHandler);
        return handle;
    }


    /**
     * Ends the session given by the current session id.
     */
    public RequestHandle logout(AsyncHttpResponseHandler responseHandler) {
        AsyncHttpClient client = getClient();
        client.setBasicAuth(SESSION_AUTH_USERNAME, this.sessionId);
        RequestHandle handle = client.delete(httpUrl + "/v1/auth", responseHandler);
        return handle;
    }

    public RequestHandle createTrip(Context context, String tripName,
                                    String vehicleType, DeviceType deviceType,
                                    boolean sharedTrip, Date startTripDate,
                                    AsyncHttpResponseHandler responseHandler) {
        AsyncHttpClient client = getClient();
        TripLog tripLog = new TripLog();
        tripLog.Name = tripName;
        tripLog.Vehicle = new Vehicle();
        tripLog.Vehicle.Name = vehicleType;
        tripLog.DeviceType = deviceType.getValue();
        tripLog.Shared = sharedTrip;
        Calendar cal = Calendar.getInstance();
        // getOffset returns milliseconds and includes daylight saving at this moment; 10800000 ms
        // gives 180 minutes.
        int offsetFinalInMinutes = cal.getTimeZone().getOffset(new Date().getTime()) / 1000 / 60;
        // UtcOffset is sent in whole hours, PhotoCameraClockOffset in minutes.
        tripLog.UtcOffset = offsetFinalInMinutes / 60;
        tripLog.PhotoCameraClockOffset = offsetFinalInMinutes;

        StringEntity httpEntity = new StringEntity(new Gson().toJson(tripLog, TripLog.class),
                ContentType.APPLICATION_JSON);
        client.setBasicAuth(SESSION_AUTH_USERNAME, this.sessionId);
        RequestHandle handle = client.post(context, httpUrl + "/v1/trips", httpEntity,
                ContentType.APPLICATION_JSON.getMimeType(), responseHandler);
        return handle;
    }

    /**
     * Id 0 requests the active trip rather than a trip with a fixed id.
     */
    public RequestHandle getActiveTrip(AsyncHttpResponseHandler responseHandler) {
        AsyncHttpClient client = getClient();
        client.setBasicAuth(SESSION_AUTH_USERNAME, this.sessionId);
        RequestHandle handle = client.get(httpUrl + "/v1/trips/" + "0", responseHandler);
        return handle;
    }

    public RequestHandle getTrips(AsyncHttpResponseHandler responseHandler) {
        AsyncHttpClient client = getClient();
        client.setBasicAuth(SESSION_AUTH_USERNAME, this.sessionId);
        RequestHandle handle = client.get(httpUrl + "/v1/trips", responseHandler);
        return handle;
    }

    public RequestHandle deleteTrip(int tripId, AsyncHttpResponseHandler responseHandler) {
        AsyncHttpClient client = getClient();
        client.setBasicAuth(SESSION_AUTH_USERNAME, this.sessionId);
        RequestHandle handle = client.delete(httpUrl + "/v1/trips/" + tripId, responseHandler);
        return handle;
    }

    public RequestHandle getStopTypes(AsyncHttpResponseHandler responseHandler) {
        AsyncHttpClient client = getClient();
        client.setBasicAuth(SESSION_AUTH_USERNAME, this.sessionId);
        RequestHandle handle = client.get(httpUrl + "/v1/tripstoptypes", responseHandler);
        return handle;
    }

    /**
     * Creates a new trip stop
     *
     * @param context         The application context
     * @param tripStop        The trip stop to create
     * @param responseHandler The handler to invoke when the http request returns
     * @return The RequestHandle object representing the asynchronous operation
     */
    public RequestHandle createTripStop(Context context, TripStop tripStop,
                                        AsyncHttpResponseHandler responseHandler) {

        AsyncHttpClient client = getClient();
        client.setBasicAuth(SESSION_AUTH_USERNAME, this.sessionId);
        StringEntity httpEntity = new StringEntity(new Gson().toJson(tripStop, TripStop.class),
                ContentType.APPLICATION_JSON);
        RequestHandle handle = client.post(context, httpUrl + "/v1/tripstops", httpEntity,
                ContentType.APPLICATION_JSON.getMimeType(),
                responseHandler);
        return handle;
    }

    /**
     * Sends a TripLog holding only the id and the Closed state through editTrip; other fields stay
     * at their defaults.
     */
    public RequestHandle closeTrip(Context context, int tripId,
                                   AsyncHttpResponseHandler responseHandler) {

        TripLog trip = new TripLog();
        trip.Id = tripId;
        trip.State = LogState.Closed.getValue();
        return editTrip(context, trip, responseHandler);
    }


    public RequestHandle editTrip(Context context, TripLog tripLog,
                                  AsyncHttpResponseHandler responseHandler) {

        AsyncHttpClient client = getClient();

        client.setBasicAuth(SESSION_AUTH_USERNAME, this.sessionId);
        StringEntity httpEntity = null;
        // If encoding fails, the entity stays null and the PUT is still sent without a body.
        try {
            httpEntity = new StringEntity(
                    new Gson().toJson(
                            tripLog, TripLog.class), "application/json", "UTF-8");
            httpEntity.setContentType("application/json");
        } catch (UnsupportedEncodingException e1) {
            Log.e(LOG_TAG, "StringEntity encoding failed: unsupported encoding.", e1);
        }
        RequestHandle handle = client.put(context, httpUrl + "/v1/trips/" + tripLog.Id,
                httpEntity, "application/json",
                responseHandler);
        return handle;
    }

    public RequestHandle getVehicles(AsyncHttpResponseHandler responseHandler) {
        AsyncHttpClient client = getClient();
        client.setBasicAuth(SESSION_AUTH_USERNAME, this.sessionId);
        RequestHandle handle = client.get(httpUrl + "/v1/vehicles", responseHandler);
        return handle;
    }

    /**
     * We upload the bundle using the non-session based bundle upload that relies on the API
     * authenticating this app.
     *
     * @param file            The file
     * @param responseHandler The response handler to invoke when the async request returns.
     * @return The RequestHandle associated with this operation
     * @throws java.io.FileNotFoundException If the source file cannot be opened
     * @deprecated Use {@link #uploadBundle} instead.
     */
    @Deprecated
    private RequestHandle uploadBundleWithDeviceAuth(File file,
                                                     AsyncHttpResponseHandler responseHandler)
            throws FileNotFoundException {
        //This can be called from an AsyncTask so using a synchronous client
        AsyncHttpClient client = this.getSyncClient();
        RequestParams params = new RequestParams();
        // The file is put into the form under the fixed field name and zip MIME type; this throws
        // FileNotFoundException if the file is missing.
        params.put(POSTED_FILE_KEY, file, POSTED_FILE_TYPE);
        String devicePassword = getDeviceAuthPassword();
        client.setBasicAuth(DEVICE_AUTH_USERNAME, devicePassword);
        RequestHandle handle = client.post(httpUrl + "/v1/bundles", params, responseHandler);
        return handle;
    }

    /**
     * Always uses the sync client, so the call blocks until the upload finishes and must be made
     * off the main thread.
     */
    public RequestHandle uploadBundle(File file, AsyncHttpResponseHandler responseHandler)
            throws FileNotFoundException {
        //This can be called from an AsyncTask so using a synchronous client
        AsyncHttpClient client = this.getSyncClient();
        client.setBasicAuth(SESSION_AUTH_USERNAME, this.sessionId);
        RequestParams params = new RequestParams();
        params.put(POSTED_FILE_KEY, file, POSTED_FILE_TYPE);
        RequestHandle handle = client.post(httpUrl + "/v1/bundles", params, responseHandler);
        return handle;
    }


    /**
     * Gets the synchronous client of this instance of the API. Use this when you want to use
     * the API instance from a background task.
     *
     * @return The synchronous client
     */
    private AsyncHttpClient getSyncClient() {
        return syncClient;
    }

    /**
     * Gets the client matching the calling thread: the synchronous client when the thread has
     * no Looper, otherwise the asynchronous one.
     *
     * @return The client to use for the current thread
     */
    private AsyncHttpClient getClient() {

        // A thread without a Looper cannot receive async callbacks, so such threads, like
        // AsyncTask workers, get the blocking client.
        return Looper.myLooper() == null ? syncClient : asyncClient;
    }

    private String getDeviceAuthPassword() {
        // Joins the id and key with a colon before encoding, for example id 7 gives "7:" plus the
        // key.
        String toEncode = this.deviceId + DEVICE_AUTH_SEPARATOR + DEVICE_KEY;
        return base64Encode(toEncode);
    }

    private String base64Encode(String toEncode) {
        byte[] base64DataBytes = null;
        try {
            base64DataBytes = toEncode.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e(LOG_TAG, "Base64 encoding failed: unable to find encoding for UTF-8.", e);
        }
        // Base64.DEFAULT adds a line break to its output, so the encoded value ends with a
        // newline.
        return Base64.encodeToString(base64DataBytes, Base64.DEFAULT);
    }
}
