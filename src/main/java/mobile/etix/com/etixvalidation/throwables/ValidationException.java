/*
 * Checked exception that carries a ValidationErrorCode, set at construction and replaceable
 * through setCode. It has no message or cause.
 */
package mobile.etix.com.etixvalidation.throwables;

import mobile.etix.com.etixvalidation.managers.validation.background.ValidationErrorCode;

public class ValidationException extends Exception {

    private ValidationErrorCode code;

    public ValidationException(ValidationErrorCode code) {
        super();
        this.code = code;
    }

    public ValidationErrorCode getCode() {
        return code;
    }

    public void setCode(ValidationErrorCode code) {
        this.code = code;
    }
}
