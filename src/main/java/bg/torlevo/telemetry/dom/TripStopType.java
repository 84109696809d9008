/*
 * Named stop type with an icon string, displayed by its Name.
 */
package bg.torlevo.telemetry.dom;

public class TripStopType {
	public int Id;
	public String Name;
	public String Icon;

	@Override
	public String toString() {
		return this.Name;
	}

}
