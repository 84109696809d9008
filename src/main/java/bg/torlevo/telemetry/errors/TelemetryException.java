/*
 * Checked exception that carries only a message string.
 */
package bg.torlevo.telemetry.errors;

public class TelemetryException extends Exception {
    public TelemetryException(String message) {
        super(message);
    }
}
