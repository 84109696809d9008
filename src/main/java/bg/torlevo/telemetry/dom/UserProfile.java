package bg.torlevo.telemetry.dom;

/**
 * Contains user profile information (social, home location, map style, etc)
 */
public class UserProfile {
    public String FacebookUsername;
    public String FlickrUsername;
    public String GoogleUsername;
    public String TwitterUsername;
    public String WebsiteUrl;
    /**
     * Holds a MapStyle numeric code; MapStyle.fromInteger maps unknown values to Terrain.
     */
    public int MapStyle;
    public String HomeLocation;
    public int HomeLocationUtcOffset;
    public boolean LiveTrackingEnabled;
    public int TripRouteHiddenDistance;
}
