package mobile.etix.com.etixvalidation.managers.validation.background;

public enum ValidationErrorCode {
    BK_FLUSH_IN_PROGRESS, // The flushing request cannot be completed because flushing is underway
    BK_NO_SCANS_AVAILABLE, // The flushing request cannot be completed because there is no scans available.
    BK_FLUSHING_STOPPED, // The flushing operation was stopped before it finished.

    INVALID_ARGUMENT, // An invalid argument has been specified
    NTW_SERVER_ERROR, // Server error
    NTW_VALIDATION_ERROR, // Remote validation error
    UNKNOWN, // Generic errors that should be reported as is

    ;

    /**
     * Only the BK_ codes have their own text. Every other code, including the network ones, yields
     * "Error".
     */
    public String getMessage() {
        return  this == BK_FLUSH_IN_PROGRESS ? "Sync in progress" :
                this == BK_NO_SCANS_AVAILABLE ? "No scans available to sync" :
                        this == BK_FLUSHING_STOPPED ? "Sync abruptly stopped" :
                                                "Error";

    }
}
