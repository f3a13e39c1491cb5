/*
 * Holds one scan's serial, in/out mode string and scan time, all final after construction.
 * RemoteValidator upper-cases the mode and formats the time in UTC for its request.
 */
package mobile.etix.com.etixvalidation.managers.validation;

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
