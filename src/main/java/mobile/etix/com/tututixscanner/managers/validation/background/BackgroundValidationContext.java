/*
 * Names the occasions on which a background validation run can start.
 */
package mobile.etix.com.tututixscanner.managers.validation.background;

public enum BackgroundValidationContext {
    LOGIN,
    LOGOUT,
    TIMER,
    REACHABILITY_CHANGE,
    FORCED
}
