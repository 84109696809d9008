/*
 * Two map styles, each tied to an integer code (1 or 2) that fromInteger maps back to the
 * constant.
 */
package bg.torlevo.telemetry.dom;

public enum MapStyle {
    Road(1),
    Terrain(2);

    private int value;

    private MapStyle(int value){
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    public static MapStyle fromInteger(int value) {
        // Any code other than 1 or 2, such as 0 or 7, falls back to Terrain.
        MapStyle result = Terrain;

        switch (value){
            case 1:
                result = MapStyle.Road;
                break;
            case 2:
                result = MapStyle.Terrain;
                break;
        }
        return result;
    }

}
