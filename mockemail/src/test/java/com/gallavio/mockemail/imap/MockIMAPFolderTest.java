/*
 * Exercises the IMAP folder against the fixture files, where each message is stored as <uid>.eml
 * in the user's folder directory. Each test resets the files, connects as alice and opens the
 * inbox read-write. The tests then cover message numbers and ranges, UID lookups and UIDNext,
 * flags written back to disk, expunge with its listener event, appends, copies that remove the
 * source message, UIDs above nine, files without a numeric UID, and replacing the in-memory
 * message list.
 */
package com.gallavio.mockemail.imap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.gallavio.mockemail.MockServers;
import com.sun.mail.imap.AppendUID;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.UIDFolder;
import javax.mail.event.MessageCountAdapter;
import javax.mail.event.MessageCountEvent;
import javax.mail.search.SubjectTerm;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;

/**
 * Reading and changing alice's inbox (messages 1 to 3, the first one read)
 * through IMAP.
 */
public class MockIMAPFolderTest {

    /**
     * Set fresh by setUp for each test, so no test sees another test's open folder.
     */
    private Session session;
    private Store store;
    private MockIMAPFolder inbox;

    @Before
    public void setUp() throws Exception {
        // The reset must come before connecting, so the store reads the pristine files rather than
        // changes left by an earlier test.
        MockServers.reset();
        session = MockServers.session();
        store = session.getStore("imap");
        store.connect("alice", "alice-pw");
        // The cast relies on the mock IMAP store handing out MockIMAPFolder; the lower-case name
        // matches the fixture directory.
        inbox = (MockIMAPFolder) store.getFolder("inbox");
        inbox.open(Folder.READ_WRITE);
    }

    /**
     * A null message stays null in the result, so arrays from UID lookups with gaps can be
     * compared slot by slot.
     */
    private static String[] subjects(Message[] messages) throws Exception {
        String[] result = new String[messages.length];
        for (int i = 0; i < messages.length; i++) {
            result[i] = messages[i] == null ? null : messages[i].getSubject();
        }
        return result;
    }

    @Test
    public void readingTheInbox() throws Exception {
        assertEquals(3, inbox.getMessageCount());
        assertArrayEquals(new String[] {"First", "Second", "Third"}, subjects(inbox.getMessages()));
        assertEquals("Second", inbox.getMessage(2).getSubject());
        assertEquals(2, inbox.getMessage(2).getMessageNumber());
        assertArrayEquals(new String[] {"Second", "Third"}, subjects(inbox.getMessages(2, 3)));
        // Messages come back in the order the numbers are asked for, 3 then 1, not sorted.
        assertArrayEquals(new String[] {"Third", "First"}, subjects(inbox.getMessages(new int[] {3, 1})));

        UIDFolder uids = (UIDFolder) inbox;
        // An unknown UID gives null rather than an exception, and in the array form it leaves a
        // null slot at its position.
        assertEquals("Third", uids.getMessageByUID(3).getSubject());
        assertNull(uids.getMessageByUID(9));
        assertArrayEquals(new String[] {"First", "Second"}, subjects(uids.getMessagesByUID(1, 2)));
        assertArrayEquals(new String[] {"Third", null}, subjects(uids.getMessagesByUID(new long[] {3, 9})));
        assertEquals(2, uids.getUID(inbox.getMessage(2)));
        // UIDNext is one past the highest UID in use: 3 + 1 = 4.
        assertEquals(4, inbox.getUIDNext());

        assertArrayEquals(new String[] {"Second"}, subjects(inbox.search(new SubjectTerm("Second"))));
        // Two unread messages, because the fixture marks message 1 as SEEN.
        assertEquals(2, inbox.getUnreadMessageCount());
        assertEquals(0, inbox.getDeletedMessageCount());
    }

    /**
     * Once the folder is closed, asking it for messages throws IllegalStateException.
     */
    @Test(expected = IllegalStateException.class)
    public void aClosedFolderGivesNoMessages() throws Exception {
        inbox.close(false);
        inbox.getMessages();
    }

    @Test
    public void flagsAreKeptInTheFile() throws Exception {
        // One flag is set through the message and one through the folder; both must reach the
        // files.
        inbox.getMessage(2).setFlag(Flags.Flag.FLAGGED, true);
        inbox.setFlags(new int[] {3}, new Flags(Flags.Flag.SEEN), true);

        // A new folder object opened read-only reads the files again, so these checks see what was
        // stored, not the in-memory messages. Unread drops to 1: of the three messages, 1 and 3
        // are now SEEN.
        Folder reloaded = store.getFolder("inbox");
        reloaded.open(Folder.READ_ONLY);
        assertTrue(reloaded.getMessage(2).isSet(Flags.Flag.FLAGGED));
        assertTrue(reloaded.getMessage(3).isSet(Flags.Flag.SEEN));
        assertEquals(1, reloaded.getUnreadMessageCount());
    }

    @Test
    public void expungeRemovesDeletedMessagesAndTellsListeners() throws Exception {
        // A latch is used because JavaMail may deliver the removal event to listeners on its own
        // event thread; the await waits up to five seconds for a single-message event.
        final CountDownLatch removed = new CountDownLatch(1);
        inbox.addMessageCountListener(new MessageCountAdapter() {
            public void messagesRemoved(MessageCountEvent e) {
                if (e.getMessages().length == 1) {
                    removed.countDown();
                }
            }
        });
        inbox.setFlags(new int[] {2}, new Flags(Flags.Flag.DELETED), true);
        assertEquals(1, inbox.getDeletedMessageCount());

        // The first expunge removes message 2 and its file; the second finds nothing flagged and
        // returns an empty array.
        assertEquals(1, inbox.expunge().length);
        assertTrue(removed.await(5, TimeUnit.SECONDS));
        assertArrayEquals(new String[] {"First", "Third"}, subjects(inbox.getMessages()));
        assertFalse(MockServers.dir("alice/inbox/2.eml").exists());
        assertEquals(0, inbox.expunge().length);
    }

    @Test
    public void appendTakesTheNextUid() throws Exception {
        // The appended message takes UID 4, the UIDNext value seen before the append.
        inbox.appendMessages(new Message[] {MockServers.message(session, "alice@mock.test", "Fourth")});
        assertEquals("Fourth", inbox.getMessageByUID(4).getSubject());

        Folder other = store.getFolder("other");
        other.create(Folder.HOLDS_MESSAGES);
        other.open(Folder.READ_WRITE);
        ((MockIMAPFolder) other).appendUIDMessages(new Message[] {inbox.getMessage(1)});
        assertTrue(MockServers.dir("alice/other/1.eml").isFile());
        assertEquals(4, inbox.getMessageCount());
    }

    /**
     * The UIDs 1 to 12 must keep numeric order: in plain string order "10.eml" would come before
     * "2.eml". Here message 10 is Note 10, UID 10 is the tenth message, and the range 9 to 12
     * comes back in numeric order.
     */
    @Test
    public void uidsPastNineKeepTheirNumericOrder() throws Exception {
        MockIMAPFolder many = (MockIMAPFolder) store.getFolder("many");
        many.create(Folder.HOLDS_MESSAGES);
        many.open(Folder.READ_WRITE);
        // A new, empty folder gives an empty array, not null.
        assertEquals(0, many.getMessages().length);
        Message[] notes = new Message[12];
        for (int i = 0; i < notes.length; i++) {
            notes[i] = MockServers.message(session, "alice@mock.test", "Note " + (i + 1));
        }
        AppendUID[] added = many.appendUIDMessages(notes);
        for (int i = 0; i < added.length; i++) {
            assertEquals(i + 1, added[i].uid);
        }
        assertEquals(12, MockServers.dir("alice/many").list().length);
        assertEquals(13, many.getUIDNext());
        assertEquals("Note 10", many.getMessage(10).getSubject());
        assertEquals(10, many.getUID(many.getMessages()[9]));
        assertArrayEquals(new String[] {"Note 9", "Note 10", "Note 11", "Note 12"},
                          subjects(many.getMessagesByUID(9, 12)));
        assertArrayEquals(new String[] {"Note 1", "Note 2", "Note 3"}, subjects(many.getMessagesByUID(1, 3)));
    }

    /**
     * copyMessages here moves the message: the inbox goes from 3 to 2 and the archive holds 1.
     * When the target folder does not exist, a MessagingException is thrown and the inbox still
     * holds 2.
     */
    @Test
    public void copyMovesTheMessages() throws Exception {
        Folder archive = store.getFolder("archive");
        archive.create(Folder.HOLDS_MESSAGES);
        inbox.copyMessages(new Message[] {inbox.getMessage(1)}, archive);
        assertEquals(2, inbox.getMessageCount());
        assertEquals(1, archive.getMessageCount());
        archive.open(Folder.READ_ONLY);
        assertEquals("First", archive.getMessage(1).getSubject());

        // a failed append leaves the message here
        try {
            inbox.copyMessages(new Message[] {inbox.getMessage(1)}, store.getFolder("missing"));
            fail("a folder that does not exist takes no message");
        } catch (MessagingException expected) {
        }
        assertEquals(2, inbox.getMessageCount());
    }

    /**
     * A file whose name is not a number has no UID, so it is left out of both the message list and
     * the UID range.
     */
    @Test
    public void aMessageFileWithoutANumericUidIsLeftOut() throws Exception {
        FileUtils.copyFile(MockServers.dir("alice/inbox/1.eml"), MockServers.dir("alice/inbox/draft.eml"));
        assertEquals(3, inbox.getMessages().length);
        assertEquals(3, ((UIDFolder) inbox).getMessagesByUID(1, 3).length);
    }

    /**
     * setMessages replaces the list the folder returns, and clearMessages empties it.
     */
    @Test
    public void setAndClearMessages() throws Exception {
        Message first = inbox.getMessage(1);
        inbox.setMessages(new Message[] {first});
        assertArrayEquals(new String[] {"First"}, subjects(inbox.getMessages()));
        inbox.clearMessages();
        assertEquals(0, inbox.getMessageCount());
        assertFalse(inbox.hasMessages());
    }
}
