/*
 * Holds one parsed server history entry, with its timestamps kept as strings.
 */
package mobile.etix.com.tututixscanner.parser;

public class HistoryModel {
    public boolean valid;
    public String message, mode, station, prevTimestamp, timestamp;
    public int num;
}
