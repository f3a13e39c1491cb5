/*
 * Base for scan validation results, holding the validation mode and ticket serial that each
 * subclass sets in its constructor.
 */
package mobile.etix.com.tututixscanner.managers.validation.result;

public abstract class AbstractValidationResult {

    protected ValidationMode mode;
    protected String serial;

    public ValidationMode getMode(){
        return mode;
    }
    public String getSerial(){
        return serial;
    }
}
