package mobile.etix.com.tututixscanner.managers.validation.background;

import java.util.LinkedList;

import mobile.etix.com.tututixscanner.models.History;

public class ValidationQueue {

    private LinkedList<History.Id> toDo;
    private LinkedList<History.Id> inProgress;
    private DataSource dataSource;
    /**
     * Only one listener is kept; addListener replaces the previous one.
     */
    private Listener listener;

    public interface Listener {
        /**
         * Called when an object is dequeued or completed, or when the queue is reset
         * @param object null on reset, otherwise the affected object
         */
        void didDequeue(History.Id object);
    }

    public ValidationQueue(final DataSource ds) {
        this.toDo = new LinkedList<>();
        this.inProgress = new LinkedList<>();
        this.dataSource = ds;
    }

    public void addListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Both lists are cleared first, so anything left from an earlier run is dropped even when the
     * source now has no items.
     */
    public int lock() {
        this.toDo.clear();
        this.inProgress.clear();
        int n = this.dataSource.getNumberOfItems();
        if (n > 0) {
            LinkedList<History.Id> newQueue = new LinkedList<>();
            for (int i = 0; i < n; ++i) {
                History.Id object = this.dataSource.itemAtIndex(i);
                newQueue.add(object);
            }
            this.toDo = newQueue;
        }
        return n;
    }

    public int getCount() {
        // Counts skipped and in-flight items as well: 2 left to send plus 1 being sent gives 3.
        return this.toDo.size() + this.inProgress.size();
    }

    public boolean hasNext() {
        return this.toDo.size() > 0;
    }

    public History.Id getNext() {
        History.Id object = null;
        if (this.hasNext()) {
            object = this.toDo.get(0);
            this.toDo.remove(0);
            this.inProgress.add(object);

            if (listener != null) {
                this.listener.didDequeue(object);
            }
        }
        return object;
    }
    
    /**
     * Returns false and notifies nobody when the id is no longer in progress, as after a reset;
     * matching uses equals and removes the first equal id.
     */
    public boolean completed(final History.Id object) {
        int position = this.inProgress.indexOf(object);
        if (position >= 0) {
            this.inProgress.remove(object);
            if (listener != null) {
                this.listener.didDequeue(object);
            }
            return true;
        }
        return false;
    }

    /**
     * The listener gets null here, which tells a reset apart from a single dequeue.
     */
    public void reset() {
        this.toDo.clear();
        this.inProgress.clear();
        if (this.listener != null) {
            this.listener.didDequeue(null);
        }
    }

}
