/*
 * Uploads pending log bundles to the portal as a foreground IntentService. start passes a device
 * type. onStartCommand runs before the intent is queued, builds an API client with the stored
 * session, and picks the mobile bundle manager for BuiltIn or the device bundle manager otherwise.
 * The queued intent then runs uploadLogs on the worker thread, which sends bundles one at a time,
 * stops at the first failure, and reports progress in a notification and by local broadcast.
 */
package bg.torlevo.telemetry.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import bg.torlevo.telemetry.R;
import bg.torlevo.telemetry.Util;
import bg.torlevo.telemetry.bundles.BundleManager;
import bg.torlevo.telemetry.bundles.DeviceBundleManager;
import bg.torlevo.telemetry.dom.DeviceType;
import bg.torlevo.telemetry.remote.RestApi;

import com.loopj.android.http.RequestHandle;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

public class TransferLogsService extends IntentService {

    private static final String LOG_TAG = "TransferLogsService";
    public static final String UPLOAD_SERVICE_BROADCAST_ACTION = "bg.torlevo.telemetry.UPLOAD_SERVICE_BROADCAST";
    public static final String FAILED = "bg.torlevo.telemetry.FAILED";
    public static final String PROGRESS = "bg.torlevo.telemetry.PROGRESS";
    public static final String MESSAGE = "bg.torlevo.telemetry.MESSAGE";
    private static int FOREGROUND_NOTIFY_ID = 9871623;
    private static int STANDALONE_NOTIFY_ID = 1276391;

    /**
     * Holds a DeviceType, which must be Serializable because it is read back with
     * getSerializableExtra.
     */
    private static String EXTRA_KEY_DEVICE_TYPE = "DeviceType";

    /**
     * Set in onStartCommand and read by the worker in uploadLogs; each start command replaces it.
     */
    private BundleManager bundleManager;

    public static void start(Context context, DeviceType deviceType) {
        Intent i = new Intent(context, TransferLogsService.class);
        i.putExtra(EXTRA_KEY_DEVICE_TYPE, deviceType);
        context.startService(i);
    }

    public TransferLogsService() {
        super(LOG_TAG);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String apiUrl = Util.getApiUrl(this);
        RestApi api = new RestApi(apiUrl);
        api.setSessionId(Util.getSessionId(getApplicationContext()));

        DeviceType deviceType = (DeviceType)intent.getSerializableExtra(EXTRA_KEY_DEVICE_TYPE);

        // If creating the mobile manager throws, the error is only logged and the field keeps its
        // previous value, which is null on the first start.
        if(deviceType == DeviceType.BuiltIn) {
            try {
                Log.i(LOG_TAG, "Creating mobile bundle manager...");
                this.bundleManager = Util.createMobileBundleManager(this, api);
            } catch(IOException e) {
                Log.e(LOG_TAG, "Unable to create bundle manager", e);
            }
        }
        else {
            this.bundleManager = new DeviceBundleManager(this, api);
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            try {
                uploadLogs();
            }
            catch(Exception ex) {
                String errorMessage = "Failed to upload logs: " + ex.getMessage();
                Log.e(LOG_TAG, errorMessage, ex);
                sendLocalBroadcast(0, true, errorMessage);
            }
        }
    }

    private void sendLocalBroadcast(int progress, Boolean failed, String message) {

        Intent localIntent = new Intent(UPLOAD_SERVICE_BROADCAST_ACTION);
        localIntent.putExtra(PROGRESS, progress);
        localIntent.putExtra(FAILED, failed);
        localIntent.putExtra(MESSAGE, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }

    private void uploadLogs() {

        BundleManager.BundlesUploadResult result = null;

        List<File> bundles = this.bundleManager.getBundlesForUpload();
        NotificationManager notifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

        builder.setContentTitle("Uploading " + bundles.size() + " logs...")
                .setSmallIcon(R.drawable.ic_launcher)
                .setTicker("Uploading " + bundles.size() + " logs...");

        Notification foregroundNotification = builder.build();
        startForeground(FOREGROUND_NOTIFY_ID, foregroundNotification);

        // With nothing to upload, the result is a success with code 0 and a broadcast of progress
        // 0 without failure.
        if(bundles.size() == 0) {
            result = new BundleManager.BundlesUploadResult();
            result.Success = true;
            result.ResultCode = 0;
            sendLocalBroadcast(0, false, "");
        }
        else {
            int progress = 0;
            builder.setProgress(bundles.size(), progress, false);
            notifyManager.notify(FOREGROUND_NOTIFY_ID, builder.build());

            for (File bundle : bundles) {
                result = new BundleManager.BundlesUploadResult();
                try {

                    BundleManager.UploadResponseHandler handler = new BundleManager.UploadResponseHandler(bundle, bundles.size(), this.bundleManager, result);
                    // The handler fills result for this bundle; the check below reads result right
                    // after uploadToPortal returns, so it sees only what the handler has set by
                    // then.
                    RequestHandle handle = this.bundleManager.uploadToPortal(bundle, handler);

                    Log.i(LOG_TAG, "handle.isFinished() = "+handle.isFinished());

                    // Broadcast progress counts the bundles handled so far, including this one.
                    // With 3 bundles where the second fails, the broadcasts carry 1 without
                    // failure, then 2 with failure, and the loop stops.
                    if(result.Success) {
                        sendLocalBroadcast(progress + 1, false, "");
                    } else {
                        sendLocalBroadcast(progress + 1, true, result.Message);
                        break;
                    }
                } catch (FileNotFoundException e) {
                    // A missing bundle file also ends the loop, with code -1 and the file name in
                    // the message.
                    result.Success = false;
                    result.ResultCode = -1;
                    result.Error = e;
                    result.Message = bundle.getName() + " failed: " + e.getMessage();
                    sendLocalBroadcast(progress + 1, true, result.Message);
                    break;
                }

                progress++;
                builder.setProgress(bundles.size(), progress, false);
                notifyManager.notify(FOREGROUND_NOTIFY_ID, builder.build());
            }
        }

        // result holds the last bundle handled, so the title shows failure when the loop broke and
        // success otherwise.
        String contentTitle = result.Success ?
                getString(R.string.upload_service_content_title_finish) :
                getString(R.string.upload_service_content_title_failed);
        String contentText = result.Message;

        builder.setContentTitle(contentTitle)
                .setContentText(contentText)
                .setProgress(0,0,false)
                .setTicker(contentTitle);
        notifyManager.notify(FOREGROUND_NOTIFY_ID, builder.build());

        // The same final content is posted again under a separate id; stopForeground(false) below
        // leaves the foreground entry showing as well.
        notifyManager.notify(STANDALONE_NOTIFY_ID, builder.build());

        stopForeground(false);
    }
}
