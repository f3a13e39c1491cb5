package mobile.etix.com.etixvalidation.managers.validation.result;

/**
 * Plain result whose mode is chosen by the caller.
 */
public class ValidationResult extends AbstractValidationResult {
    public ValidationResult(ValidationMode mode, String serial) {
        this.mode = mode;
        this.serial = serial;
    }
}
