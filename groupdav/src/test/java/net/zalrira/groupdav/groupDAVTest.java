/*
 * Tests the groupDAV client against a new stub server for each test, so objects posted, changed or
 * deleted in one test are not seen by the next. Each test starts from the seeded calendar holding
 * review.ics and standup.ics. The tests cover finding typed collections, listing objects with
 * their etags, fetching, posting, etag-guarded changes and deletes, and the output of the main
 * method.
 */
package net.zalrira.groupdav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class groupDAVTest {

    private static final String CALENDAR = "/groupdav/Calendar/";
    private static final String STANDUP = CALENDAR + "standup.ics";
    /**
     * Lines are joined with LF; the LOCATION line in the body is later checked not to be taken for
     * the Location response header.
     */
    private static final String EVENT = "BEGIN:VCALENDAR\nVERSION:2.0\nBEGIN:VEVENT\nUID:42\n"
            + "SUMMARY:Posted\nLOCATION:Room 4\nDTSTART:20240408T100000Z\nEND:VEVENT\nEND:VCALENDAR";

    private GroupDAVStubServer server;
    private groupDAV client;

    @Before
    public void setUp() throws Exception {
        // The tests rely on each new server starting from the seed;
        // mainListsTheCalendarAndPostsItsEvent counts on exactly two stored events.
        server = new GroupDAVStubServer();
        client = new groupDAV(server.url(), "ann", "secret");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void findStoresGivesTheTypedCollections() throws Exception {
        client.findStores();
        // Maps collection paths to their GroupDAV type names; only typed collections are entered.
        Hashtable locations = client.getURLLocs();
        assertEquals("vevent-collection", locations.get(CALENDAR));
        assertEquals("vtodo-collection", locations.get("/groupdav/Tasks/"));
        assertEquals("vcard-collection", locations.get("/groupdav/Contacts/"));
        // /groupdav/ itself is a collection without a GroupDAV type
        assertEquals(3, locations.size());
    }

    // the server keeps a connection open unless the request asks to close it
    @Test(timeout = 5000)
    public void listObjectsWithTheirEtags() throws Exception {
        // Hrefs come back as server paths in no fixed order, hence the comparison as sets; listing
        // also fills getEtags.
        List objects = client.listObjects(CALENDAR);
        assertEquals(new HashSet<Object>(Arrays.asList(CALENDAR + "review.ics", STANDUP)), new HashSet<Object>(objects));
        Map etags = client.getEtags();
        // An etag is a decimal number in double quotes, such as "3" with its quotes.
        assertTrue(((String) etags.get(STANDUP)).matches("\"\\d+\""));
    }

    @Test
    public void getObjectGivesContentAndEtag() throws Exception {
        // Listing first fills getEtags, so the fetched etag can be compared with the listed one.
        client.listObjects(CALENDAR);
        GroupDAVObject standup = client.getObject(STANDUP);
        assertTrue(standup.getContent().startsWith("BEGIN:VCALENDAR"));
        assertTrue(standup.getContent().contains("SUMMARY:Stand-up"));
        assertEquals(client.getEtags().get(STANDUP), standup.getEtag());

        GroupDAVObject missing = client.getObject(CALENDAR + "missing.ics");
        // A missing object gives an empty etag and the reason phrase as content, not an exception.
        assertEquals("", missing.getEtag());
        assertEquals("Not Found", missing.getContent());
    }

    @Test
    public void postEventAndVCard() throws Exception {
        // The returned location is a full URL made of the server URL, the collection path and a
        // name chosen by the server.
        GroupDAVObject posted = client.postObject(CALENDAR, "42", EVENT);
        assertTrue(posted.getLocation(), posted.getLocation().startsWith(server.url() + CALENDAR));
        assertFalse(posted.getEtag().isEmpty());
        // getObject accepts a full URL as well as a path.
        GroupDAVObject stored = client.getObject(posted.getLocation());
        assertEquals(EVENT, stored.getContent());
        assertEquals(posted.getEtag(), stored.getEtag());
        // the body's LOCATION line is no header
        assertNull(stored.getLocation());
        assertTrue(stored.getType().contains("text/calendar"));

        // Non-ASCII letters check that the body survives the post and the fetch unchanged.
        String vcard = "BEGIN:VCARD\nVERSION:3.0\nFN:Bénédicte Müller\nEND:VCARD";
        GroupDAVObject card = client.postObject("/groupdav/Contacts/", "7", vcard);
        GroupDAVObject storedCard = client.getObject(card.getLocation());
        // The content type follows the collection: text/calendar for the calendar and text/x-vcard
        // for contacts.
        assertTrue(storedCard.getType().contains("text/x-vcard"));
        assertEquals(vcard, storedCard.getContent());
    }

    @Test
    public void modifyNeedsTheCurrentEtag() throws Exception {
        GroupDAVObject posted = client.postObject(CALENDAR, "42", EVENT);
        String changed = EVENT.replace("Posted", "Changed");
        GroupDAVObject modified = client.modifyObject(posted.getLocation(), changed, posted.getEtag());
        assertFalse(modified.getEtag().isEmpty());
        // A successful change returns a new etag that differs from the old one.
        assertNotEquals(posted.getEtag(), modified.getEtag());
        assertEquals(changed, client.getObject(posted.getLocation()).getContent());

        // Reusing the old etag is refused: the etag comes back empty and the stored content stays
        // the changed version.
        GroupDAVObject stale = client.modifyObject(posted.getLocation(), EVENT, posted.getEtag());
        assertEquals("", stale.getEtag());
        assertEquals(changed, client.getObject(posted.getLocation()).getContent());
    }

    @Test
    public void deleteNeedsTheCurrentEtag() throws Exception {
        client.listObjects(CALENDAR);
        String etag = (String) client.getEtags().get(STANDUP);
        // A wrong etag leaves the object in place with its etag unchanged; deleteObject takes a
        // full URL.
        client.deleteObject(server.url() + STANDUP, "\"0\"");
        assertEquals(etag, client.getObject(STANDUP).getEtag());

        client.deleteObject(server.url() + STANDUP, etag);
        // Once deleted, the object fetches as Not Found and drops out of the listing.
        assertEquals("Not Found", client.getObject(STANDUP).getContent());
        assertFalse(client.listObjects(CALENDAR).contains(STANDUP));
    }

    @Test
    public void mainListsTheCalendarAndPostsItsEvent() throws Exception {
        // main writes to System.err, which is captured here and restored in finally even when main
        // throws.
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setErr(new PrintStream(printed, true));
        try {
            groupDAV.main(new String[] {server.url() + "/"});
        } finally {
            System.setErr(err);
        }
        String output = printed.toString();
        assertTrue(output, output.contains("SUMMARY:Stand-up"));
        assertTrue(output.contains("SUMMARY:Design review"));
        // Each listed event is printed as its body followed by a server etag line and an object
        // etag line; splitting on that sequence and subtracting one counts the events, two for the
        // seed.
        assertEquals(2, output.split("END:VCALENDAR\n\\|etag-server=\"\\d+\"\n\\|etag-object=\"\\d+\"").length - 1);
        assertTrue(output.contains("|posted-location=" + server.url() + CALENDAR));
        assertTrue(output.contains("|posted-etag=\""));
        // main posts one event, so the calendar now holds three objects.
        assertEquals(3, client.listObjects(CALENDAR).size());
    }
}
