/*
 * Static helpers that keep the app's settings and runtime state in two preference stores, build
 * portal URLs and local file paths, and wrap a few platform queries. Runtime state lives in a
 * private named store: the session id, the username, the last chosen vehicle and logger, and the
 * active trip's id, name and logger type. Each value is written synchronously with commit and read
 * back with an empty or zero default when unset. User settings such as the API address, auto
 * upload and the bundle interval come from the default shared preferences instead. File locations
 * sit under the app's external files directory, which also roots the bundle manager built here.
 */
package bg.torlevo.telemetry;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import bg.torlevo.telemetry.bundles.MobileBundleManager;
import bg.torlevo.telemetry.dom.DeviceType;
import bg.torlevo.telemetry.remote.RestApi;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import static android.content.Context.MODE_PRIVATE;

public class Util {
    private static final String TAG = "Util";
    /**
     * Name of the private store used by every runtime getter and setter below; the settings
     * getters read the default preferences instead, so a key saved in one store is not seen by the
     * other.
     */
    private static String APP_PREFERENCES_NAME = "TorleVoRuntime";
    private static String SESSION_ID_PREF_KEY = "session_id";
    private static String LAST_VEHICLE_PREF_KEY = "start_trip_last_vehicle_name";
    private static String LAST_LOGGER_PREF_KEY = "start_trip_last_logger_type";
    private static String ACTIVE_TRIP_PREF_NAME_KEY = "trip_name";
    private static String ACTIVE_TRIP_PREF_ID_KEY = "trip_id";
    private static String USERNAME_PREF_KEY = "current_username";
    private static String ACTIVE_TRIP_PREF_LOGGER_KEY = "loggertype";

    /**
     * Single host that every URL builder fills into its format pattern; only getApiUrl can be
     * pointed elsewhere, through the api_url setting.
     */
    private static final String HOSTNAME = "bikeportal.example";
    private static final String API_URL = "https://api.%s";
    private static final String TRIPS_URL = "https://%s/trips/";
    private static final String POIS_URL = "https://%s/Content/img/%s";
    private static final String POIS_FILENAME = "pois.png";
    private static final String TRIP_STOP_TYPES_FILENAME = "trip_stop_types.json";
    private static final String CACHE_DIR = "cache";
    private static final String OFFLINE_CHECKINS_DIR = "checkins";
    private static final String ERROR_LOG_FILE = "crash.log";
    private static final String DEFAULT_BUNDLE_GENERATION_INTERVAL_MIN = "5";

    /**
     * Prepended to the platform's Android id before upper-casing in getBuiltInDeviceId.
     */
    private static final String DEVICE_ID_PREFIX = "m-";

    /**
     * Private so the class is used only through its static members.
     */
    private Util()
    {
    }

    public static int getLastSelectedLoggerType(Context ctx)
    {
        SharedPreferences prefs = ctx.getSharedPreferences(APP_PREFERENCES_NAME, MODE_PRIVATE);
        // Returns 0 when no logger type has been saved yet.
        return prefs.getInt(LAST_LOGGER_PREF_KEY, 0);
    }

    public static void setLastSelectedLoggerType(Context ctx, int deviceType)
    {
        SharedPreferences prefs = ctx.getSharedPreferences(APP_PREFERENCES_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(LAST_LOGGER_PREF_KEY, deviceType);
        // commit writes synchronously, so a getter called right afterwards sees the new value; its
        // boolean result is ignored here and in the other setters.
        editor.commit();
    }

    public static String getLastSelectedVehicle(Context ctx)
    {
        SharedPreferences prefs = ctx.getSharedPreferences(APP_PREFERENCES_NAME, MODE_PRIVATE);
        // An empty string means no vehicle has been chosen before.
        return prefs.getString(LAST_VEHICLE_PREF_KEY, "");
    }

    public static void setLastSelectedVehicle(Context ctx, String vehicle)
    {
        SharedPreferences prefs = ctx.getSharedPreferences(APP_PREFERENCES_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(LAST_VEHICLE_PREF_KEY, vehicle);
        editor.commit();
    }


    /**
     * The default-preferences string "api_url" points the app at another portal; without it the
     * app uses its own.
     */
    public static String getApiUrl(Context context)
    {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The fallback is built from API_URL and HOSTNAME, giving an https address whose host is
        // prefixed with api.
        return sharedPrefs.getString("api_url", String.format(API_URL, HOSTNAME));
    }

    public static String getTripsUrl()
    {
        return String.format(TRIPS_URL, HOSTNAME);
    }
    public static String getTripUrl(int tripId)
    {
        // Appends the id to the trips base, which already ends in a slash; for id 42 the result is
        // that base followed directly by 42.
        return String.format(TRIPS_URL, HOSTNAME).concat(String.valueOf(tripId));
    }

    public static String getPoisUrl()
    {
        // Fills the host and then the file name into POIS_URL, so the image is fetched from the
        // portal's Content/img folder.
        return String.format(POIS_URL, HOSTNAME, POIS_FILENAME);
    }
    public static String getPoisFilename()
    {
        return POIS_FILENAME;
    }
    /**
     * Only builds the path external-files/cache/pois.png; the cache directory is not created here.
     */
    public static String getPoisLocalPath(Context context)
    {
        File appFilesDir = context.getExternalFilesDir(null);
        File cacheDir = new File(appFilesDir, CACHE_DIR);
        File localPath = new File(cacheDir, getPoisFilename());
        return localPath.getAbsolutePath();
    }
    public static String getTripStopTypesFilename()
    {
        return TRIP_STOP_TYPES_FILENAME;
    }
    /**
     * Same layout as the POI path, ending in cache/trip_stop_types.json.
     */
    public static String getTripStopTypesLocalPath(Context context){
        File appFilesDir = context.getExternalFilesDir(null);
        File cacheDir = new File(appFilesDir, CACHE_DIR);
        File localPath = new File(cacheDir, getTripStopTypesFilename());
        return localPath.getAbsolutePath();
    }

    /**
     * Returns the checkins folder under the external files directory without creating it.
     */
    public static File getOfflineCheckinsDir(Context context)
    {
        File appFilesDir = context.getExternalFilesDir(null);
        return new File(appFilesDir, OFFLINE_CHECKINS_DIR);
    }

    public static boolean getAutoUploadEnabled(Context context)
    {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Auto upload stays off until the setting is saved as true.
        return sharedPrefs.getBoolean("auto_upload_enabled", false);
    }
    public static int getBundleGenerationInterval(Context context)
    {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The interval is kept as a string setting, so it is parsed here; a value that is not a
        // decimal integer makes parseInt throw NumberFormatException.
        String interval =  sharedPrefs.getString("bundle_generation_interval",
                DEFAULT_BUNDLE_GENERATION_INTERVAL_MIN);

        int result = Integer.parseInt(interval);

        // Clamps to at least one minute: a stored 0 or -3 yields 1, 10 stays 10, and the unset
        // default gives 5.
        return result > 0 ? result : 1;
    }

    public static String getVersion(Context ctx) {

        String strVersion = "";
        PackageInfo pInfo = null;
        try {
            pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            // Yields the version name prefixed with v; any lookup error is logged and the empty
            // string is returned instead.
            strVersion = "v" + pInfo.versionName;
        } catch (Exception e) {
            Log.e(TAG, "Application version retrieval failed", e);
        }

        return strVersion;
    }

    public static void setSessionId(Context ctx, String sessionId)
    {
        SharedPreferences prefs = ctx.getSharedPreferences(APP_PREFERENCES_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(SESSION_ID_PREF_KEY, sessionId);
        editor.commit();
    }
    public static String getSessionId(Context ctx)
    {
        SharedPreferences prefs = ctx.getSharedPreferences(APP_PREFERENCES_NAME, MODE_PRIVATE);
        // Empty when no session id has been stored.
        return prefs.getString(SESSION_ID_PREF_KEY, "");
    }

    public static void setCurrentUsername(Context ctx, String username)
    {
        SharedPreferences prefs = ctx.getSharedPreferences(APP_PREFERENCES_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(USERNAME_PREF_KEY, username);
        editor.commit();
    }
    public static String getCurrentUsername(Context ctx)
    {
        SharedPreferences prefs = ctx.getSharedPreferences(APP_PREFERENCES_NAME, MODE_PRIVATE);
        // Empty when no username has been stored.
        return prefs.getString(USERNAME_PREF_KEY, "");
    }

    public static void setCachedActiveTripId(Context ctx, int tripId)
    {
        SharedPreferences prefs = ctx.getSharedPreferences(APP_PREFERENCES_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(ACTIVE_TRIP_PREF_ID_KEY, tripId);
        editor.commit();
    }
    public static int getCachedActiveTripId(Context ctx)
    {
        SharedPreferences prefs = ctx.getSharedPreferences(APP_PREFERENCES_NAME, MODE_PRIVATE);
        // 0 is returned when no active trip id has been cached.
        return prefs.getInt(ACTIVE_TRIP_PREF_ID_KEY, 0);
    }
    public static void setCachedActiveTripName(Context ctx, String tripName)
    {
        SharedPreferences prefs = ctx.getSharedPreferences(APP_PREFERENCES_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(ACTIVE_TRIP_PREF_NAME_KEY, tripName);
        editor.commit();
    }
    public static String getCachedActiveTripName(Context ctx)
    {
        SharedPreferences prefs = ctx.getSharedPreferences(APP_PREFERENCES_NAME, MODE_PRIVATE);
        // Empty when no active trip name has been cached.
        return prefs.getString(ACTIVE_TRIP_PREF_NAME_KEY, "");
    }
    public static void setCachedActiveTripLoggerType(Context ctx, DeviceType loggerType)
    {
        SharedPreferences prefs = ctx.getSharedPreferences(APP_PREFERENCES_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Stored as the enum's integer value and turned back with DeviceType.fromInteger on read.
        editor.putInt(ACTIVE_TRIP_PREF_LOGGER_KEY, loggerType.getValue());
        editor.commit();
    }
    public static DeviceType getCachedActiveTripLoggerType(Context ctx)
    {
        SharedPreferences prefs = ctx.getSharedPreferences(APP_PREFERENCES_NAME, MODE_PRIVATE);
        // Falls back to the BuiltIn logger's value when nothing is cached.
        int loggerType = prefs.getInt(ACTIVE_TRIP_PREF_LOGGER_KEY, DeviceType.BuiltIn.getValue());
        return DeviceType.fromInteger(loggerType);
    }

    public static String getBuiltInDeviceId(Context ctx)
    {
        String androidDeviceId = getAndroidDeviceId(ctx);
        // Concatenates before upper-casing, so an Android id of a1b2 becomes M-A1B2.
        return(DEVICE_ID_PREFIX + androidDeviceId).toUpperCase();
    }


    private static String getAndroidDeviceId(Context ctx)
    {
        // Reads the platform's per-device ANDROID_ID from secure settings.
        return Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
    }


    public static MobileBundleManager createMobileBundleManager(Context context, RestApi restApi) throws IOException {
        // The bundle interval setting becomes the manager's upload interval in minutes.
        int uploadIntervalMin = getBundleGenerationInterval(context);
        // Verbose and no-delete debug modes are fixed off here.
        boolean verboseMode = false;
        boolean debugNoDeleteMode = false;

        String loggerDir = context.getExternalFilesDir(null).getAbsolutePath();

        // The application context is passed rather than the caller's, so the manager holds a
        // context that lives as long as the app; bundles go under the external files directory
        // root.
        MobileBundleManager mgr = new MobileBundleManager(context.getApplicationContext(), restApi, loggerDir, uploadIntervalMin, verboseMode, debugNoDeleteMode);
        return mgr;
    }

    public static boolean isConnected(Context ctx)
    {
        ConnectivityManager connMgr = (ConnectivityManager)
                ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

        // False when there is no active network; a network that is still connecting counts as
        // connected.
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    public static void writeExceptionToLog(Context context, Throwable throwable)
    {
        File filepath = new File(context.getExternalFilesDir(null), ERROR_LOG_FILE);
        PrintWriter printWriter = null;
        try
        {
            // FileWriter without append truncates the file, so crash.log holds only the most
            // recent stack trace.
            printWriter = new PrintWriter(new FileWriter(filepath));
            throwable.printStackTrace(printWriter);
            printWriter.flush();
        } catch (IOException e) {
            // Write failures are logged and swallowed so a failed write does not propagate to the
            // caller.
            Log.e(TAG, "Failed writing to " + filepath, e);
        } finally{
            if(printWriter != null)
            {
                try {
                    printWriter.close();
                }
                catch (Exception e) { Log.e(TAG, "Failed to close " + filepath, e); }
            }
        }
    }

    public static boolean dynamicPermissionsEnabled()
    {
        // True on API 23 and later, where permissions are granted at runtime rather than at
        // install.
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1;
    }
}
