/*
 * Reads a message or code from either the plain field or its err-prefixed twin, whichever is
 * non-empty.
 */
package mobile.etix.com.etixvalidation.models;

public class Message {
    public String message;
    public String errMsg;
    public String code;
    public String errCode;

    /**
     * Prefers message, then errMsg, else "". For example, message "" and errMsg "x" give "x".
     */
    public String getMessage() {
        return message != null && message.isEmpty() == false ? message :
                errMsg != null && errMsg.isEmpty() == false ? errMsg: "";
    }

    public String getCode() {
        return code != null && code.isEmpty() == false ? code :
                errCode != null && errCode.isEmpty() == false ? errCode: "";
    }
}
