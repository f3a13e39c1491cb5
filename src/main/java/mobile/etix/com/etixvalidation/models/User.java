/*
 * Realm model of a signed-in user, keyed by username, holding the API key, auth token, its
 * expiration and the user's tickets. The static methods each open the default Realm: getUser looks
 * a user up, and addOrUpdate and updateApiKey write inside executeTransaction and then close their
 * instance. Ticket and history lookups go from the user to a ticket by serial and then into that
 * ticket's Validation. getBufferedHistory collects the buffered scans of every ticket.
 */
package mobile.etix.com.etixvalidation.models;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.annotations.PrimaryKey;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class User extends RealmObject {

    public User() {}

    /**
     * The primary key, so at most one User row exists per username.
     */
    @PrimaryKey
    private String username;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(String expirationDate) {
        this.expirationDate = expirationDate;
    }

    public RealmList<Ticket> getTickets() {
        return tickets;
    }

    public void setTickets(RealmList<Ticket> tickets) {
        this.tickets = tickets;
    }

    private String apiKey;

    private String token;
    private String expirationDate;
    private RealmList<Ticket> tickets;

    public static User getUser(String uname) {
        Realm realm = Realm.getDefaultInstance();

        // Exact match on username; findFirst returns null when there is no such user.
        RealmQuery<User> query = realm.where(User.class).equalTo("username", uname);
        return query.findFirst();
    }

    public Ticket getTicket(String serialNum) {
        // Searches only this user's ticket list and returns the first ticket with this serial, or
        // null.
        return getTickets().where().equalTo("serial", serialNum).findFirst();
    }

    /**
     * Goes from user to ticket to history, returning null when the user, the ticket or a matching
     * timestamp is missing.
     */
    public static History getHistory(String uname, String serialNum, Date timestamp) {
        History historyItem = null;

        User loginObject = User.getUser(uname);
        if (loginObject != null) {
            Ticket currTicket = loginObject.getTicket(serialNum);
            if (currTicket != null) {
                historyItem = currTicket.getHistory(timestamp);
            }
        }

        return historyItem;
    }

    /**
     * Merges each ticket's buffered scans into one list, skipping tickets with no Validation or
     * with no buffered scans.
     */
    public List<History> getBufferedHistory() {
        List<History> allBufferedHistory = new LinkedList<History>();

        RealmList<Ticket> ticketsList = getTickets();
        if (ticketsList != null && ticketsList.size() > 0) {
            for (Ticket ticket : ticketsList) {
                Validation validation = ticket.getValidation();

                if (validation != null) {
                    RealmResults<History> bufferedScans = validation.getBufferedScans();

                    if (bufferedScans != null && bufferedScans.size() > 0) {
                        allBufferedHistory.addAll(bufferedScans);
                    }
                }
            }
        }

        return allBufferedHistory;
    }

    /**
     * Creates the user keyed by username if absent and sets the token and its expiration date.
     */
    public static void addOrUpdate(final String username, final String authToken, final String expirationDate) {
        Realm realm = Realm.getDefaultInstance();

        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                User currUser = User.getUser(username);
                if (currUser == null) {
                    // Creates the row with username as its primary key value; the token fields are
                    // then set on the managed object.
                    currUser = realm.createObject(User.class, username);
                }

                currUser.setToken(authToken);
                currUser.setExpirationDate(expirationDate);

                realm.copyToRealmOrUpdate(currUser);
            }
        });
        realm.close();
    }

    public static void updateApiKey(final String username, final String apiKey) {
        Realm realm = Realm.getDefaultInstance();

        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // Nothing happens when the user does not exist; no user is created here.
                User currUser = User.getUser(username);
                if (currUser != null) {
                    currUser.setApiKey(apiKey);
                    realm.copyToRealmOrUpdate(currUser);
                }
            }
        });
        realm.close();
    }
}
