/*
 * Offline validator that accepts a serial exactly when it has ten characters. It reports the
 * result and completion synchronously, before validate returns.
 */
package mobile.etix.com.etixvalidation.managers.validation;

import mobile.etix.com.etixvalidation.managers.validation.background.ValidationErrorCode;

public class BufferedValidator {
    private final String username;

    public BufferedValidator(String username) {
        this.username = username;
    }

    public void validate(String serial, ValidationListener<Boolean, ValidationErrorCode> callback) {
        boolean valid = false;

        // E.g. "0123456789" reports true, an eleven-character serial reports false, and a null
        // serial throws.
        if (serial.length() == 10) {
            valid = true;
        }

        callback.onSuccess(valid);
        callback.onComplete();
    }
}
