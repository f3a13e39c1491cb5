package mobile.etix.com.etixvalidation.managers.validation.background;

import java.util.LinkedList;

import mobile.etix.com.etixvalidation.models.History;

public class ValidationQueue {
    private LinkedList<History.Id> toDo;
    private LinkedList<History.Id> inProgress;
    private DataSource dataSource;
    private Listener listener;

    public ValidationQueue(DataSource aDataSource) {
        toDo = new LinkedList<>();
        inProgress = new LinkedList<>();
        dataSource = aDataSource;
    }

    /**
     * Replaces any earlier listener; only one is kept.
     */
    public void addListener(Listener aListener) {
        listener = aListener;
    }

    public int lock() {
        // Cleared first so that a count of 0 leaves both lists empty instead of keeping the last
        // flush's items.
        toDo.clear();
        inProgress.clear();
        int count = dataSource.getNumberOfItems();
        if (count > 0) {
            LinkedList<History.Id> newToDo = new LinkedList<>();
            for (int i = 0; i < count; i++) {
                History.Id data = dataSource.itemAtIndex(i);
                newToDo.add(data);
            }
            toDo = newToDo;
        }
        return count;
    }

    public int getCount() {
        return toDo.size() + inProgress.size();
    }

    public boolean hasNext() {
        return toDo.size() > 0;
    }

    public History.Id getNext() {
        History.Id nextData = null;
        if (hasNext()) {
            nextData = toDo.get(0);
            toDo.remove(0);
            inProgress.add(nextData);
            if (listener != null) {
                listener.didDequeue(nextData);
            }
        }
        return nextData;
    }

    public boolean completed(History.Id data) {
        boolean success = false;
        // Matches by equals and returns false for items no longer in progress, such as after a
        // reset.
        if (inProgress.indexOf(data) >= 0) {
            inProgress.remove(data);
            success = true;
            if (listener != null) {
                listener.didDequeue(data);
            }
        }
        return success;
    }

    public void reset() {
        toDo.clear();
        inProgress.clear();
        if (listener != null) {
            listener.didDequeue(null);
        }
    }

    public interface Listener {
        void didDequeue(History.Id item);
    }
}
