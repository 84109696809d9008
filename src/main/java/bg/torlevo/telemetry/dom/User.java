package bg.torlevo.telemetry.dom;

/**
 * Represents the user within the system.
 */
public class User {
    public int Id;
    public String Username;
    public String Name;
    /**
     * Password and NewPassword are both kept as plain strings.
     */
    public String Password;
    public String NewPassword;
    public UserProfile Profile;
}
