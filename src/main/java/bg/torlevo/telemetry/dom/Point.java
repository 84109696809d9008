/*
 * Mutable public fields: an integer Id and three double coordinates.
 */
package bg.torlevo.telemetry.dom;

public class Point {
	public int Id;
	public double Lat;
	public double Lng;
	public double Alt;
}
