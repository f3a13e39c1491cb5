/*
 * Receives a validation's result or error code. The validators shown call onComplete only after
 * onSuccess.
 */
package mobile.etix.com.etixvalidation.managers.validation;

public interface ValidationListener<S, T> {
    void onSuccess(S validationResult);
    void onFail(T errorCode);
    void onComplete();
}
