/*
 * Represents a user stored in Realm and keyed by username, holding auth data and the tickets
 * scanned for that user. Lookups go through the default Realm. getUser finds a user by username,
 * getTicket filters that user's tickets by serial, and getHistory chains the two to find one scan.
 * getBufferedHistory gathers buffered scans across all tickets. addOrUpdate and updateApiKey each
 * write credentials in their own transaction and then close their Realm.
 */
package mobile.etix.com.tututixscanner.models;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.annotations.PrimaryKey;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class User extends RealmObject {
	/**
	 * Unique key; addOrUpdate creates users under it, so a second call for the same name updates
	 * the existing user instead of adding another.
	 */
	@PrimaryKey
	private String username;

	private String apiKey;
	private String token;
	private String expirationDate;

	private RealmList<Ticket> tickets;

	public User() {
		super();
	}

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

	/**
	 * Returns the managed user with exactly this username, or null when there is none.
	 */
	public static User getUser(String username) {
		Realm realm = Realm.getDefaultInstance();

		User user = realm.where(User.class)
			.equalTo("username", username)
			.findFirst();

		return user;
	}

	/**
	 * Queries the managed tickets list, so tickets must be non-null; the result is null when no
	 * serial matches.
	 */
	public Ticket getTicket(String serialNumber) {
		Ticket ticket = getTickets()
			.where()
			.equalTo("serial", serialNumber)
			.findFirst();

		return ticket;
	}

	/**
	 * Returns null when the user, the ticket or a scan at scanDate is missing.
	 */
	public static History getHistory(String username, String serialNumber, Date scanDate) {
		User user = getUser(username);
		if (user == null) {
			return null;
		}

		Ticket ticket = user.getTicket(serialNumber);
		if (ticket == null) {
			return null;
		}

		return ticket.getHistory(scanDate);
	}

	/**
	 * Collects getBufferedScans from each ticket into a new list, skipping tickets with no
	 * validation or no buffered scans; the list is empty when there are none.
	 */
	public List<History> getBufferedHistory() {
		List<History> bufferedHistory = new LinkedList<>();

		RealmList<Ticket> tickets = getTickets();
		if (tickets != null && tickets.size() > 0) {
			for (Ticket ticket : tickets) {
				Validation validation = ticket.getValidation();
				if (validation == null) {
					continue;
				}

				RealmResults<History> currentBufferedHistory = validation.getBufferedScans();
				if (currentBufferedHistory == null || currentBufferedHistory.size() <= 0) {
					continue;
				}

				bufferedHistory.addAll(currentBufferedHistory);
			}
		}
		return bufferedHistory;
	}

	/**
	 * Creates the user with username as its primary key if absent, then sets the token and its
	 * expiration date in the same transaction.
	 */
	public static void addOrUpdate(final String username, final String authToken, final String apiKeyExpirationDate) {
		Realm realm = Realm.getDefaultInstance();
		realm.executeTransaction(new Realm.Transaction() {
			@Override
			public void execute(Realm realm) {
				// Runs inside the transaction, so a newly created user is already managed when its
				// fields are set.
				User user = User.getUser(username);
				if (user == null) {
					user = realm.createObject(User.class, username);
				}
				user.setToken(authToken);
				user.setExpirationDate(apiKeyExpirationDate);
				realm.copyToRealmOrUpdate(user);
			}
		});
		realm.close();
	}

	/**
	 * Only an existing user is changed; an unknown username leaves the Realm untouched.
	 */
	public static void updateApiKey(final String username, final String apiKey) {
		Realm realm = Realm.getDefaultInstance();
		realm.executeTransaction(new Realm.Transaction() {
			@Override
			public void execute(Realm realm) {
				User user = User.getUser(username);
				if (user != null) {
					user.setApiKey(apiKey);
					realm.copyToRealmOrUpdate(user);
				}
			}
		});
		realm.close();
	}
}
