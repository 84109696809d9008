package bg.torlevo.telemetry.dom;

/**
 * Represents the result of the user registration.
 */
public class RegistrationResult {
    /**
     * Error holds a RegistrationError numeric code.
     */
    public boolean Success;
    public String Message;
    public int Error;
}
