package bg.torlevo.telemetry.dom;

/**
 * Basic enumeration for all errors related to the user registration.
 * Represents the 'error' type.
 */
public enum RegistrationError {
    None(1),
    General(2),
    EmailAlreadyExists(3) ;

    private int value;

    private RegistrationError(int value){
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }
}
