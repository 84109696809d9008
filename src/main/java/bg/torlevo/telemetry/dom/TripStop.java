/*
 * Mutable stop record linking a Point position, a trip log id and a stop type.
 */
package bg.torlevo.telemetry.dom;

public class TripStop {
	    public boolean Automatic;
        public int Id;
	    public String StopStart;
	    public String StopEnd;
	    public String Comment;
	    public Point Location;
	    public int TripLogId;
	    public TripStopType Type;
}
