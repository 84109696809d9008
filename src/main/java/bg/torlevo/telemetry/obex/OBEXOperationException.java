/*
 * Checked exception for failed operations, with a message and optionally an underlying cause.
 */
package bg.torlevo.telemetry.obex;

public class OBEXOperationException extends Exception {
    public OBEXOperationException(String message) {
        super(message);
    }

    public OBEXOperationException(String message, Throwable cause) {
        super(message, cause);
    }
}
