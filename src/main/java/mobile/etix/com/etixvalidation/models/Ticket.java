/*
 * Realm model of one ticket owned by a User: its serial and one Validation, which holds the scan
 * history. The static addOrUpdateTicketWithSerial methods open the default Realm, find the user
 * inside a transaction, and then either update that user's ticket with the given serial or create
 * one and add it to the user's ticket list. getHistory and getLastScan read the history list of
 * this ticket's Validation.
 */
package mobile.etix.com.etixvalidation.models;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.Sort;
import io.realm.annotations.LinkingObjects;

import java.util.Date;

public class Ticket extends RealmObject {

    public Ticket() {}

    /**
     * Builds a new Validation whose valid flag comes from the history's outcome, then adds that
     * history as its entry.
     */
    public Ticket(String serial, History history) {
        setSerial(serial);

        setValidation(new Validation());
        getValidation().valid = history.getValid().toBoolean();
        getValidation().history.add(history);
    }

    public Ticket(String serial, Validation validation) {
        setSerial(serial);
        setValidation(validation);
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public Validation getValidation() {
        return validation;
    }

    public void setValidation(Validation validation) {
        this.validation = validation;
    }

    /**
     * users is the set of Users whose "tickets" list holds this ticket; the first one is returned.
     */
    public User getUser() {
        return users.first();
    }

    @LinkingObjects("tickets")
    private RealmResults<User> users = null;

    private String serial;

    private Validation validation;

    public static boolean addOrUpdateTicketWithSerial(final String serial, final Validation scannedValidation, final String username) {
        boolean result = false;

        Realm realm = Realm.getDefaultInstance();

        realm.beginTransaction();

        // The lookup runs inside the open transaction; when no user has this name, nothing is
        // changed and an empty transaction is committed.
        User user = User.getUser(username);
        if (user != null) {
            Ticket currTicket = user.getTicket(serial);
            if (currTicket != null) {
                // An existing ticket keeps its Validation, and the scanned one is merged into it.
                currTicket.getValidation().reconcile(scannedValidation);
            } else {
                // New Ticket and Validation are created as managed objects, so the assignments
                // below are stored directly within the transaction.
                currTicket = realm.createObject(Ticket.class);
                currTicket.setSerial(serial);

                Validation validation = realm.createObject(Validation.class);
                validation.reconcile(scannedValidation);

                currTicket.setValidation(validation);

                RealmList<Ticket> ticketList = user.getTickets();

                if (ticketList == null) {
                    ticketList = new RealmList<>();
                }

                ticketList.add(currTicket);
            }
        }

        realm.commitTransaction();
        realm.close();

        return result;
    }

    public static boolean addOrUpdateTicketWithSerial(final String serial, final History currentHistory, final String username) {
        boolean result = false;

        Realm realm = Realm.getDefaultInstance();

        realm.beginTransaction();

        User user = User.getUser(username);
        if (user != null) {
            // True only when the user exists, whether a ticket was updated or created.
            result = true;

            Ticket currTicket = user.getTicket(serial);
            if (currTicket != null) {
                currTicket.getValidation().addHistoryItem(currentHistory);
            } else {
                // Builds an unmanaged Validation and Ticket; appending the ticket to the user's
                // managed list copies them into the Realm.
                Validation validation = new Validation();
                validation.history = new RealmList<History>();
                validation.valid = currentHistory.getValid().toBoolean();
                validation.addHistoryItem(currentHistory);

                currTicket = new Ticket(serial, validation);

                RealmList<Ticket> ticketList = user.getTickets();
                ticketList.add(currTicket);
            }
        }

        realm.commitTransaction();
        realm.close();

        return result;
    }

    public History getHistory(Date timestamp) {
        History historyItem = null;

        // Returns the first entry whose timestamp equals the given date exactly, down to the
        // millisecond, or null when there is no validation, no history or no match.
        if (getValidation() != null && getValidation().history != null && getValidation().history.size() > 0) {
            for (History hi : getValidation().history) {
                if (hi.timestamp.compareTo(timestamp) == 0) {
                    historyItem = hi;
                    break;
                }
            }
        }

        return historyItem;
    }

    public History getLastScan() {
        History historyItem = null;

        if (getValidation() != null
            && getValidation().history != null
            && getValidation().history.size() > 0) {
            // Sorting by timestamp in descending order puts the newest scan first; the size check
            // above stops first() from being called on an empty list.
            RealmResults<History> scanList = getValidation().history.sort("timestamp", Sort.DESCENDING);
            historyItem = scanList.first();
        }

        return historyItem;
    }
}
