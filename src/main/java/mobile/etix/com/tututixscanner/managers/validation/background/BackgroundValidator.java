/*
 * Sends buffered scans to the server one at a time and reports each one the server accepts.
 * startFlush returns an Observable that, on subscribe, snapshots pending ids into the shared
 * ValidationQueue. flushImpl then takes one item, and validate looks up its stored history, calls
 * RemoteValidator and saves the updated ticket; the callback starts the next item. The queue's
 * count doubles as the busy flag, and the relay lets stopFlush or a lost connection halt the run
 * before the next item. Each success reaches the subscriber through onNext and registered
 * observers through onSuccess, and the run ends with onComplete or an error.
 */
package mobile.etix.com.tututixscanner.managers.validation.background;

import android.content.Context;
import android.net.ConnectivityManager;
import android.util.Log;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.LinkedList;
import java.util.List;

import mobile.etix.com.tututixscanner.managers.reachability.Reachability;
import mobile.etix.com.tututixscanner.managers.validation.RemoteValidator;
import mobile.etix.com.tututixscanner.managers.validation.ValidationAttemp;
import mobile.etix.com.tututixscanner.managers.validation.ValidationListener;
import mobile.etix.com.tututixscanner.models.History;
import mobile.etix.com.tututixscanner.models.Message;
import mobile.etix.com.tututixscanner.models.Ticket;
import mobile.etix.com.tututixscanner.models.User;
import mobile.etix.com.tututixscanner.models.Validation;
import mobile.etix.com.tututixscanner.parser.ValidationModel;
import mobile.etix.com.tututixscanner.throwables.ValidationException;
import mobile.etix.com.tututixscanner.util.DateUtil;

public class BackgroundValidator {

    /**
     * Tags what triggered a flush; it is passed down through flushImpl with each step.
     */
    public enum BVContext {
        LOGIN,
        LOGOUT,
        TIMER,
        REACHABILITY_CHANGE,
        FORCED
    }

    /**
     * Shared with whoever built this validator; while it holds any item, a flush counts as
     * running.
     */
    private ValidationQueue queue;
    private String username;
    private BackgroundValidatorRelay relay;
    private RemoteValidator remoteValidator;
    private ConnectivityManager connectivityManager;

    /**
     * Listeners told of every item the server accepts, in any flush, in addition to that flush's
     * own subscriber.
     */
    private List<ValidationListener<History.Id, ValidationErrorCode>> validationObserverList;

    public BackgroundValidator(final String username, final ValidationQueue queue, Context context) {
        this.username = username;
        this.remoteValidator = new RemoteValidator(this.username);
        this.queue = queue;
        this.relay = new BackgroundValidatorRelay();
        this.validationObserverList = new LinkedList<>();

        // Registers with the Reachability singleton; tearDown sets the listener back to null.
        Reachability.getInstance().setListener(new Reachability.Listener() {

            @Override
            public void onReachable() {
                // Regaining a connection starts a flush with errors suppressed. The empty observer
                // discards every result, so a refusal such as a flush already running or nothing
                // to send passes silently.
                startFlush(true, BackgroundValidator.BVContext.REACHABILITY_CHANGE).subscribe(new Observer<History.Id>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(History.Id value) {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });
            }

            @Override
            public void onUnreachable() {
                // Losing the connection only stops the relay: the item being sent finishes, then
                // the next flushImpl step resets the queue and ends with BK_FLUSHING_STOPPED.
                stopFlush();
            }

        });
    }

    /**
     * This stays true after the relay is stopped until the chain's next step resets the queue, so
     * a second chain never starts beside one whose item is still being sent.
     */
    public boolean isFlushing() {
        return this.queue.getCount() > 0;
    }

    /**
     * Stops any running flush and detaches from Reachability, so a later reconnect does not start
     * flushing through this instance.
     */
    public void tearDown() {
        this.relay.stop();
        this.stopFlush();
        Reachability.getInstance().setListener(null);
    }

    public void addBackgroundValidationObserver(ValidationListener<History.Id, ValidationErrorCode> listener) {
        this.validationObserverList.add(listener);
    }

    public void removeBackgroundValidationObserver(ValidationListener<History.Id, ValidationErrorCode> listener) {
        this.validationObserverList.remove(listener);
    }

    /**
     * Runs from the flush's callback for each accepted item, after the subscriber's onNext.
     */
    private void notifyObservers(History.Id id) {
        if (this.validationObserverList.size() > 0) {
            for (ValidationListener<History.Id, ValidationErrorCode> observer : this.validationObserverList) {
                observer.onSuccess(id);
            }
        }
    }

    // MARK - public
    public Observable<History.Id> startFlush(final boolean suppressError, final BVContext context) {
        // Nothing happens until subscription, and each subscriber starts its own attempt, checked
        // against the shared queue.
        return new Observable<History.Id>() {

            @Override
            protected void subscribeActual(Observer<? super History.Id> observer) {
                // A subscribe while items are queued or in flight gets BK_FLUSH_IN_PROGRESS
                // without touching the queue.
                if (isFlushing()) {
                    observer.onError(new ValidationException(ValidationErrorCode.BK_FLUSH_IN_PROGRESS));
                } else {
                    // Resume must come before the first step, or a stop left over from an earlier
                    // run would end this one at once with BK_FLUSHING_STOPPED.
                    relay.resume();
                    // lock replaces the queue contents with a fresh snapshot from the data source;
                    // the returned count is carried along as total.
                    int numberOfItems = queue.lock();
                    if (queue.hasNext()) {
                        flushImpl(0, numberOfItems, suppressError, context, observer);
                    } else {
                        // An empty snapshot leaves the queue empty, so isFlushing stays false and
                        // a later flush may start.
                        observer.onError(new ValidationException(ValidationErrorCode.BK_NO_SCANS_AVAILABLE));
                    }
                }
            }
        };
    }

    public void stopFlush() {
        this.relay.stop();
    }

    // MARK - private
    private void flushImpl(final int index, final int total, final boolean suppressError, final BVContext context, final Observer<? super History.Id> observer) {
        // Checked before each item, so a stop lets the current request finish but sends nothing
        // more.
        if (this.relay.canContinue()) {
            final History.Id id = this.queue.getNext();

            Log.d("Background Validation", "History: " + id.getSerial() + " " + id.getTimestamp().toString());

            // The next item is only taken from inside this callback, so items go out one after
            // another, never in parallel.
            this.validate(id, new ValidationListener<History.Id, ValidationErrorCode>() {

                @Override
                public void onSuccess(History.Id value) {
                    observer.onNext(value);
                    notifyObservers(value);
                }

                @Override
                public void onFail(ValidationErrorCode errorCode) {
                    // With suppressError the failed item is skipped and stays in inProgress. It is
                    // cleared by a reset once nothing is left to do.
                    if (queue.hasNext() && suppressError) {
                        flushImpl(index + 1, total, suppressError, context, observer);
                        return;
                    }

                    // Reached on a failure with errors not suppressed, or when the last item
                    // fails. Example with three items where item two fails: suppressed, item three
                    // is still sent and the run completes; not suppressed, the run errors with
                    // item two's code and item three stays unsent.
                    queue.reset();
                    if (suppressError) {
                        observer.onComplete();
                    } else {
                        observer.onError(new ValidationException(errorCode));
                    }
                }

                @Override
                public void onComplete() {
                    // Drops the item from inProgress; without this the count would never fall for
                    // items that succeeded.
                    queue.completed(id);
                    if (queue.hasNext()) {
                        flushImpl(index + 1, total, suppressError, context, observer);
                    } else {
                        // Items skipped on failure are still in progress: the reset ends the flush.
                        queue.reset();
                        observer.onComplete();
                    }
                }

            });
        } else {
            // Clearing the queue makes isFlushing false again before the error reaches the
            // subscriber.
            this.queue.reset();
            observer.onError(new ValidationException(ValidationErrorCode.BK_FLUSHING_STOPPED));
        }
    }


    private void validate(final History.Id id, final ValidationListener<History.Id, ValidationErrorCode> listener) {
        // The stored history record supplies the mode sent with the scan; without a record the
        // item fails with a null error code.
        History history = User.getHistory(this.username, id.getSerial(), id.getTimestamp());
        final String mode = history != null ? history.mode : null;
        if (history != null) {
            ValidationAttemp scan = new ValidationAttemp(id.getSerial(), mode, id.getTimestamp());

            remoteValidator.validate(scan, new ValidationListener<Object[], ValidationErrorCode>() {
                @Override
                public void onSuccess(Object[] value) {
                    // The remote result arrives as a pair: index 0 holds the server's validation
                    // data, index 1 the local message whose code and text are copied into the
                    // history.
                    ValidationModel validationResponse = (ValidationModel) value[0];
                    Message localMessage = (Message) value[1];
                    Validation validation = Validation.fromRemoteValidation(validationResponse);

                    // Entries whose timestamp formats to the same DateUtil string as the scan's
                    // are marked as scanned locally and take the local message's code and text.
                    for (History history : validation.history) {
                        final String itemToCheck = DateUtil.toString(history.timestamp);
                        final String target = DateUtil.toString(id.getTimestamp());

                        if (itemToCheck.equals(target)) {
                            history.scannedLocally = true;
                            history.validationCode = localMessage.code;
                            history.message = localMessage.message;
                        }
                    }

                    if (validationResponse != null) {
                        final History localValidation = validation.getHistory(id.getTimestamp());
                        // If the server's history lacks this scan, a new entry carrying the local
                        // message is added, so the saved ticket still records it.
                        if (localValidation == null) {
                            History toSave = History.create(false, false, id.getTimestamp(), mode);
                            toSave.validationCode = localMessage.code;
                            toSave.message = localMessage.message;
                            validation.addHistoryItem(toSave);
                        }

                        // The ticket is saved before anyone is notified, so listeners see the
                        // updated record. The flush's onSuccess notifies the observers.
                        Ticket.addOrUpdateTicketWithSerial(id.getSerial(), validation, username);
                        listener.onSuccess(id);
                        listener.onComplete();
                    } else {
                        // Missing server data counts as a failure with a null code, so it is
                        // skipped or ends the run like any other failure.
                        listener.onFail(null);
                    }
                }

                @Override
                public void onFail(ValidationErrorCode errorCode) {
                    // Remote failures pass their code through unchanged to the flush.
                    listener.onFail(errorCode);
                }

                @Override
                public void onComplete() {
                    // Intentionally left blank
                }
            });
        } else {
            listener.onFail(null);
        }
    }

}
