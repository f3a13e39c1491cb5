/*
 * Validates a serial locally, without the network. It reports onSuccess(true) only for a
 * 10-character serial and false otherwise, then calls onComplete; onFail is never called.
 */
package mobile.etix.com.tututixscanner.managers.validation;

import mobile.etix.com.tututixscanner.managers.validation.background.ValidationErrorCode;

public class BufferedValidator {

    private final String username;

    public BufferedValidator(String username) {
        this.username = username;
    }

    public void validate(String serial, ValidationListener<Boolean, ValidationErrorCode> listener) {
        boolean ok = serial.length() == 10;
        listener.onSuccess(ok);
        listener.onComplete();
    }
}
