/*
 * Reads the named user's buffered scan history and exposes it as an indexed list of ids, which
 * ValidationQueue.lock copies.
 */
package mobile.etix.com.tututixscanner.managers.validation.background;

import java.util.LinkedList;
import java.util.List;

import mobile.etix.com.tututixscanner.models.History;
import mobile.etix.com.tututixscanner.models.User;

public class DatabaseBackgroundValidatorDataSource implements DataSource {

    private List<History.Id> scans;
    private String username;

    public DatabaseBackgroundValidatorDataSource(final String username) {
        this.username = username;
    }

    @Override
    public int getNumberOfItems() {
        // Each call reloads the buffered history and rebuilds the snapshot that itemAtIndex reads,
        // so the count must be taken first.
        User user = User.getUser(this.username);
        if (user != null) {
            List<History> bufferedOperations = user.getBufferedHistory();
            if (bufferedOperations != null) {
                final int size = bufferedOperations.size();
                this.scans = new LinkedList<>();
                for (History operation : bufferedOperations) {
                    History.Id id = new History.Id(operation);
                    this.scans.add(id);
                }
                // The count matches the snapshot just built, since one id is made per history
                // entry.
                return size;
            }
        }
        // No user or no buffered history yields zero and leaves any earlier snapshot in place.
        return 0;
    }

    @Override
    public History.Id itemAtIndex(int index) {
        // The index must be below the last count returned; before the first rebuild the list is
        // null.
        return this.scans.get(index);
    }

}
