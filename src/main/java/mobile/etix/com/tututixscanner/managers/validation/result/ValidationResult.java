/*
 * Validation result whose mode and serial are both supplied by the caller.
 */
package mobile.etix.com.tututixscanner.managers.validation.result;

public class ValidationResult extends AbstractValidationResult {

	public ValidationResult(ValidationMode mode, String serial){
		this.mode = mode;
		this.serial = serial;
	}
}
