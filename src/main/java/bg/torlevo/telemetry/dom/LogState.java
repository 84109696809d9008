/*
 * Three log states, each carrying a fixed integer code from 1 to 3.
 */
package bg.torlevo.telemetry.dom;

public enum LogState {
    New(1),
    InProgress(2),
    Closed(3);

    private int value;

    private LogState(int value){
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }
}
