/*
 * Base class that finds zipped bundles waiting in a per-manager folder, uploads them through the
 * RestApi and retires each one once the portal accepts it. Each instance's bundleDirName selects
 * both its pending folder under bundles and its archive folder under store in the app's external
 * files directory. getBundlesForUpload supplies the sorted list and uploadToPortal sends one file.
 * An UploadResponseHandler's success callback then calls deleteBundle, which moves the file into
 * the store folder. Outcome details are written into a BundlesUploadResult supplied by the caller.
 */
package bg.torlevo.telemetry.bundles;

import android.content.Context;
import android.util.Log;

import bg.torlevo.telemetry.remote.RestApi;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class BundleManager
{
    protected Context context;
    protected String bundleDirName;
    protected static String BUNDLES_BASE_DIR = "bundles";
    protected static String STORE_BASE_DIR = "store";
    protected static String BUNDLES_EXTENSION = ".zip";
    protected RestApi restApi;

    protected String logTag = "BundleManager";

    // Don't delete bundles, move them to /store
    protected static final boolean MOVE_INSTEAD_OF_DELETE = true;

    public BundleManager(Context context, String bundleDirName, RestApi restApi)
    {
        this.context = context;
        this.bundleDirName = bundleDirName;
        this.restApi = restApi;
    }

    public File getBundleDir()
    {
        // Creates bundles/bundleDirName on first use; the result of mkdirs is not checked.
        File filedir = new File(context.getExternalFilesDir(null).getAbsolutePath(), BUNDLES_BASE_DIR);
        File ret = new File(filedir, bundleDirName);
        if(!ret.exists())
        {
            Log.i(logTag, "Creating bundle dir " + ret.getAbsolutePath() + "...");
            ret.mkdirs();
        }

        return ret;
    }

    public File getStoreDir()
    {
        // Mirrors getBundleDir, but for the store archive folder.
        File filedir = new File(context.getExternalFilesDir(null).getAbsolutePath(), STORE_BASE_DIR);
        File ret = new File(filedir, bundleDirName);
        if(!ret.exists())
        {
            Log.i(logTag, "Creating store dir " + ret.getAbsolutePath() + "...");
            ret.mkdirs();
        }

        return ret;
    }

    public List<File> getBundlesForUpload()
    {
        File bundleDir = getBundleDir();
        Log.i(logTag, "bundleDir = " + bundleDir.getAbsolutePath());

        // Accepts names whose last dot comes after the first character and whose suffix is exactly
        // .zip, case-sensitive: a.zip passes, while .zip, a.ZIP and a.zip.tmp are skipped.
        FilenameFilter filter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                boolean ret = false;
                if (filename.lastIndexOf('.') > 0) {
                    int lastIndex = filename.lastIndexOf('.');
                    String str = filename.substring(lastIndex);
                    if (str.equals(BUNDLES_EXTENSION))
                        ret = true;
                }

                return ret;
            }
        };
        List<File> bundles = new ArrayList<>();
        for(File file :  bundleDir.listFiles(filter)) bundles.add(file);

        // Ascending, case-insensitive name order sets the order in which bundles are listed for
        // upload.
        Collections.sort(bundles, new Comparator<File>() {
            @Override
            public int compare(File file, File t1) {
                return file.getName().compareToIgnoreCase(t1.getName());
            }
        });

        Log.i(logTag, "Sorted bundle list:");
        for(File file : bundles)
            Log.i(logTag, file.getName());

        return bundles;
    }

    public DeviceInfo getLoggerInfo()
    {
        // Subclasses that report logger identity must override this, because the base version
        // throws.
        throw new UnsupportedOperationException("Not implemented.");
    }

    public void deleteBundle(File bundle)
    {
        // With the flag set, a bundle is kept by renaming it into store/bundleDirName under the
        // same name.
        if(MOVE_INSTEAD_OF_DELETE)
        {
            File storeDir = getStoreDir();
            Log.i(logTag, "Moving bundle " + bundle.getName() + " to " + storeDir.getAbsolutePath() + "...");
            File newBundlePath = new File(storeDir, bundle.getName());
            bundle.renameTo(newBundlePath);
        }
        else
        {
            Log.i(logTag, "Deleting bundle " + bundle.getName() + "...");
            bundle.delete();
        }
    }


    public RequestHandle uploadToPortal(File bundle, AsyncHttpResponseHandler handler) throws FileNotFoundException
    {
        Log.i(logTag, "Uploading bundle " + bundle.getName() + "...");
        // Delegates the upload to RestApi; the returned handle lets the caller cancel the request.
        return restApi.uploadBundle(bundle, handler);
    }

    /**
     * Mutable outcome record that starts unsuccessful with ResultCode -1 and is overwritten by
     * whichever handler callback runs.
     */
    public static class BundlesUploadResult
    {
        public boolean Success = false;
        public String Message = "";
        public Throwable Error = null;
        public int ResultCode = -1;
    }

    /**
     * Records one bundle's upload outcome into the caller's result and retires that bundle only on
     * success.
     */
    public static class UploadResponseHandler extends AsyncHttpResponseHandler {

        private File bundle;
        private BundleManager bundleManager;
        /**
         * Used only in the success message.
         */
        private int bundleCount;
        private BundlesUploadResult result;

        public UploadResponseHandler(File bundle, int bundleCount, BundleManager bundleManager, BundlesUploadResult result)
        {
            this.bundle = bundle;
            this.bundleManager = bundleManager;
            this.result = result;
            this.bundleCount = bundleCount;

        }

        @Override
        public void onSuccess(int resultCode, Header[] headers, byte[] bytes) {
            result.ResultCode = resultCode;

            // Only 204 No Content counts as success; any other code reaching onSuccess, such as
            // 200, is reported as the bundle's name followed by failed: http code 200.
            if(resultCode == HttpURLConnection.HTTP_NO_CONTENT) {
                result.Success = true;
                result.Message = "Successfully uploaded " + bundleCount + " logs.";

                // Remove the bundle only if upload is successful
                bundleManager.deleteBundle(bundle);
            }
            else
            {
                result.Success = false;
                result.Message = bundle.getName() + " failed: http code " + result.ResultCode + ".";
            }
        }

        @Override
        public void onFailure(int resultCode, Header[] headers, byte[] bytes, Throwable throwable) {
            // ResultCode keeps its previous value here; only Success, Error and Message change,
            // the message taken from the throwable.
            result.Success = false;
            result.Error = throwable;
            result.Message = bundle.getName() + " failed: " + result.Error.getMessage() + ".";
        }
    }
}
