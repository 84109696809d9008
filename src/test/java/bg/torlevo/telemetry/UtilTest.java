/*
 * Checks three Util helpers under Robolectric: the default and lower bound of the bundle
 * generation interval, the BuiltIn fallback of the cached trip logger type, and the form of the
 * built-in device id.
 */
package bg.torlevo.telemetry;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.preference.PreferenceManager;
import android.provider.Settings;

import bg.torlevo.telemetry.dom.DeviceType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void bundleGenerationIntervalDefaultsToFiveAndRaisesZeroToOne() {
        // With no preference set the interval is 5.
        assertEquals(5, Util.getBundleGenerationInterval(context));
        // The preference is stored as a string, and a stored "0" comes back as 1.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("bundle_generation_interval", "0").commit();
        assertEquals(1, Util.getBundleGenerationInterval(context));
    }

    @Test
    public void cachedTripLoggerTypeFallsBackToBuiltInAndKeepsExternal() {
        // With nothing cached the type is BuiltIn, and an External value written through the
        // setter is read back unchanged.
        assertEquals(DeviceType.BuiltIn, Util.getCachedActiveTripLoggerType(context));
        Util.setCachedActiveTripLoggerType(context, DeviceType.External);
        assertEquals(DeviceType.External, Util.getCachedActiveTripLoggerType(context));
    }

    @Test
    public void builtInDeviceIdIsPrefixedAndUpperCased() {
        // ANDROID_ID "ab12cd" becomes "M-AB12CD", which is the prefix "M-" plus the id in upper
        // case.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "ab12cd");
        assertEquals("M-AB12CD", Util.getBuiltInDeviceId(context));
    }
}
