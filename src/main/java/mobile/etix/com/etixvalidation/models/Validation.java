package mobile.etix.com.etixvalidation.models;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.annotations.LinkingObjects;

import java.util.Date;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;

import mobile.etix.com.etixvalidation.parser.HistoryModel;
import mobile.etix.com.etixvalidation.parser.ValidationModel;
import mobile.etix.com.etixvalidation.util.DateUtil;

//represents the current status of a single ticket
//can get the history of the ticket and the full scanned ticket object
//also allows hydration based on a remote validation
public class Validation extends RealmObject {

    //either local or remote
    public boolean valid;

    /**
     * code, msg, errCode and errMsg are filled only by fromRemoteValidation; buffered validations
     * leave them null.
     */
    private String code;
    private String msg;
    private String errCode;
    private String errMsg;

    //id for the entire order
    private String orderId;

    /**
     * Realm fills this from every Ticket whose "validation" field points here, and only for
     * managed objects; a Validation built by the factories below has no tickets until stored.
     */
    @LinkingObjects("validation")
    private final RealmResults<Ticket> tickets = null;

    public RealmList<History> history;

    public Validation() {
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getErrCode() {
        return errCode;
    }

    public void setErrCode(String errCode) {
        this.errCode = errCode;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    //Tickets & History generated from API-returned "Validation" object
    public Ticket getTicket() {
        // Realm's first() throws on an empty result, so at least one Ticket must link to this
        // validation.
        return tickets.first();
    }

    //Helper function for creating a scan result. Manages the total valid prop based on history
    public void addHistoryItem(History item) {
        //when every existing scan was made locally, the valid prop follows the first scan
        Dictionary<History.Valid, Integer> stats = scanStatistics();
        // stats is null when there is no history, so totalScans stays 0 and valid is left
        // unchanged.
        int totalScans = 0;
        if (stats != null) {
            totalScans = stats.get(History.Valid.LocalValid) + stats.get(History.Valid.LocalInvalid);
        }

        // This only applies while every existing entry is local. Example: 2 local entries out of 2
        // means valid takes the first entry's state; with 1 remote out of 3 it is left alone.
        if (totalScans > 0 && totalScans == this.history.size()) {
            this.valid = history.first().getValid().toBoolean();
        }

        // The item is appended after the check, so it never counts toward it.
        this.history.add(item);
    }

    public Dictionary<History.Valid, Integer> scanStatistics() {
        // Returns null rather than zero counts for null or empty history, so callers must check
        // for null.
        if (this.history != null && this.history.size() > 0) {
            // All four keys start at 0 so the get() in the loop has a value to unbox. Any
            // getValid() value outside these four would unbox null and throw.
            Dictionary<History.Valid, Integer> stats = new Hashtable<>();
            stats.put(History.Valid.Valid, 0);
            stats.put(History.Valid.Invalid, 0);
            stats.put(History.Valid.LocalValid, 0);
            stats.put(History.Valid.LocalInvalid, 0);

            for (History history : this.history) {
                History.Valid valid = history.getValid();
                int currentValue = stats.get(valid);
                stats.put(valid, currentValue + 1);
            }

            return stats;
        }

        return null;
    }

    /**
     * Only history is set here. The top-level valid flag stays false and the codes stay null.
     */
    public static Validation fromBufferedValidation(boolean valid, String validationCode, Date createdOn) {
        Validation validationItem = new Validation();
        validationItem.history = new RealmList<>();

        History item = History.create(true, valid, createdOn, validationCode);
        validationItem.history.add(item);

        return validationItem;
    }

    public static Validation fromRemoteValidation(ValidationModel model) {
        Validation validationItem = new Validation();
        // Remote entries are mapped only to Valid or Invalid, never to the Local states, so
        // getBufferedScans never returns them.
        validationItem.valid = model.isValid();
        validationItem.setMsg(model.getMsg());
        validationItem.setCode(model.getCode());
        validationItem.setErrMsg(model.getErrMsg());
        validationItem.setErrCode(model.getErrCode());
        validationItem.history = new RealmList<>();

        if (model.history != null && !model.history.isEmpty()) {
            for (HistoryModel historyModel : model.history) {
                History history = new History();
                history.setValid(historyModel.valid ? History.Valid.Valid : History.Valid.Invalid);
                history.message = historyModel.message;
                history.mode = historyModel.mode;
                history.num = historyModel.num;
                history.station = historyModel.station;
                // Timestamps are parsed here and later compared through DateUtil.toString in
                // findHistory, so matching depends on that round trip.
                history.prevTimestamp = DateUtil.parse(historyModel.prevTimestamp);
                history.timestamp = DateUtil.parse(historyModel.timestamp);
                validationItem.history.add(history);
            }
        }

        return validationItem;
    }

    //reconcile local scan validations with a remote validation item
    //this will be called on ticket resolution & a refresh of history. first scan will have empty local items
    public void reconcile(Validation serverVal) {
        //Server gave us nothing, no need to reconcile.
        if (serverVal.history.size() == 0) return;

        //if we have no history items and the server has some (likely invalid scans), just take the server's
        if ((this.history == null || this.history.size() == 0) && serverVal.history.size() > 0) {
            // The server's History objects are added themselves, not copies.
            this.history = new RealmList<>();
            for (History item : serverVal.history) {
                this.history.add(item);
            }

            return;
        }

        //reconcile with the backend. Don't modify history while iterating
        RealmList<History> localHistoryRef = this.history;
        // Working on a copy lets matched scans be removed without changing serverVal.history, so
        // each remote scan matches at most one local entry.
        RealmList<History> unmatchedRemoteScans = History.createArrayCopy(serverVal.history);

        // Matching is by timestamp only. The first unmatched remote scan with the same formatted
        // time wins.
        for (History localHistory : localHistoryRef) {
            //find history item with matching timestamp:
            History matchingRemoteHistory = findHistory(unmatchedRemoteScans, localHistory.timestamp);
            if (matchingRemoteHistory != null) {
                //match found
                localHistory.updateContents(matchingRemoteHistory);
                if (matchingRemoteHistory.scannedLocally) {
                    localHistory.validationCode = matchingRemoteHistory.validationCode;
                }

                //remove this scan from the list of remote scans
                unmatchedRemoteScans.remove(matchingRemoteHistory);
            }
        }

        //if we have any scans that don't have corresponding local ones, add them explicitly
        if (unmatchedRemoteScans.size() > 0) {
            // Leftover remote scans go after the local entries, so the list is not kept in time
            // order.
            for (History remoteScan : unmatchedRemoteScans) {
                this.history.add(remoteScan);
            }
        }
    }

    public History getHistory(Date scan) {
        return findHistory(this.history, scan);
    }

    /**
     * Times are equal here when their DateUtil.toString forms are equal, so differences below that
     * format's precision are ignored.
     */
    private History findHistory(List<History> items, Date scan) {
        if (items == null || items.size() <= 0) return null;

        for (History history : items) {
            if (DateUtil.toString(history.timestamp).equals(DateUtil.toString(scan))) {
                return history;
            }
        }

        return null;
    }

    public RealmResults<History> getBufferedScans() {
        //return all scans that were made locally
        String localValid = History.Valid.LocalValid.toString();
        String localInvalid = History.Valid.LocalInvalid.toString();

        // where() runs a Realm query on the list and compares the stored enum name, so this
        // Validation must be managed by Realm.
        RealmResults<History> bufferedItems = this.history.where()
                .equalTo("valid", localValid)
                .or()
                .equalTo("valid", localInvalid)
                .findAll();

        return bufferedItems;
    }

}
