package bg.torlevo.telemetry.dom;

/**
 * Basic enumeration for all errors related to the user update.
 * Represents the 'error' type.
 */
public enum UserUpdateError {
    /**
     * Numeric codes start at 1, with None meaning no error.
     */
    None(1),
    General(2),
    FlickrUserIdNotValid(3),
    WrongPassword(4) ;

    private int value;

    private UserUpdateError(int value){
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }
}
