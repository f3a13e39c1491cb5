/*
 * Turns one user's buffered history into History.Id items for the queue. getNumberOfItems reloads
 * the user and rebuilds the scans snapshot on every call. itemAtIndex reads only that snapshot, so
 * it must follow a getNumberOfItems call that returned a positive count, as ValidationQueue.lock
 * does.
 */
package mobile.etix.com.etixvalidation.managers.validation.background;

import java.util.LinkedList;
import java.util.List;

import mobile.etix.com.etixvalidation.models.History;
import mobile.etix.com.etixvalidation.models.User;

public class DatabaseBackgroundValidatorDataSource implements DataSource {
    private List<History.Id> scans;
    private String username;

    public DatabaseBackgroundValidatorDataSource(String aUsername) {
        username = aUsername;
    }

    @Override
    public int getNumberOfItems() {
        User user = User.getUser(username);

        // A missing user or history list gives 0 and keeps the previous snapshot.
        if (user != null) {
            List<History> historyList = user.getBufferedHistory();

            if (historyList != null) {
                int count = historyList.size();
                scans = new LinkedList<>();
                for (History history : historyList) {
                    History.Id id = new History.Id(history);
                    scans.add(id);
                }

                return count;
            }
        }

        return 0;
    }

    @Override
    public History.Id itemAtIndex(int index) {
        return scans.get(index);
    }
}
