/*
 * Holds one scan to validate: the ticket serial, the direction string that RemoteValidator
 * upper-cases into the request's mode, and the scan time it formats in UTC. All fields are fixed
 * at construction.
 */
package mobile.etix.com.tututixscanner.managers.validation;

import java.util.Date;

public class ValidationAttemp {
    private final String serial;
    private final String inOut;
    private final Date scanTimestamp;

    public ValidationAttemp(String serial, String inOut, Date scanTimestamp) {
        this.serial = serial;
        this.inOut = inOut;
        this.scanTimestamp = scanTimestamp;
    }

    public String getSerial() {
        return serial;
    }

    public String getInOut() {
        return inOut;
    }

    public Date getScanTimestamp() {
        return scanTimestamp;
    }
}
