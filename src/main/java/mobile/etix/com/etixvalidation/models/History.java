/*
 * A Realm-stored record of one scan of a ticket: its time, mode, station, message, code and
 * outcome. Each record is reached from a Validation through that class's "history" list, and
 * getValidation walks that link backwards. The outcome is stored as the name of a Valid constant
 * and converted on read and write. The static helpers build new records or make unmanaged copies
 * of existing ones.
 */
package mobile.etix.com.etixvalidation.models;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.annotations.LinkingObjects;

import java.util.AbstractList;
import java.util.Date;

public class History extends RealmObject {
    public enum Valid {
        Valid,
        Invalid,
        LocalValid,
        LocalInvalid;

        /**
         * Both the server and the local outcomes count as a pass: Valid and LocalValid give true.
         */
        public boolean toBoolean() {
            return this == Valid || this == LocalValid;
        }
    }

    public static class Id {
        private String serial;
        private Date timestamp;

        public Id(String serial, Date timestamp) {
            this.serial = serial;
            this.timestamp = timestamp;
        }

        public Id(History history) {
            // Needs a record that is linked to a Validation and Ticket, because the serial is read
            // by following the backlink.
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

    /**
     * Realm fills this with every Validation whose "history" list holds this record; getValidation
     * takes the first of them.
     */
    @LinkingObjects("history")
    private RealmResults<Validation> validations;

    /**
     * Holds a Valid constant's name; getValid converts it with valueOf, which throws on a null or
     * unknown name.
     */
    private String valid;

    public int num;
    public Date prevTimestamp;
    public Date timestamp;
    public String mode;
    public String station;
    public String message;
    public String validationCode;
    public boolean scannedLocally;

    public History() {
        this.validations = null;
        this.scannedLocally = false;
    }

    public Valid getValid() {
        return Valid.valueOf(valid);
    }

    public void setValid(Valid valid) {
        this.valid = valid.toString();
    }

    public Validation getValidation() {
        return validations.first();
    }

    public static History create(boolean isLocal, boolean isValid, Date date, String mode) {
        History history = new History();
        // Marked as scanned locally whatever isLocal is; isLocal only picks the Local variants.
        // For example, create(true, false, d, m) stores LocalInvalid.
        history.scannedLocally = true;

        if (isLocal) {
            history.setValid(isValid ? Valid.LocalValid : Valid.LocalInvalid);
        } else {
            history.setValid(isValid ? Valid.Valid : Valid.Invalid);
        }

        history.timestamp = date;
        history.mode = mode;

        return history;
    }

    /**
     * Copies the scan fields but not validationCode or scannedLocally; createCopy copies those two
     * separately.
     */
    public void updateContents(History history) {
        num = history.num;
        prevTimestamp = history.prevTimestamp;
        timestamp = history.timestamp;
        mode = history.mode;
        valid = history.valid;
        station = history.station;
        message = history.message;
    }

    public static History createCopy(History history) {
        History newHistory = new History();
        newHistory.updateContents(history);
        newHistory.scannedLocally = history.scannedLocally;
        newHistory.validationCode = history.validationCode;

        return newHistory;
    }

    /**
     * Each element becomes a new unmanaged History, so the returned list shares no objects with
     * the input.
     */
    public static RealmList<History> createArrayCopy(AbstractList<History> historyArray) {
        RealmList<History> historyList = new RealmList<>();

        for (History history : historyArray) {
            historyList.add(createCopy(history));
        }

        return historyList;
    }
}
