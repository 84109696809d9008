/*
 * Holder with six public fields describing one file entry, and no logic.
 */
package bg.torlevo.telemetry.obex;

public class OBEXFile {
    public String Name;
    public int Size;
    public String UserPerm;
    public String Created;
    public String Modified;
    public String Accessed;
}
