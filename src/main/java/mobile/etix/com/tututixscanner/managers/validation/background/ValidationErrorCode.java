package mobile.etix.com.tututixscanner.managers.validation.background;

public enum ValidationErrorCode {

    /**
     * Flush was called but one is in progress
     */
    BK_FLUSH_IN_PROGRESS,
    /**
     * No records were found
     */
    BK_NO_SCANS_AVAILABLE,
    /**
     * Stop flush was called
     */
    BK_FLUSHING_STOPPED,
    /**
     * Validation was called with wrong arguments
     */
    INVALID_ARGUMENT,
    /**
     * These codes have no specific text. getMessage returns "Error" for them, for INVALID_ARGUMENT
     * and for UNKNOWN.
     */
    NTW_SERVER_ERROR,
    NTW_VALIDATION_ERROR,
    UNKNOWN;

    public String getMessage() {
        return this == BK_FLUSH_IN_PROGRESS
                ? "Sync in progress"
                : this == BK_NO_SCANS_AVAILABLE
                ? "No scans available to sync"
                : this == BK_FLUSHING_STOPPED
                ? "Sync abruptly stopped"
                : "Error";
    }

}
