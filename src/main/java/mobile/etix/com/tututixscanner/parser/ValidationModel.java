package mobile.etix.com.tututixscanner.parser;

import java.util.List;

/**
 * Raw server answer to a validation. Field names are the JSON keys.
 */
public class ValidationModel {
    public boolean valid;
    public String msg, code, errMsg, errCode;
    public List<HistoryModel> history;

    public boolean isValid() {
        return valid;
    }

    public String getMsg() {
        return msg;
    }

    public String getCode() {
        return code;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public String getErrCode() {
        return errCode;
    }
}
