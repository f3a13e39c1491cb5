/*
 * The two ways a validation result can be obtained: remotely or from the buffer.
 */
package mobile.etix.com.tututixscanner.managers.validation.result;

public enum ValidationMode {
    REMOTE,
    BUFFERED
}
