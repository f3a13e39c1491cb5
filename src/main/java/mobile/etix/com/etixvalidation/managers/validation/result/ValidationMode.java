package mobile.etix.com.etixvalidation.managers.validation.result;

/**
 * Background results are always REMOTE; ValidationResult takes its mode from the caller.
 */
public enum ValidationMode {
    REMOTE,
    BUFFERED
}
