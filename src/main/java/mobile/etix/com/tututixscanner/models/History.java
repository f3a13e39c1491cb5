/*
 * Represents one scan of a ticket, stored in Realm and reached back to its owning Validation
 * through the inverse "history" link. The validity outcome is persisted as the name of a Valid
 * constant and read and written through enum accessors. Static helpers build a fresh local scan or
 * make unmanaged field-by-field copies of existing ones. Id pairs a ticket serial with a scan
 * timestamp to identify one scan.
 */
package mobile.etix.com.tututixscanner.models;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.annotations.LinkingObjects;

import java.util.AbstractList;
import java.util.Date;

public class History extends RealmObject {

	/**
	 * Filled by Realm with the Validations whose history list contains this scan; it is null on an
	 * unmanaged object.
	 */
	@LinkingObjects("history")
	private RealmResults<Validation> validations;

	public Date prevTimestamp;
	public Date timestamp;
	public String mode;

	/**
	 * Holds the name of a Valid constant, such as "LocalValid", which getValid turns back into the
	 * enum with valueOf.
	 */
	private String valid;

	public String message;
	public String station;

	public boolean scannedLocally;

	public int num;
	public String validationCode;

	public History() {
		super();

		validations = null;
		scannedLocally = false;
	}

	public Valid getValid() {
		return Valid.valueOf(valid);
	}

	public void setValid(Valid valid) {
		this.valid = valid.toString();
	}

	public Validation getValidation() {
		// Relies on the backlink, so it works only on a managed scan that some Validation lists.
		return validations.first();
	}

	public enum Valid {
		Valid,
		Invalid,
		LocalValid,
		LocalInvalid;

		/**
		 * Valid and LocalValid count as passing; both invalid kinds give false.
		 */
		public boolean toBoolean() {
			return this == Valid || this == LocalValid;
		}
	}

	/**
	 * Offline scans get the Local variants: offline and valid gives LocalValid, while online and
	 * invalid gives Invalid. scannedLocally is set to true in both cases.
	 */
	public static History create(boolean isOfflineValidation, boolean isValidTicket, Date scanDate, String mode) {
		History scan = new History();

		scan.scannedLocally = true;

		if (isOfflineValidation) {
			scan.setValid(isValidTicket ? Valid.LocalValid : Valid.LocalInvalid);
		} else {
			scan.setValid(isValidTicket ? Valid.Valid : Valid.Invalid);
		}

		scan.timestamp = scanDate;
		scan.mode = mode;

		return scan;
	}

	/**
	 * Copies the scan data but not scannedLocally or validationCode, which createCopy adds
	 * separately.
	 */
	public void updateContents(History newHistory) {
		this.num = newHistory.num;
		this.prevTimestamp = newHistory.prevTimestamp;
		this.timestamp = newHistory.timestamp;
		this.mode = newHistory.mode;
		this.valid = newHistory.valid;
		this.station = newHistory.station;
		this.message = newHistory.message;
	}

	public static History createCopy(History history) {
		History newHistory = new History();
		newHistory.updateContents(history);
		newHistory.scannedLocally = history.scannedLocally;
		newHistory.validationCode = history.validationCode;

		return newHistory;
	}

	/**
	 * Builds a new RealmList of new History objects, so the returned items are unmanaged and
	 * separate from the source items.
	 */
	public static RealmList<History> createArrayCopy(AbstractList<History> history) {
		RealmList<History> newHistory = new RealmList<>();
		for (History scan : history) {
			newHistory.add(History.createCopy(scan));
		}
		return newHistory;
	}

	public static class Id {
		private String serial;
		private Date timestamp;

		public Id(String serial, Date timestamp) {
			this.serial = serial;
			this.timestamp = timestamp;
		}

		/**
		 * Needs a managed scan linked to a Validation and its ticket, because it follows the
		 * backlink to read the serial.
		 */
		public Id(History history) {
			this.serial = history.getValidation().getTicket().getSerial();
			this.timestamp = history.timestamp;
		}

		public String getSerial() {
			return serial;
		}

		public Date getTimestamp() {
			return timestamp;
		}
	}
}
