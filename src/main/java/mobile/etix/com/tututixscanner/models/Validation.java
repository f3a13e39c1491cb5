/*
 * Persists, through Realm, the result of validating one ticket: the server's code and message
 * fields, a validity flag, and a list of History scan entries. Instances come from a locally
 * buffered scan, which holds a single entry, or from a parsed server ValidationModel. reconcile
 * then merges a server-built instance into a stored one by matching entries on their formatted
 * timestamps. The owning Ticket is reached through Realm's backlink from Ticket's "validation"
 * field.
 */
package mobile.etix.com.tututixscanner.models;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.annotations.LinkingObjects;

import java.util.Date;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;

import mobile.etix.com.tututixscanner.parser.HistoryModel;
import mobile.etix.com.tututixscanner.parser.ValidationModel;
import mobile.etix.com.tututixscanner.util.DateUtil;

public class Validation extends RealmObject {

    /**
     * Plain values copied from the server response; a buffered scan leaves all five null.
     */
    private String code, msg, errCode, errMsg, orderId;

    /**
     * Realm fills this inverse of Ticket.validation only on managed objects, so an unmanaged
     * instance keeps the null set in the constructor.
     */
    @LinkingObjects("validation")
    private RealmResults<Ticket> tickets;

    public RealmList<History> history;

    /**
     * Taken from the server response, or re-derived in addHistoryItem while only local scans
     * exist.
     */
    public boolean valid;

    public Validation()
    {
        tickets = null;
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

    /**
     * Needs a managed instance owned by at least one Ticket, since it reads the first backlink
     * result.
     */
    public Ticket getTicket() {
        return tickets.first();
    }

    /**
     * Statistics are taken before the new item is added, and history must already be non-null.
     * Example: with two LocalValid entries, the count of 2 equals the size of 2, so valid comes
     * from the first entry. With one Valid and one LocalValid entry, 1 differs from 2 and valid is
     * left as it was. An empty history yields null statistics and leaves valid unchanged.
     */
    public void addHistoryItem(History historyItem){
        Dictionary<History.Valid, Integer> validityMap = this.scanStatistics();

        int localValidCount = 0;
        if(validityMap != null){
            localValidCount += (validityMap.get(History.Valid.LocalValid));
            localValidCount += (validityMap.get(History.Valid.LocalInvalid));
        }
        if(localValidCount > 0) {
            if (localValidCount == history.size()) {
                this.valid = history.first().getValid().toBoolean();
            }
        }
        this.history.add(historyItem);
    }

    /**
     * Gives null for a null or empty history. Otherwise every entry's status must be one of the
     * four seeded keys, or the increment unboxes a null count.
     */
    public Dictionary<History.Valid, Integer> scanStatistics(){
        if(history != null && history.size() > 0){
            Dictionary<History.Valid, Integer> validityMap = new Hashtable<>();
            validityMap.put(History.Valid.Valid, 0);
            validityMap.put(History.Valid.Invalid, 0);
            validityMap.put(History.Valid.LocalValid, 0);
            validityMap.put(History.Valid.LocalInvalid, 0);
            for (History item : history){
                History.Valid status = item.getValid();
                validityMap.put(status, validityMap.get(status) + 1);
            }
            return validityMap;
        }
        return null;
    }

    /**
     * Builds an unmanaged instance whose valid flag stays false and whose code fields stay null.
     * It holds one History made by History.create with true as the first argument.
     */
    public static Validation fromBufferedValidation(boolean success, String code, Date timestamp){
        Validation caching = new Validation();

        caching.history = new RealmList<>();
        History item = History.create(true, success, timestamp, code);
        caching.history.add(item);

        return caching;
    }

    /**
     * Server entries map only to Valid or Invalid, never to the Local states. A null or empty
     * server history still produces an empty, non-null list.
     */
    public static Validation fromRemoteValidation(ValidationModel response){
        Validation caching = new Validation();
        caching.valid = response.isValid();
        caching.setMsg(response.getMsg());
        caching.setCode(response.getCode());
        caching.setErrMsg(response.getErrMsg());
        caching.setErrCode(response.getErrCode());
        caching.history = new RealmList<>();
        if (response.history != null && !response.history.isEmpty()) {
            for (HistoryModel item : response.history) {
                History preVal = new History();
                preVal.setValid((item.valid) ? History.Valid.Valid : History.Valid.Invalid);
                preVal.message = item.message;
                preVal.mode = item.mode;
                preVal.num = item.num;
                preVal.station = item.station;
                preVal.prevTimestamp = DateUtil.parse(item.prevTimestamp);
                preVal.timestamp = DateUtil.parse(item.timestamp);
                caching.history.add(preVal);
            }
        }
        return caching;
    }

    /**
     * remoteValidation.history must be non-null. When the local list is empty, the remote entries
     * are adopted as they are. Example: local [t1, t2] and remote [t2, t3] gives t2 updated in
     * place, t1 untouched, and t3 appended, so the result is [t1, t2, t3].
     */
    public void reconcile(Validation remoteValidation) {
        if(remoteValidation.history.size() == 0){
            return;
        }
        if((this.history == null || this.history.size() == 0) && remoteValidation.history.size() > 0){
            this.history = new RealmList<>();
            for (History remoteItem : remoteValidation.history){
                this.history.add(remoteItem);
            }
            return;
        }
        else{
            RealmList<History> localHistory = this.history;
            RealmList<History> remoteHistory = History.createArrayCopy(remoteValidation.history);

            for (History localItem : localHistory) {
                History remoteItem = this.findHistory(remoteHistory, localItem.timestamp);
                if(remoteItem != null){
                    localItem.updateContents(remoteItem);

                    if(remoteItem.scannedLocally){
                        localItem.validationCode = remoteItem.validationCode;
                    }

                    // Removing the match keeps each remote entry to at most one local pairing and
                    // leaves only the unmatched ones for appending.
                    remoteHistory.remove(remoteItem);
                }
            }
            if(remoteHistory.size() > 0){
                for (History nonMatchingRemoteItem : remoteHistory) {
                    this.history.add(nonMatchingRemoteItem);
                }
            }
        }
    }

    public History getHistory(Date timestamp){
        return findHistory(this.history, timestamp);
    }

    /**
     * Timestamps match when their DateUtil.toString forms are equal, so precision is whatever that
     * format keeps. The first match wins.
     */
    private History findHistory(List<History> collection, Date timestamp){
        if(collection != null && collection.size() > 0){
            for (History item : collection){
                String itemDate = DateUtil.toString(item.timestamp);
                String dateString = DateUtil.toString(timestamp);
                if(itemDate.equals(dateString)){
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Runs a Realm query, so the list must be managed. The "valid" field is compared against the
     * enum names as strings.
     */
    public RealmResults<History> getBufferedScans(){
        String localValid = History.Valid.LocalValid.toString(), localInvalid = History.Valid.LocalInvalid.toString();
        return this.history.where().equalTo("valid", localValid).or().equalTo("valid", localInvalid).findAll();
    }
}
