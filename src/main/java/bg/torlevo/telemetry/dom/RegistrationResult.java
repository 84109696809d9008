package bg.torlevo.telemetry.dom;

/**
 * Represents the result of the user registration.
 */
public class RegistrationResult {
    public boolean Success;
    public String Message;
    /**
     * Error holds a RegistrationError numeric code.
     */
    public int Error;
}
