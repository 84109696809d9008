/*
 * Mutable trip log record that keeps its dates and times as strings and its state and device type
 * as plain integers.
 */
package bg.torlevo.telemetry.dom;

/**
 * Contains trip log information.
 */
public class TripLog {
	public int Id;
	public String Name;
	public int ViewCount;
	public Boolean Shared;
	public String RecordingStarted;
	public String RecordingStopped;
	public Vehicle Vehicle;
	public int State;
	public String StartDate;
	public String EndDate;
	public int DeviceType;
	public int PhotoCameraClockOffset;
	public int UtcOffset;

	@Override
	public String toString() {
		// Display text is just Name, so it is null when Name is unset.
		return this.Name;
	}
	
	

}
