/*
 * Validation callback: onSuccess gets an S result, onFail gets a T error code.
 */
package mobile.etix.com.tututixscanner.managers.validation;

public interface ValidationListener<S, T> {
    void onSuccess(S inputParam);
    void onFail(T errorCode);
    void onComplete();
}
