/*
 * A validation result carrying a serial and a scan date; the constructor always fixes its mode to
 * REMOTE.
 */
package mobile.etix.com.etixvalidation.managers.validation.result;

import java.util.Date;

public class BackgroundValidationResult extends AbstractValidationResult {
    protected Date scanDate;

    public BackgroundValidationResult(String serial, Date scanDate) {
        this.scanDate = scanDate;
        mode = ValidationMode.REMOTE;
        this.serial = serial;
    }
}
