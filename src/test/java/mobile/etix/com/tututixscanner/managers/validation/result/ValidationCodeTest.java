/*
 * Checks, with Robolectric supplying the Android context the messages are read through, that
 * ValidationCode turns the text a server sends into its constants and that every constant has its
 * own long message.
 */
package mobile.etix.com.tututixscanner.managers.validation.result;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ValidationCodeTest {

    @Test
    public void codesAreLookedUpByTheirWireText() {
        // Lookup goes by the wire text, not the constant name: "SCANOUT" finds SCAN_OUT, while
        // "SCAN_OUT" and null both give null.
        assertEquals(ValidationCode.SCAN_OUT, ValidationCode.fromString("SCANOUT"));
        assertNull(ValidationCode.fromString("SCAN_OUT"));
        assertNull(ValidationCode.fromString(null));
        // The two-argument form gives the supplied default for text that matches no code, and the
        // matching code otherwise.
        assertEquals(ValidationCode.INVALID, ValidationCode.fromString("unheardOf", ValidationCode.INVALID));
        assertEquals(ValidationCode.VALID, ValidationCode.fromString("valid", ValidationCode.INVALID));
    }

    @Test
    public void everyCodeHasItsOwnLongMessage() {
        Context context = RuntimeEnvironment.getApplication();
        Set<String> messages = new HashSet<>();
        for (ValidationCode code : ValidationCode.values()) {
            String message = code.getLongMessage(context);
            // The first argument is only the failure message, so a failure names the code whose
            // long message equals "Invalid serial number".
            assertNotEquals(code.name(), "Invalid serial number", message);
            messages.add(message);
        }
        // The set drops duplicates, so its size equals the number of codes only if no two codes
        // share a message.
        assertEquals(ValidationCode.values().length, messages.size());
        assertEquals("This ticket was already used to enter.", ValidationCode.ALREADY_VALIDATED.getLongMessage(context));
    }
}
