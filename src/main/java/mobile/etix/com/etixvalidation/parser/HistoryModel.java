/*
 * Validation.fromRemoteValidation maps each record into a History, parsing both timestamp strings
 * into dates.
 */
package mobile.etix.com.etixvalidation.parser;

//History items from scans
public class HistoryModel {
    public boolean valid;
    public String message;
    public String mode;
    public int num;
    public String station;
    public String prevTimestamp;
    public String timestamp;
}
