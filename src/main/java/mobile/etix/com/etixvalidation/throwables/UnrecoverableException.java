/*
 * Checked exception with no message, cause or extra state of its own.
 */
package mobile.etix.com.etixvalidation.throwables;

public class UnrecoverableException extends Exception {
    public UnrecoverableException() {
        super();
    }
}
