/*
 * Result of a validation done in the background, always tagged REMOTE, carrying the serial and the
 * scan date passed in.
 */
package mobile.etix.com.tututixscanner.managers.validation.result;

import java.util.Date;

public class BackgroundValidationResult extends AbstractValidationResult{

    protected Date scanDate;

    public BackgroundValidationResult(String serial, Date scanDate){
        this.scanDate = scanDate;
        this.mode = ValidationMode.REMOTE;
        this.serial = serial;
    }

}
