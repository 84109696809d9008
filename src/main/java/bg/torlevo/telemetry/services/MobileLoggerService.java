/*
 * Runs the adventure logger as a started and bindable service. A queued start intent launches an
 * NMEA logger thread and posts a foreground notification. The worker thread then loops every 30
 * seconds, asking the bundle manager whether a scheduled bundle is due. Bound clients reach the
 * same instance through LocalBinder to request a manual bundle or read the last upload time.
 * Bundle generation first closes the thread's current log file, so the thread opens a fresh one on
 * its next accepted sentence, and it reports the outcome by local broadcast. Destruction stops the
 * thread, generates a final bundle and leaves a summary notification with the recorded distance.
 */
package bg.torlevo.telemetry.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.GnssStatus;
import android.location.LocationManager;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.Toast;

import bg.torlevo.telemetry.LoginActivity;
import bg.torlevo.telemetry.R;
import bg.torlevo.telemetry.Util;
import bg.torlevo.telemetry.bundles.MobileBundleManager;
import bg.torlevo.telemetry.remote.RestApi;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

public class MobileLoggerService extends IntentService {

    /**
     * Returned from onBind, so in-process clients get this service instance directly and can call
     * its public methods.
     */
    public class LocalBinder extends Binder {
        public MobileLoggerService getService() {
            return MobileLoggerService.this;
        }
    }

    private static final String LOG_TAG = "MobileLoggerService";
    public static final String MOBILE_LOGGER_SERVICE_AUTO_BUNDLE_GENERATED_ACTION = "bg.torlevo.telemetry.MOBILE_LOGGER_SERVICE_AUTO_BUNDLE_GENERATED";
    public static final String MOBILE_LOGGER_SERVICE_MANUAL_BUNDLE_GENERATED_ACTION = "bg.torlevo.telemetry.MOBILE_LOGGER_SERVICE_MANUAL_BUNDLE_GENERATED";
    public static final String MOBILE_LOGGER_SERVICE_SHUTDOWN_ACTION = "bg.torlevo.telemetry.MOBILE_LOGGER_SERVICE_SHUTDOWN";
    public static final String FAILED = "bg.torlevo.telemetry.FAILED";
    public static final String MESSAGE = "bg.torlevo.telemetry.MESSAGE";
    /**
     * One id is shared by the foreground notification and every later status update, so each
     * update replaces the same entry in the top bar.
     */
    private static int FOREGROUND_NOTIFY_ID = 4029183;
    private static final long MAIN_LOOP_DELAY = 30 * 1000; // 30 seconds

    private MobileBundleManager bundleManager;
    private NMEALoggerThread nmeaLoggerThread;
    /**
     * Volatile because stop and onDestroy set it from other threads while the worker loop in
     * onHandleIntent reads it; the loop only sees the change after its current 30 second sleep
     * ends.
     */
    private volatile boolean shuttingDown;
    private IBinder binder = new LocalBinder();
    private NotificationCompat.Builder builder;
    private NotificationManager notifyManager;

    public static void start(Context context) {
        Intent i = new Intent(context, MobileLoggerService.class);
        context.startService(i);
    }

    public static void stop(Context context) {
        Intent i = new Intent(context, MobileLoggerService.class);
        context.stopService(i);
    }

    public MobileLoggerService() {
        super(LOG_TAG);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        this.shuttingDown = false;
        // Each service creation builds its own API client with the stored session id, and the
        // bundle manager created below uses it.
        String apiUrl = Util.getApiUrl(this);
        RestApi api = new RestApi(apiUrl);
        api.setSessionId(Util.getSessionId(getApplicationContext()));

        // If either step throws, the error is only logged and creation still goes on to fetch the
        // notification manager.
        try {
            this.bundleManager = Util.createMobileBundleManager(this, api);

            // create device id file if required
            String deviceId = Util.getBuiltInDeviceId(this);
            createDeviceIdFile(deviceId);
        } catch (IOException e) {
            Log.e(LOG_TAG, "Error during service creation: " + e.getMessage(), e);
        }

        notifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // START_STICKY lets the system recreate the service after it is killed, in which case the
        // intent may be null; onHandleIntent ignores that case instead of starting a second
        // logger.
        return START_STICKY;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            // Runs on the IntentService worker thread and does not return until shuttingDown is
            // set or the sleep is interrupted, so later start intents queue behind it.
            start();
            startNotification();
            try {
                while (true) {
                    // Checked before each pass so the loop exits without another scheduled
                    // generation once shuttingDown is set.
                    if (shuttingDown) return;

                    generateBundleAccordingToSchedule();

                    Thread.sleep(MAIN_LOOP_DELAY);
                }
            } catch (InterruptedException e) {
                Log.e(LOG_TAG, "Main timer interrupted", e);
            }
        }
        else {
            Log.d(LOG_TAG, "Service is being recreated with a NULL intent. Ignoring...");
        }
    }

    /**
     * Entry point for bound clients; it ends with the manual-generated broadcast rather than the
     * auto one.
     */
    public void generateBundle() {
        Log.d(LOG_TAG, "Received bundle generate command. Starting bundle generation...");
        generateBundle(false, false);
    }

    public Date getLastBundleUploadTime() { return this.bundleManager.getLastBundleUploadTime(); }

    @Override
    public void onDestroy() {
        // The distance is read before stop() sets the logger thread reference to null, after which
        // it can no longer be reached.
        this.shuttingDown = true;
        float totalDistance = 0.0f;
        if(nmeaLoggerThread != null) {
            totalDistance = nmeaLoggerThread.getTotalRecordedDistance();
        }
        stop();
        stopNotifications(totalDistance);
        super.onDestroy();
    }

    /**
     * Creates a fresh thread on every call, so the recorded distance and point count start again
     * from zero.
     */
    public void start() {
        this.shuttingDown = false;
        Toast.makeText(this, "Starting adventure logger...", Toast.LENGTH_SHORT).show();
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        this.nmeaLoggerThread = new NMEALoggerThread(locationManager, this.bundleManager);
        this.nmeaLoggerThread.start();

    }

    /**
     * The logger is stopped before the final bundle, so its log file is already closed and
     * generateBundle is told not to close it again; the result goes out as a shutdown broadcast.
     */
    public void stop() {
        this.shuttingDown = true;
        stopNMEALogger();
        generateBundle(true, true);
        Toast.makeText(this, "Stopping adventure logger...", Toast.LENGTH_SHORT).show();
    }

    private void startNotification() {
        // Tapping the notification opens LoginActivity; FLAG_UPDATE_CURRENT reuses any existing
        // matching PendingIntent with these extras.
        Intent startLoginActivity = new Intent(this, LoginActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                0,
                startLoginActivity,
                PendingIntent.FLAG_UPDATE_CURRENT);

        builder = new NotificationCompat.Builder(this);
        String contentTitle = "Recording your adventure...";
        builder.setContentTitle(contentTitle)
                .setContentText("You are now ready to set off.")
                .setSmallIcon(R.drawable.ic_launcher)
                .setTicker(contentTitle)
                .setContentIntent(pendingIntent);

        Notification foregroundNotification = builder.build();
        // Promotes the service to the foreground under the shared id so the system is less likely
        // to kill it while logging.
        startForeground(FOREGROUND_NOTIFY_ID, foregroundNotification);

        notifyManager.notify(FOREGROUND_NOTIFY_ID, builder.build());
    }

    /**
     * Show the current adventure logging status in a notification in the top bar.
     */
    private void updateNotifications() {
        String contentTitle = "Recording your adventure...";
        // builder stays null until startNotification has run, so updates requested earlier are
        // skipped.
        if(builder != null) {
            final String date = DateFormat.format("MMM dd kk:mm:ss", this.bundleManager.getLastBundleUploadTime()).toString();
            String contentText = "Satellites in view: " + getSatellites() +
                    "   Point count: " + getNmeaCount() +
                    "\nLast bundle: " + date;
            builder.setContentTitle(contentTitle)
                    .setContentText(contentText)
                    .setProgress(0, 0, false)
                    .setTicker(contentTitle);
            notifyManager.notify(FOREGROUND_NOTIFY_ID, builder.build());
        }
    }

    /**
     * Counts only satellites that the latest GnssStatus marks as used in the fix, not every listed
     * one; returns 0 when there is no thread or no status has arrived yet.
     */
    private int getSatellites() {
        int satellitesInFix = 0;
        GnssStatus status = this.nmeaLoggerThread != null ? this.nmeaLoggerThread.getLatestGnssStatus() : null;
        if(status != null) {
            for (int i = 0; i < status.getSatelliteCount(); i++) {
                if (status.usedInFix(i)) {
                    satellitesInFix++;
                }
            }
        }
        return satellitesInFix;
    }

    private int getNmeaCount() {
        int nmeaCount = 0;
        if(this.nmeaLoggerThread != null) {
            nmeaCount = this.nmeaLoggerThread.getNmeaMessagesCount();
        }
        return nmeaCount;
    }

    private void stopNotifications(float totalDistance) {
        if(builder != null) {
            String contentTitle = "Adventure recording complete";
            String distanceFormat;
            // totalDistance is in meters from Location.distanceTo and is shown in kilometres:
            // 512.3 m gives "0.51 km", while 12345 m gives "12 km".
            if (totalDistance < 1000) {
                distanceFormat = "%.2f";
            } else {
                distanceFormat = "%.0f";
            }
            String contentText = "Recorded a total distance of " + String.format(distanceFormat, totalDistance / 1000) + " km.";
            builder.setContentTitle(contentTitle)
                    .setContentText(contentText)
                    .setProgress(0, 0, false)
                    .setTicker(contentTitle);
            notifyManager.notify(FOREGROUND_NOTIFY_ID, builder.build());
            // false keeps the final summary notification visible after the service leaves the
            // foreground.
            stopForeground(false);
        }
    }

    private void generateBundleAccordingToSchedule() {
        // checkSchedule decides whether an automatic bundle is due; the notification is refreshed
        // on every 30 second pass either way.
        if(this.bundleManager.checkSchedule()) {
            generateBundle(false, true);
        }
        updateNotifications();
    }

    /**
     * Generation errors are caught and never thrown to the caller. On the stop path they become
     * the shutdown broadcast's extras: an exception with message "disk full" gives FAILED true and
     * MESSAGE "disk full", while success gives FAILED false and a null message. Calls that are not
     * stopping broadcast only the auto or manual action, with no outcome.
     */
    private void generateBundle(boolean loggerIsStopping, boolean autoGenerated) {
        Toast.makeText(this, "Generating bundle...", Toast.LENGTH_SHORT).show();

        if(!this.bundleManager.isFirstGenerationPending() && !loggerIsStopping) {
            // when this is not the first bundle being generated during the logger's active lifetime,
            // then close the current log filename so that generation can work on it
            try {
                // After this the thread's writer is null, so it opens a new randomly named file on
                // its next accepted sentence while the closed one is bundled.
                this.nmeaLoggerThread.closeLogFile();
            } catch (IOException e) {
                Log.e(LOG_TAG, "Error replacing current log writer: " + e.getMessage(), e);
            }
        }

        String errorMsg = null;
        try {
            this.bundleManager.generate();
        } catch(Exception ex) {
            errorMsg = ex.getMessage();
            Log.e(LOG_TAG, "Error generating bundle: "+ex.getMessage(), ex);
        }
        if(loggerIsStopping) {
            sendLocalBroadcastOnShutdown(errorMsg != null, errorMsg);
        }
        else {
            sendLocalBroadcastOnBundleGenerated(autoGenerated);
        }
        updateNotifications();
    }

    private void sendLocalBroadcastOnShutdown(Boolean failed, String message) {

        Intent localIntent = new Intent(MOBILE_LOGGER_SERVICE_SHUTDOWN_ACTION);
        localIntent.putExtra(FAILED, failed);
        localIntent.putExtra(MESSAGE, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }

    private void sendLocalBroadcastOnBundleGenerated(boolean autoGenerated) {

        Intent localIntent = new Intent(autoGenerated ? MOBILE_LOGGER_SERVICE_AUTO_BUNDLE_GENERATED_ACTION : MOBILE_LOGGER_SERVICE_MANUAL_BUNDLE_GENERATED_ACTION);
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }

    private void stopNMEALogger() {
        if(this.nmeaLoggerThread != null) {
            this.nmeaLoggerThread.stopOperation();
            this.nmeaLoggerThread = null;
        }
    }

    /**
     * Writes the id only when the file is missing, so an existing file is left as it is even if
     * its contents differ; the finally block closes the writer even when the write fails.
     */
    private void createDeviceIdFile(String deviceId) throws IOException {
        File deviceIdFile = this.bundleManager.getDeviceIdFile();
        if (!deviceIdFile.exists()) {
            Log.i(LOG_TAG, "Deviceid file does not exist. Generating it...");
            FileWriter writer = new FileWriter(deviceIdFile);
            try {
                writer.write(deviceId);
                writer.flush();
            } finally {
                writer.close();
            }
        }
    }
}
