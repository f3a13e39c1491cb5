/*
 * Server reply that may carry either message/code or errMsg/errCode. Each getter prefers the
 * non-empty plain field, then the err field, and otherwise returns an empty string, so callers
 * never get null.
 */
package mobile.etix.com.tututixscanner.models;

public class Message {
	public String errCode;
	public String errMsg;

	public String message;
	public String code;

	public String getMessage() {
		if (message != null && !message.isEmpty()) {
			return message;
		} else if (errMsg != null && !errMsg.isEmpty()) {
			return errMsg;
		} else {
			return "";
		}
	}

	/**
	 * Uses the same order as getMessage, so code "" with errCode "E1" yields "E1".
	 */
	public String getCode() {
		if (code != null && !code.isEmpty()) {
			return code;
		} else if (errCode != null && !errCode.isEmpty()) {
			return errCode;
		} else {
			return "";
		}
	}
}
