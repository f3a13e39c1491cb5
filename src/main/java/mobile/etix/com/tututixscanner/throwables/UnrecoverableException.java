/*
 * Checked exception that adds no fields or constructors to Exception.
 */
package mobile.etix.com.tututixscanner.throwables;

public class UnrecoverableException extends Exception {
}
