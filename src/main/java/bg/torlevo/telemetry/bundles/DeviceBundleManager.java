package bg.torlevo.telemetry.bundles;

import android.content.Context;

import bg.torlevo.telemetry.remote.RestApi;

/**
 * Handles the bundles of a separate logger device, kept in bundles/external.
 */
public class DeviceBundleManager extends BundleManager {
    protected static final String BUNDLE_DIR = "external";

    public DeviceBundleManager(Context context, RestApi restApi) {
        super(context, BUNDLE_DIR, restApi);

        // Set after super(), so the base constructor runs before this tag is in place.
        logTag = "DeviceBundleManager";
    }
}
