/*
 * Base for validation results, holding the serial and validation mode that subclasses set.
 */
package mobile.etix.com.etixvalidation.managers.validation.result;

public abstract class AbstractValidationResult {
    protected String serial;
    protected ValidationMode mode;

    public ValidationMode getMode() {
        return mode;
    }

    public String getSerial() {
        return serial;
    }
}
