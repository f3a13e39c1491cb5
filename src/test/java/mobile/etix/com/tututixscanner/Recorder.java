package mobile.etix.com.tututixscanner;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Records what an observable of the app emits, from whichever thread it emits on.
 */
public class Recorder<T> implements Observer<T> {

    public final List<T> items = new CopyOnWriteArrayList<>();
    public volatile Throwable error;
    public volatile boolean completed;

    @Override
    public void onSubscribe(Disposable d) {
    }

    @Override
    public void onNext(T item) {
        items.add(item);
    }

    @Override
    public void onError(Throwable e) {
        error = e;
    }

    @Override
    public void onComplete() {
        completed = true;
    }

    public boolean done() {
        return completed || error != null;
    }

    /**
     * Waits, running the main looper, until the observable ends.
     */
    public Recorder<T> await() {
        AppDriver.waitFor(this::done);
        return this;
    }
}
