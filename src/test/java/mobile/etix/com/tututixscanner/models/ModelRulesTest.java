/*
 * Checks how scans are stored under a user's tickets and how a server answer is merged into them.
 * Each test goes through the Ticket, User and Validation calls that the app makes, then reads the
 * result back through User.getUser. Scans recorded locally count as buffered on the user until a
 * server answer takes them over. The history keeps insertion order, while the last scan is picked
 * by time.
 */
package mobile.etix.com.tututixscanner.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import io.realm.Realm;
import io.realm.RealmList;

import java.util.Arrays;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules the stored scans follow, through the store as the app uses it.
 */
public class ModelRulesTest {

    /**
     * The user every test files its tickets under, created afresh before each test.
     */
    private static final String USER = "attendant";
    /**
     * T1, T2 and T3 are 60 000 ms apart, so each falls in its own second.
     */
    private static final Date T1 = new Date(1_700_000_000_000L);
    private static final Date T2 = new Date(1_700_000_060_000L);
    private static final Date T3 = new Date(1_700_000_120_000L);

    @Before
    public void freshStore() {
        // Re-initialising Realm before each test gives it an empty store, so tickets from one test
        // never reach another.
        Realm.init(null);
        User.addOrUpdate(USER, "token", null);
    }

    @Test
    public void serverAnswerIsReconciledIntoTheStoredTicket() {
        Ticket.addOrUpdateTicketWithSerial("S1", History.create(true, true, T1, "In"), USER);
        Ticket stored = User.getUser(USER).getTicket("S1");
        History local = stored.getValidation().history.first();
        // A scan created with true as its first argument counts as local, so it is the one
        // buffered entry.
        assertEquals(1, User.getUser(USER).getBufferedHistory().size());

        // An empty answer leaves the ticket as it is.
        Validation empty = new Validation();
        empty.history = new RealmList<>();
        Ticket.addOrUpdateTicketWithSerial("S1", empty, USER);
        // The stored history still equals the single local entry, so an answer with no history
        // changes nothing.
        assertEquals(Arrays.asList(local), stored.getValidation().history);

        // The server's entry for the same second updates the local one; its other entry is added.
        Validation remote = new Validation();
        remote.history = new RealmList<>();
        // T1 + 400 ms is 1_700_000_000_400, which is still inside T1's second, so this entry is
        // matched to the local scan rather than added.
        History echo = History.create(false, true, new Date(T1.getTime() + 400), "IN");
        echo.validationCode = "valid";
        remote.history.add(echo);
        History other = History.create(false, false, T2, "IN");
        other.scannedLocally = false;
        remote.history.add(other);
        Ticket.addOrUpdateTicketWithSerial("S1", remote, USER);

        RealmList<History> history = stored.getValidation().history;
        assertEquals(2, history.size());
        // The local object is kept in place; only its fields take the server's validity, code and
        // mode.
        assertSame(local, history.get(0));
        assertEquals(History.Valid.Valid, local.getValid());
        assertEquals("valid", local.validationCode);
        assertEquals("IN", local.mode);
        // The unmatched server entry is stored as a new object, not as the one passed in, yet it
        // keeps its timestamp and its local flag.
        assertNotSame(other, history.get(1));
        assertEquals(T2, history.get(1).timestamp);
        assertFalse(history.get(1).scannedLocally);
        // Once the server has answered for it, the local scan no longer counts as buffered.
        assertTrue(User.getUser(USER).getBufferedHistory().isEmpty());
        // The stored entries link back to their ticket.
        assertEquals("S1", history.get(1).getValidation().getTicket().getSerial());
    }

    @Test
    public void aFirstServerAnswerIsTakenAsItIs() {
        Validation remote = new Validation();
        remote.history = new RealmList<>();
        History answer = History.create(false, true, T1, "IN");
        remote.history.add(answer);
        Ticket.addOrUpdateTicketWithSerial("S2", remote, USER);

        // With no stored ticket to merge into, the answer's own History object becomes the stored
        // entry.
        assertSame(answer, User.getUser(USER).getTicket("S2").getValidation().history.first());
        assertSame(User.getUser(USER), User.getUser(USER).getTicket("S2").getUser());
    }

    @Test
    public void validityFollowsTheFirstScanOnlyWhileEveryScanIsLocal() {
        Validation allLocal = new Validation();
        allLocal.history = new RealmList<>();
        allLocal.history.add(History.create(true, false, T1, "In"));
        allLocal.valid = true;
        // The first scan was local and invalid, so the ticket stays invalid even after a later
        // valid local scan.
        allLocal.addHistoryItem(History.create(true, true, T2, "In"));
        assertFalse(allLocal.valid);

        Validation mixed = new Validation();
        mixed.history = new RealmList<>();
        mixed.history.add(History.create(true, true, T1, "In"));
        mixed.history.add(History.create(false, false, T2, "In"));
        // Once a server scan sits in the history, a new valid local scan still leaves the ticket
        // invalid, and it is appended as a third entry.
        mixed.addHistoryItem(History.create(true, true, T3, "In"));
        assertFalse(mixed.valid);
        assertEquals(3, mixed.history.size());
    }

    @Test
    public void bufferedScansAreTheLocalOnesAndTheLastScanIsTheNewest() {
        Ticket.addOrUpdateTicketWithSerial("S3", History.create(true, true, T1, "In"), USER);
        // Scans are added out of time order: T1, then T3, then T2.
        Ticket.addOrUpdateTicketWithSerial("S3", History.create(false, true, T3, "In"), USER);
        Ticket.addOrUpdateTicketWithSerial("S3", History.create(true, false, T2, "In"), USER);
        Ticket ticket = User.getUser(USER).getTicket("S3");

        // getLastScan picks the newest timestamp, T3, even though the T2 scan was added last.
        assertEquals(T3, ticket.getLastScan().timestamp);
        assertEquals(Arrays.asList(T1, T3, T2), Arrays.asList(ticket.getValidation().history.get(0).timestamp,
                ticket.getValidation().history.get(1).timestamp, ticket.getValidation().history.get(2).timestamp));
        // Only the two local scans count as buffered, in insertion order: T1 (valid) and then T2
        // (invalid).
        assertEquals(Arrays.asList(History.Valid.LocalValid, History.Valid.LocalInvalid),
                Arrays.asList(ticket.getValidation().getBufferedScans().get(0).getValid(),
                        ticket.getValidation().getBufferedScans().get(1).getValid()));
        assertEquals(2, User.getUser(USER).getBufferedHistory().size());
    }
}
