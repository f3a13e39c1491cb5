/*
 * Checked exception with no message, cause or extra state of its own.
 */
package mobile.etix.com.etixvalidation.throwables;

public class AuthenticationException extends Exception {
    public AuthenticationException() {
        super();
    }
}
