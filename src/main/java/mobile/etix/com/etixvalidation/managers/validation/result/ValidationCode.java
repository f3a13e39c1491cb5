/*
 * Maps the textual validation codes to enum constants and looks up a readable long message for
 * each constant. The two fromString methods turn an incoming code string into a constant, ignoring
 * case, and can fall back to a default. getLongMessage reads the bundled message list on every
 * call, parses it with Moshi and picks the entry whose code matches this constant's text. Nothing
 * is cached, so each call repeats the resource read and the JSON parse.
 */
package mobile.etix.com.etixvalidation.managers.validation.result;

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
import java.lang.reflect.ParameterizedType;
import java.util.List;

import mobile.etix.com.etixvalidation.R;

public enum ValidationCode {
    VALID ("valid"),
    SCAN_OUT ("scanOut"),
    ALREADY_VALIDATED ("alreadyValidated"),
    HOLDER_NOT_IN_FACILITY ("holderNotInFacility"),
    HOLDER_OUTSIDE_FACILITY ("holderOutsideFacility"),
    NO_LIVE_VALIDATION_TIMEFRAME_SETUP ("noLiveValidationTimeFrameSetup"),
    NO_LIVE_VALIDATION_TIMEFRAME_TO_VALIDATE_TICKET ("noLiveValidationTimeFrameToValidateTicket"),
    ILLEGAL_STATUS_OF_VALIDATION_ATTENDEE ("illegalStatusOfValidationAttendee"),
    NO_ADMISSION_VALIDATION ("noAdmissionValidation"),
    EXCEED_ALLOWED_TOTAL_TIMES_TO_ENTER ("exceedAllowedTotalTimesToEnter"),
    EXCEED_ALLOWED_TIME_TO_ENTER_IN_TIME_RANGE ("exceedAllowedTimeToEnterInTimeRange"),
    INVALID ("invalid"),
    ALREADY_VOIDED ("alreadyVoided"),
    NO_PERMISSION_VALIDATION ("noPermissionValidation"),
    INVALID_SERIAL_NUMBER ("invalidSerialNumber"),
    MODE_IS_REQUIRED ("modeIsRequired"),
    OTHER ("other");

    private String text;

    ValidationCode(String text) {
        this.text = text;
    }

    /**
     * Compares every constant's text ignoring case and returns null for null or unmatched input;
     * the texts are all distinct, so at most one can match. For example, "ALREADYVOIDED" gives
     * ALREADY_VOIDED.
     */
    public static ValidationCode fromString(String text) {
        ValidationCode code = null;
        if (text != null) {
            for (ValidationCode candidate : ValidationCode.values()) {
                if (candidate.text.equalsIgnoreCase(text)) {
                    code = candidate;
                }
            }
        }
        return code;
    }

    /**
     * Same lookup, but returns defaultCode instead of null. For example, fromString("unknownCode",
     * OTHER) gives OTHER.
     */
    public static ValidationCode fromString(String text, ValidationCode defaultCode) {
        ValidationCode code = fromString(text);
        if (code == null) {
            code = defaultCode;
        }
        return code;
    }

    public String getLongMessage(Context context) {
        // Long messages are kept as a JSON list in a raw resource
        Resources resources = context.getResources();
        InputStream inputStream = resources.openRawResource(R.raw.validation_messages);
        // Copies the whole resource into a string in 4096-char chunks. Read errors are swallowed,
        // so a failed read leaves only what was copied so far.
        Writer writer = new StringWriter();

        char[] buffer = new char[4096];
        try {
            Reader reader = new BufferedReader(
                    new InputStreamReader(inputStream, "UTF-8"));
            int n;
            while ((n = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, n);
            }
        } catch (Exception e) {

        } finally {
            try {
                inputStream.close();
            } catch (Exception e) {
            }
        }

        String jsonStr = writer.toString();
        // Fallback returned when the JSON cannot be parsed or no entry matches this constant.
        String message = "Invalid serial number";

        try {
            Moshi moshi = new Moshi.Builder().build();
            ParameterizedType type = Types.newParameterizedType(List.class, Message.class);
            JsonAdapter<List<Message>> jsonAdapter = moshi.adapter(type);

            List<Message> messages = jsonAdapter.fromJson(jsonStr);

            for (Message msg : messages) {
                // Matches each entry's code against this constant's text, ignoring case; if
                // several entries match, the last one wins.
                if (msg.code.compareToIgnoreCase(text) == 0) {
                    message = msg.longMessage;
                }
            }
        } catch (Exception e) {
        }

        return message;
    }

    /**
     * Shape of one entry in the JSON list; Moshi fills the two public fields by name.
     */
    private static class Message {
        public String code;
        public String longMessage;
    }
}
