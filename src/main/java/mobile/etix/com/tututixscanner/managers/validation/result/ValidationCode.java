/*
 * Maps validation code strings to enum constants and looks up a readable long message for a code
 * in a bundled JSON raw resource. fromString matches case-insensitively, and an overload
 * substitutes a default when nothing matches. getLongMessage reads the whole resource into a
 * string, parses it with Moshi as a list of code/message pairs, and picks the entry whose code
 * equals this constant's text.
 */
package mobile.etix.com.tututixscanner.managers.validation.result;

import android.content.Context;
import android.content.res.Resources;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.Types;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Type;
import java.util.List;

import mobile.etix.com.tututixscanner.R;

public enum ValidationCode {
	VALID("valid"),
	SCAN_OUT("scanOut"),
	ALREADY_VALIDATED("alreadyValidated"),
	HOLDER_NOT_IN_FACILITY("holderNotInFacility"),
	HOLDER_OUTSIDE_FACILITY("holderOutsideFacility"),
	NO_LIVE_VALIDATION_TIMEFRAME_SETUP("noLiveValidationTimeFrameSetup"),
	NO_LIVE_VALIDATION_TIMEFRAME_TO_VALIDATE_TICKET("noLiveValidationTimeFrameToValidateTicket"),
	ILLEGAL_STATUS_OF_VALIDATION_ATTENDEE("illegalStatusOfValidationAttendee"),
	NO_ADMISSION_VALIDATION("noAdmissionValidation"),
	EXCEED_ALLOWED_TOTAL_TIMES_TO_ENTER("exceedAllowedTotalTimesToEnter"),
	EXCEED_ALLOWED_TIME_TO_ENTER_IN_TIME_RANGE("exceedAllowedTimeToEnterInTimeRange"),
	INVALID("invalid"),
	ALREADY_VOIDED("alreadyVoided"),
	NO_PERMISSION_VALIDATION("noPermissionValidation"),
	INVALID_SERIAL_NUMBER("invalidSerialNumber"),
	MODE_IS_REQUIRED("modeIsRequired"),
	OTHER("other");

	/**
	 * Wire text for the constant; it is compared case-insensitively both when parsing codes and
	 * when finding long messages.
	 */
	private String text;

	ValidationCode(String text) {
		this.text = text;
	}

	/**
	 * Linear scan over all constants that returns null for null or unknown text;
	 * "ALREADYVALIDATED" still matches ALREADY_VALIDATED because case is ignored.
	 */
	public static ValidationCode fromString(String text) {
		if (text != null) {
			for (ValidationCode b : ValidationCode.values()) {
				if (b.text.equalsIgnoreCase(text)) {
					return b;
				}
			}
		}
		return null;
	}

	/**
	 * Same lookup, but an unknown or null text yields defaultValue, so fromString("xyz", OTHER)
	 * returns OTHER.
	 */
	public static ValidationCode fromString(String text, ValidationCode defaultValue) {
		ValidationCode code = fromString(text);
		if(code == null){
			return defaultValue;
		}

		return code;
	}

    public String getLongMessage(Context context) {
	    Resources resources = context.getResources();
	    InputStream inputStream = resources.openRawResource(R.raw.validation_messages);

	    Writer writer = new StringWriter();

	    // The stream is copied in chunks of up to 4096 chars until read returns -1.
	    char[] buffer = new char[4096];
	    try {
		    Reader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
		    int n;
		    while ((n = reader.read(buffer)) != -1) {
			    writer.write(buffer, 0, n);
		    }
	    } catch(Exception e) {
		    // Whatever was read so far is used below.
	    } finally {
		    try {
			    inputStream.close();
		    } catch (Exception e) {
			    // Closing failures are ignored.
		    }
	    }
	    // After a read failure this holds only the part read before it, so the parse below may
	    // fail and keep the default.
	    String jsonString = writer.toString();

	    // Returned when the JSON can't be parsed or has no entry for this code.
	    String longMessage = "Invalid serial number";
	    try {
		    Moshi moshi = new Moshi.Builder().build();
		    Type validationTypes = Types.newParameterizedType(List.class, Message.class);
		    JsonAdapter<List<Message>> validationMessagesJsonAdapter = moshi.adapter(validationTypes);
		    List<Message> validationMessages = validationMessagesJsonAdapter.fromJson(jsonString);

		    // There is no break, so if several entries share the code the last one wins; a null
		    // list or a null entry code throws, is caught, and leaves the default.
		    for (Message message : validationMessages) {
			    if(message.code.compareToIgnoreCase(text) == 0) {
				    longMessage = message.longMessage;
			    }
		    }
	    } catch (Exception e) {
		    // Unparseable messages fall back to the default text.
	    }

	    return longMessage;
    }

	/**
	 * Shape of one JSON entry; the field names must match the keys in the raw resource for Moshi
	 * to fill them.
	 */
	private static class Message {
		public String code;
		public String longMessage;
	}
}
