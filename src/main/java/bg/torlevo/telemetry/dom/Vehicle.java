/*
 * Vehicle id and name; toString returns Name, which may be null.
 */
package bg.torlevo.telemetry.dom;

public class Vehicle {
	public int Id;
	public String Name;

	@Override
	public String toString() {
		return this.Name;
	}
}
