/*
 * Lists five context values: login, logout, timer, reachability change and forced.
 */
package mobile.etix.com.etixvalidation.managers.validation.background;

public enum BackgroundValidationContext {
    LOGIN,
    LOGOUT,
    TIMER,
    REACHABILITY_CHANGE,
    FORCED,
}
