/*
 * Validates one user's ticket scans and runs the background flush of buffered ones. Each call to
 * validate returns an observable that does nothing until subscribed, and sends a new request on
 * every subscription, so subscribing twice sends the scan twice. The remote validator uses the
 * strategy current at subscription time. A server answer is merged into the ticket's stored
 * history and emitted as REMOTE. A coded failure ends the observable with an error, and a failure
 * without a code hands the scan to the buffered validator, whose outcome is stored and emitted as
 * BUFFERED.
 */
package mobile.etix.com.tututixscanner.managers;

import android.content.Context;

import io.reactivex.Observable;
import io.reactivex.Observer;

import java.util.Date;

import mobile.etix.com.tututixscanner.managers.validation.BufferedValidator;
import mobile.etix.com.tututixscanner.managers.validation.RemoteValidator;
import mobile.etix.com.tututixscanner.managers.validation.ValidationAttemp;
import mobile.etix.com.tututixscanner.managers.validation.ValidationListener;
import mobile.etix.com.tututixscanner.managers.validation.background.BackgroundValidator;
import mobile.etix.com.tututixscanner.managers.validation.background.DatabaseBackgroundValidatorDataSource;
import mobile.etix.com.tututixscanner.managers.validation.background.ValidationErrorCode;
import mobile.etix.com.tututixscanner.managers.validation.background.ValidationQueue;
import mobile.etix.com.tututixscanner.managers.validation.result.AbstractValidationResult;
import mobile.etix.com.tututixscanner.managers.validation.result.ValidationMode;
import mobile.etix.com.tututixscanner.managers.validation.result.ValidationResult;
import mobile.etix.com.tututixscanner.models.History;
import mobile.etix.com.tututixscanner.models.Message;
import mobile.etix.com.tututixscanner.models.Ticket;
import mobile.etix.com.tututixscanner.models.Validation;
import mobile.etix.com.tututixscanner.parser.ValidationModel;
import mobile.etix.com.tututixscanner.throwables.ValidationException;

/**
 * One user's validations: a scan goes to the server, or is checked and buffered on the device when
 * the server can't be reached; buffered scans are flushed by the background validator.
 */
public class ValidationManager {

    /**
     * Public and reassignable, but the three validators were given its value at construction,
     * while the callbacks below read the field when they run, so changing it after construction
     * splits the two.
     */
    public String username;

    private final RemoteValidator remoteValidator;
    private final BufferedValidator bufferedValidator;
    private final BackgroundValidator backgroundValidator;

    public ValidationManager(String username, Context context) {
        this.username = username;
        this.remoteValidator = new RemoteValidator(username);
        this.bufferedValidator = new BufferedValidator(username);
        // The background validator's queue reads and writes through a database data source for the
        // same username, so scans buffered for one user are flushed only by that user's manager.
        this.backgroundValidator = new BackgroundValidator(username,
                new ValidationQueue(new DatabaseBackgroundValidatorDataSource(username)), context);
    }

    /**
     * BUILTIN sends scans through HttpURLConnection, OK through OkHttp.
     */
    public void setStrategy(RemoteValidator.Strategy strategy) {
        // Read at each subscription of validate, so a change affects only scans subscribed
        // afterwards. Any value other than OK, null included, takes the native path.
        this.remoteValidator.strategy = strategy;
    }

    /**
     * On subscription the scan is sent, stored with its outcome, and then emitted as a REMOTE result
     * when the server answered or a BUFFERED one when it could not be reached.
     */
    public Observable<AbstractValidationResult> validate(final String serial, final String mode, final Date scanDate) {
        // A cold observable: the work happens in subscribeActual for each subscriber, not when
        // validate is called.
        return new Observable<AbstractValidationResult>() {
            @Override
            protected void subscribeActual(final Observer<? super AbstractValidationResult> observer) {
                ValidationListener<Object[], ValidationErrorCode> listener = new ValidationListener<Object[], ValidationErrorCode>() {
                    @Override
                    public void onSuccess(Object[] value) {
                        // The remote validator's success value is a pair: the parsed server answer
                        // at index 0 and its Message at index 1.
                        ValidationModel response = (ValidationModel) value[0];
                        Message message = (Message) value[1];
                        Validation validation = Validation.fromRemoteValidation(response);

                        // The server's entry for this scan, or a new one when its answer holds none.
                        History scan = validation.getHistory(scanDate);
                        if (scan == null) {
                            // The valid flag comes from the server's answer, and the first
                            // argument is false here where the buffered path passes true.
                            scan = History.create(false, response.isValid(), scanDate, mode);
                            validation.addHistoryItem(scan);
                        }
                        // Whether the entry came from the server or was just created, it is marked
                        // as scanned on this device and given the server message's code and text.
                        scan.scannedLocally = true;
                        scan.validationCode = message.code;
                        scan.message = message.message;

                        // Stored before emitting, so a subscriber that reads the ticket in onNext
                        // already sees this scan.
                        Ticket.addOrUpdateTicketWithSerial(serial, validation, username);
                        observer.onNext(new ValidationResult(ValidationMode.REMOTE, serial));
                        observer.onComplete();
                    }

                    @Override
                    public void onFail(ValidationErrorCode errorCode) {
                        // A non-null code means the request failed with a known reason. That ends
                        // the observable with the error and does not buffer the scan.
                        if (errorCode != null) {
                            observer.onError(new ValidationException(errorCode));
                            return;
                        }
                        // No answer: the scan is checked on the device and kept for the next flush.
                        bufferedValidator.validate(serial, new ValidationListener<Boolean, ValidationErrorCode>() {
                            @Override
                            public void onSuccess(Boolean ok) {
                                // Only a history item is stored on this path, with no server
                                // Validation, and completion waits for the buffered validator's
                                // own onComplete instead of following onNext.
                                Ticket.addOrUpdateTicketWithSerial(serial, History.create(true, ok, scanDate, mode), username);
                                observer.onNext(new ValidationResult(ValidationMode.BUFFERED, serial));
                            }

                            @Override
                            public void onFail(ValidationErrorCode bufferedErrorCode) {
                                observer.onError(new ValidationException(bufferedErrorCode));
                            }

                            @Override
                            public void onComplete() {
                                observer.onComplete();
                            }
                        });
                    }

                    // Left empty because onSuccess completes the observer itself and onFail either
                    // errors or hands completion to the buffered listener.
                    @Override
                    public void onComplete() {
                    }
                };

                // The same scanDate later selects the server's history entry in onSuccess, so it
                // must be the date sent with the attempt.
                ValidationAttemp attemp = new ValidationAttemp(serial, mode, scanDate);
                if (remoteValidator.strategy == RemoteValidator.Strategy.OK) {
                    remoteValidator.validateOkHttp(attemp, listener);
                } else {
                    remoteValidator.validateNative(attemp, listener);
                }
            }
        };
    }

    /**
     * Passes through unchanged. The flush works on the queue built in the constructor for this
     * username.
     */
    public Observable<History.Id> startFlush(boolean suppressError, BackgroundValidator.BVContext context) {
        return backgroundValidator.startFlush(suppressError, context);
    }

    public void addBackgroundValidationObserver(ValidationListener<History.Id, ValidationErrorCode> listener) {
        backgroundValidator.addBackgroundValidationObserver(listener);
    }

    /**
     * Pairs with addBackgroundValidationObserver and takes the same listener instance to remove
     * it.
     */
    public void removeBackgroundValidation(ValidationListener<History.Id, ValidationErrorCode> listener) {
        backgroundValidator.removeBackgroundValidationObserver(listener);
    }

    public void tearDown() {
        backgroundValidator.tearDown();
    }
}
