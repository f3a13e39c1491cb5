/*
 * Pairs a ticket serial with its Validation, stored in Realm and linked back to the owning User
 * through the "tickets" list. The constructors build unmanaged tickets, one of them from a first
 * scan. The static addOrUpdateTicketWithSerial overloads open the default Realm and run a single
 * transaction. In it they find the user's ticket by serial, merge either a whole Validation or one
 * scan into it, or create the ticket, then commit and close. getHistory and getLastScan read the
 * scan list of the ticket's validation.
 */
package mobile.etix.com.tututixscanner.models;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.Sort;
import io.realm.annotations.LinkingObjects;

import java.util.Date;

public class Ticket extends RealmObject {
	/**
	 * Filled by Realm with the Users whose tickets list holds this ticket; getUser takes the first
	 * of them.
	 */
	@LinkingObjects("tickets")
	private RealmResults<User> users;

	private String serial;

	private Validation validation;

	public Ticket() {
		super();
		users = null;
	}

	public Ticket(String serial, Validation v) {
		super();
		users = null;
		setSerial(serial);
		setValidation(v);
	}

	/**
	 * Starts a new Validation whose validity follows the scan's Valid value and adds this scan to
	 * its history.
	 */
	public Ticket(String serial, History history) {
		super();
		users = null;
		setSerial(serial);
		setValidation(new Validation());
		getValidation().valid = history.getValid().toBoolean();
		getValidation().history.add(history);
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

	public User getUser() {
		return users.first();
	}

	public static boolean addOrUpdateTicketWithSerial(String serial, Validation validation, String username) {
		Realm realm = Realm.getDefaultInstance();
		realm.beginTransaction();

		// Looked up inside the open transaction, so changes made to the returned managed user are
		// written on commit.
		User usr = User.getUser(username);

		if (usr != null) {
			Ticket ticket = usr.getTicket(serial);
			if (ticket != null) {
				ticket.getValidation().reconcile(validation);
			} else {
				// The new Ticket and Validation are created as managed objects in the Realm, and
				// the Validation is then filled from the incoming one.
				ticket = realm.createObject(Ticket.class);
				ticket.setSerial(serial);
				Validation v = realm.createObject(Validation.class);
				v.reconcile(validation);
				ticket.setValidation(v);

				RealmList<Ticket> tickets = usr.getTickets();
				if (tickets == null) {
					tickets = new RealmList<>();
				}
				tickets.add(ticket);
			}
		}
		realm.commitTransaction();
		realm.close();

		return false;
	}

	public static boolean addOrUpdateTicketWithSerial(String serial, History history, String username) {
		// Add the scan to the user's ticket, creating the ticket if it doesn't exist yet.

		boolean wasSuccessful = false;

		Realm realm = Realm.getDefaultInstance();
		realm.beginTransaction();

		User usr = User.getUser(username);

		if (usr != null) {
			Ticket ticket = usr.getTicket(serial);

			if (ticket != null) {
				ticket.getValidation().addHistoryItem(history);
			} else {
				// These objects are unmanaged; adding the Ticket to the managed user's list copies
				// them into the Realm.
				Validation v = new Validation();
				v.history = new RealmList<History>();

				// The ticket's validity starts from the result of its first scan.
				v.valid = history.getValid().toBoolean();
				v.addHistoryItem(history);

				Ticket t = new Ticket(serial, v);
				usr.getTickets().add(t);
			}

			// True only when the user exists; otherwise the transaction is committed with no
			// changes and false is returned.
			wasSuccessful = true;
		}

		realm.commitTransaction();
		realm.close();

		return wasSuccessful;
	}

	/**
	 * Needs an exact timestamp match, and returns null when there is no validation, no scan, or no
	 * scan at scanTime.
	 */
	public History getHistory(Date scanTime) {
		if (validation == null || validation.history == null || validation.history.size() <= 0) {
			return null;
		}

		for (History h : validation.history) {
			if (h.timestamp.compareTo(scanTime) == 0) {
				return h;
			}
		}
		return null;
	}

	public History getLastScan() {
		if (validation == null || validation.history == null || validation.history.size() <= 0) {
			return null;
		}

		// Sorting by timestamp newest first makes first() the latest scan.
		History history = validation.history.sort("timestamp", Sort.DESCENDING).first();

		return history;
	}
}
