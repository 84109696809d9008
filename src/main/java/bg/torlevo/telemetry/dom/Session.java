package bg.torlevo.telemetry.dom;

/**
 * Contains session related configuration.
 */
public class Session {
    /**
     * Identifier of the current session.
     */
    public String Id;
}
