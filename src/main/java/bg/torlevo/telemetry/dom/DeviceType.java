package bg.torlevo.telemetry.dom;

/**
 * Logger device with numeric codes: 1 for the phone's own GPS, 2 for a separate logger device.
 */
public enum DeviceType {
    BuiltIn(1),
    External(2);

    private int value;

    private DeviceType(int value){
        this.value = value;
    }

    /**
     * Code that goes to the portal, e.g. a trip created with External comes back with DeviceType
     * 2.
     */
    public int getValue() {
        return this.value;
    }

    /**
     * Inverse of getValue for 1 and 2.
     */
    public static DeviceType fromInteger(int value) {
        // Any value other than 1 or 2 falls back to BuiltIn.
        DeviceType result = BuiltIn;

        switch (value){
            case 1:
                result = DeviceType.BuiltIn;
                break;
            case 2:
                result = DeviceType.External;
                break;
        }
        return result;
    }

}
