/*
 * Empty type with no fields or methods, so it holds no data.
 */
package bg.torlevo.telemetry.dom;

public class Location {
}
