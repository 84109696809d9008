/*
 * Immutable pair of a device id and a device key, set once in the constructor and read through two
 * getters.
 */
package bg.torlevo.telemetry.bundles;

public class DeviceInfo {

    private String deviceId;
    private String deviceKey;

    public DeviceInfo(String deviceId, String deviceKey)
    {
        this.deviceId = deviceId;
        this.deviceKey = deviceKey;
    }

    public String GetDeviceId()
    {
        return deviceId;
    }

    public String GetDeviceKey()
    {
        return deviceKey;
    }
}
