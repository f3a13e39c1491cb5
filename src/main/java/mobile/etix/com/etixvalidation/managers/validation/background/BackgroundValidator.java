/*
 * Flushes a user's buffered scans to the remote validator one at a time. Subscribing to the
 * Observable from startFlush snapshots the scans into the shared ValidationQueue. flushImpl then
 * takes one item, sends it through validate and, on completion, marks it done and recurses to the
 * next. Each success is emitted with onNext and passed to the registered observers. A relay flag,
 * cleared by stopFlush, tearDown and loss of network, is checked before each item, so a stop ends
 * the chain with BK_FLUSHING_STOPPED; regaining network starts a flush on its own with errors
 * suppressed.
 */
package mobile.etix.com.etixvalidation.managers.validation.background;

import android.content.Context;
import android.net.ConnectivityManager;
import android.util.Log;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.LinkedList;
import java.util.List;

import mobile.etix.com.etixvalidation.managers.reachability.Reachability;
import mobile.etix.com.etixvalidation.managers.validation.RemoteValidator;
import mobile.etix.com.etixvalidation.managers.validation.ValidationAttemp;
import mobile.etix.com.etixvalidation.managers.validation.ValidationListener;
import mobile.etix.com.etixvalidation.models.History;
import mobile.etix.com.etixvalidation.models.Message;
import mobile.etix.com.etixvalidation.models.Ticket;
import mobile.etix.com.etixvalidation.models.User;
import mobile.etix.com.etixvalidation.models.Validation;
import mobile.etix.com.etixvalidation.parser.ValidationModel;
import mobile.etix.com.etixvalidation.throwables.ValidationException;
import mobile.etix.com.etixvalidation.util.DateUtil;

public class BackgroundValidator {
    /**
     * Passed unchanged through startFlush and each flushImpl step; reachability-triggered flushes
     * use REACHABILITY_CHANGE.
     */
    public enum BVContext {
        LOGIN,
        LOGOUT,
        TIMER,
        REACHABILITY_CHANGE,
        FORCED,
    }

    /**
     * Extra listeners told of each flushed scan in registration order; only their onSuccess is
     * ever called.
     */
    private List<ValidationListener<History.Id, ValidationErrorCode>> validationObserverList;
    private ConnectivityManager connectivityManager;
    private BackgroundValidatorRelay relay;
    private ValidationQueue queue;
    private RemoteValidator remoteValidator;
    private String username;

    public BackgroundValidator(String aUsername, ValidationQueue aValidationQueue, Context appContext) {
        username = aUsername;
        remoteValidator = new RemoteValidator(username);
        queue = aValidationQueue;
        relay = new BackgroundValidatorRelay();
        validationObserverList = new LinkedList<>();

        final BackgroundValidator _this = this;
        // Regaining the network subscribes an empty Observer so the lazy flush actually runs; if a
        // flush is already going, it just receives BK_FLUSH_IN_PROGRESS, which is ignored.
        Reachability.getInstance().setListener(new Reachability.Listener() {
            @Override
            public void onReachable() {
                // Errors of a reachability-triggered flush are ignored
                _this.startFlush(true, BVContext.REACHABILITY_CHANGE).subscribe(new Observer<History.Id>() {
                    @Override
                    public void onComplete() {
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onNext(History.Id id) {
                    }

                    @Override
                    public void onSubscribe(Disposable disposable) {
                    }
                });
            }

            @Override
            public void onUnreachable() {
                // Only clears the relay flag, so a scan already sent to the server still finishes
                // and the stop is seen before the next one.
                _this.stopFlush();
            }
        });
    }

    /**
     * Counts in-progress items too, so this stays true while the last scan is still awaiting its
     * remote answer, also after stopFlush, until the chain's next step resets the queue.
     */
    public boolean isFlushing() {
        return queue.getCount() > 0;
    }

    public void tearDown() {
        // Only stops the relay; in-flight remote calls still deliver their callbacks. Network
        // changes no longer start flushes.
        relay.stop();
        stopFlush();
        Reachability.getInstance().setListener(null);
    }

    public void addBackgroundValidationObserver(ValidationListener<History.Id, ValidationErrorCode> observer) {
        validationObserverList.add(observer);
    }

    public void removeBackgroundValidationObserver(ValidationListener<History.Id, ValidationErrorCode> observer) {
        validationObserverList.remove(observer);
    }

    /**
     * Runs synchronously inside the flush's success callback; an observer that adds or removes
     * observers there would change the list while it is being iterated.
     */
    private void notifyObservers(History.Id item) {
        if (validationObserverList.size() > 0) {
            for (ValidationListener<History.Id, ValidationErrorCode> observer : validationObserverList) {
                observer.onSuccess(item);
            }
        }
    }

    /**
     * Returns a cold Observable: nothing happens until subscription, and each subscription tries a
     * new flush. It errors at once with BK_FLUSH_IN_PROGRESS or BK_NO_SCANS_AVAILABLE, or it emits
     * each validated scan id and ends with onComplete or an error from flushImpl.
     */
    public Observable<History.Id> startFlush(final boolean suppressError, final BVContext context) {
        final BackgroundValidator _this = this;
        return new Observable<History.Id>() {
            @Override
            protected void subscribeActual(Observer<? super History.Id> observer) {
                if (isFlushing()) {
                    observer.onError(new ValidationException(ValidationErrorCode.BK_FLUSH_IN_PROGRESS));
                } else {
                    // Needed because an earlier stopFlush leaves the relay off, which would make
                    // flushImpl stop before its first item.
                    _this.relay.resume();
                    // Refills the queue from the data source; a count of 0 leaves it empty, so
                    // hasNext below is false.
                    int count = _this.queue.lock();
                    if (_this.queue.hasNext()) {
                        _this.flushImpl(0, count, suppressError,context, observer);
                    } else {
                        // There is no scans pending
                        observer.onError(new ValidationException(ValidationErrorCode.BK_NO_SCANS_AVAILABLE));
                    }
                }
            }
        };
    }

    public void stopFlush() {
        relay.stop();
    }

    /**
     * Sends one scan and chains to the next from the remote callback, so scans go strictly one
     * after another. index starts at 0 and rises by one per item; suppressError decides whether a
     * failed scan is skipped or ends the flush.
     */
    private void flushImpl(final int index, final int count, final boolean suppressError, final BVContext context, final Observer<? super History.Id> observer) {
        // Checked only between items, never during a remote call; the reset empties the
        // in-progress list so isFlushing turns false and a new flush can start.
        if (!relay.canContinue()) {
            queue.reset();
            observer.onError(new ValidationException(ValidationErrorCode.BK_FLUSHING_STOPPED));
            return;
        }

        // Every caller reaches this only after hasNext was true, so data is non-null; getNext
        // moves it from the to-do list into the in-progress list.
        final History.Id data = queue.getNext();

        Log.d("Background Validation", "History: "+ data.getSerial() +" "+ data.getTimestamp().toString());

        final BackgroundValidator _this = this;

        validate(data, new ValidationListener<History.Id, ValidationErrorCode>() {
            @Override
            public void onSuccess(History.Id id) {
                // Emitted before onComplete, since onComplete may move on to the next item or
                // complete the observer.
                observer.onNext(id);
                _this.notifyObservers(id);
            }

            @Override
            public void onComplete() {
                _this.queue.completed(data);

                if (_this.queue.hasNext()) {
                    // Recursive call to flush the rest
                    _this.flushImpl(index + 1, count, suppressError, context, observer);
                    return;
                }

                // Scans skipped on failure are still in progress: the reset ends the flush.
                _this.queue.reset();
                observer.onComplete();
            }

            @Override
            public void onFail(ValidationErrorCode code) {
                // Example with three scans and suppressError true: if the second fails, the third
                // is still sent, and its success ends with reset and onComplete. With
                // suppressError false, the first failure resets the queue, drops the untried scans
                // and errors with that code, which is null when validate found no history or
                // model.
                if (_this.queue.hasNext() && suppressError) {
                    _this.flushImpl(index + 1, count, suppressError, context, observer);
                } else {
                    _this.queue.reset();

                    if (suppressError) {
                        observer.onComplete();
                    } else {
                        observer.onError(new ValidationException(code));
                    }
                }
            }
        });
    }

    /**
     * Fails with a null code and no remote call when no stored history entry exists for the scan.
     * Otherwise it validates remotely with that entry's mode, marks the matching history as
     * scanned locally, saves the ticket, and reports success then completion, or fails with the
     * remote code or null.
     */
    private void validate(History.Id data, ValidationListener<History.Id, ValidationErrorCode> listener) {
        History aHistory = User.getHistory(username, data.getSerial(), data.getTimestamp());

        final String aMode = aHistory != null ? aHistory.mode : null;

        if (aHistory != null) {
            // Remote validation, used here to update the database with all events.
            ValidationAttemp validationAttemp = new ValidationAttemp(data.getSerial(), aMode, data.getTimestamp());
            final BackgroundValidator _this = this;
            remoteValidator.validate(validationAttemp, new ValidationListener<Object[], ValidationErrorCode>() {
                @Override
                public void onSuccess(Object[] items) {
                    // The remote result array holds the validation model first and its message
                    // second.
                    ValidationModel validationModel = (ValidationModel) items[0];
                    Message message = (Message) items[1];
                    Validation validation = Validation.fromRemoteValidation(validationModel);

                    // Mark the history elements matching this scan as scanned locally
                    for (History history : validation.history) {
                        // Timestamps are matched by their DateUtil string form, so any entry equal
                        // at that precision gets this scan's code and message.
                        String serialDate = DateUtil.toString(data.getTimestamp());
                        String newSerialDate = DateUtil.toString(history.timestamp);
                        if (newSerialDate.equals(serialDate)) {
                            history.scannedLocally = true;
                            history.validationCode = message.code;
                            history.message = message.message;
                        }
                    }

                    if (validationModel != null) {
                        // Add the scan to the validation history if it is not there yet
                        History history = validation.getHistory(data.getTimestamp());

                        if (history == null) {
                            // When the server's history lacks this scan, an entry with the local
                            // timestamp and mode is added so the saved ticket still records it.
                            history = History.create(false,false, data.getTimestamp(), aMode);
                            history.validationCode = message.code;
                            history.message = message.message;
                            validation.addHistoryItem(history);
                        }

                        Ticket.addOrUpdateTicketWithSerial(data.getSerial(), validation, username);

                        // The flush's onSuccess notifies the observers.
                        listener.onSuccess(data);
                        // Must follow onSuccess: this is what advances flushImpl, since the remote
                        // validator's own onComplete below does nothing.
                        listener.onComplete();
                    } else {
                        listener.onFail(null);
                    }
                }

                @Override
                public void onFail(ValidationErrorCode validationErrorCode) {
                    listener.onFail(validationErrorCode);
                }

                @Override
                public void onComplete() {
                }
            });
        } else {
            listener.onFail(null);
        }
    }
}
