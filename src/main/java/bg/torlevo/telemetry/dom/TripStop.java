package bg.torlevo.telemetry.dom;

public class TripStop {
	    public boolean Automatic;
        public int Id;
	    public String StopStart;
	    public String StopEnd;
	    public String Comment;
	    public Point Location;
	    public int TripLogId;
	    /**
	     * Location is a Point holding the stop coordinates.
	     */
	    public TripStopType Type;
}
