/*
 * Checked exception that carries a ValidationErrorCode, set in the constructor and replaceable
 * through setCode. No message reaches Exception, so getMessage returns null.
 */
package mobile.etix.com.tututixscanner.throwables;

import mobile.etix.com.tututixscanner.managers.validation.background.ValidationErrorCode;

public class ValidationException extends Exception {
    private ValidationErrorCode code;

    public ValidationException(ValidationErrorCode errorCode){
        this.code = errorCode;
    }

    public ValidationErrorCode getCode() {
        return code;
    }

    public void setCode(ValidationErrorCode code) {
        this.code = code;
    }
}
