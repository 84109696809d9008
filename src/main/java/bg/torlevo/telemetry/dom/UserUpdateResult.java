package bg.torlevo.telemetry.dom;

/**
 * Represents the result of the user update operation.
 */
public class UserUpdateResult {
    public boolean Success;
    public String Message;
    /**
     * Holds a UserUpdateError numeric code.
     */
    public int Error;
}
