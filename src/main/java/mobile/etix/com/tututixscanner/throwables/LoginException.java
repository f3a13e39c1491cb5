package mobile.etix.com.tututixscanner.throwables;

import mobile.etix.com.tututixscanner.models.Message;

/**
 * getMessage() gives the text of the server's or the network's Message, or null when none was set.
 */
public class LoginException extends Exception {
    private Message errorMessage;

    public void setErrorMessage(Message errorMessage) {
        this.errorMessage = errorMessage;
    }

    @Override
    public String getMessage() {
        return errorMessage != null ? errorMessage.getMessage() : null;
    }
}
