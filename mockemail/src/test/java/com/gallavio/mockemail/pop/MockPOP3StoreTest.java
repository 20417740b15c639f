/*
 * Exercises the mock POP3 path against alice's fixture inbox. The store must be a MockPOP3Store,
 * and the inbox exists but starts closed. The tests read messages and string UIDs, check the text
 * of the POP3 LIST response for a full and an empty inbox, add a message file directly, and
 * expunge by closing with expunge set.
 */
package com.gallavio.mockemail.pop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.gallavio.mockemail.MockServers;

import java.io.File;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;

import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Test;

public class MockPOP3StoreTest {

    private Session session;
    private MockPOP3FileSystemFolder inbox;

    @Before
    public void setUp() throws Exception {
        MockServers.reset();
        session = MockServers.session();
        Store store = session.getStore("pop3");
        assertTrue(store instanceof MockPOP3Store);
        store.connect("alice", "alice-pw");
        // The upper-case name reaches the lower-case inbox directory.
        inbox = (MockPOP3FileSystemFolder) store.getFolder("INBOX");
    }

    @Test
    public void readingTheInbox() throws Exception {
        assertTrue(inbox.exists());
        assertFalse(inbox.isOpen());
        inbox.open(Folder.READ_ONLY);
        assertTrue(inbox.isOpen());
        assertEquals(3, inbox.getMessageCount());
        Message[] messages = inbox.getMessages();
        assertEquals("Third", messages[2].getSubject());
        assertEquals("Second", inbox.getMessage(2).getSubject());
        // POP3 UIDs are strings; the second message's UID is "2", the number of its file.
        assertEquals("2", inbox.getUID(messages[1]));

        // The response has one "number size" line per message plus a closing "." line, so 3 + 1 =
        // 4 lines, separated by "\n" with no newline after the final dot.
        String list = IOUtils.toString(inbox.listCommand(), "US-ASCII");
        assertEquals(4, list.split("\n").length);
        assertTrue(list.startsWith("1 " + messages[0].getSize() + "\n"));
        assertTrue(list.endsWith("\n."));
        inbox.close(false);
        assertFalse(inbox.isOpen());
    }

    @Test
    public void emptyInboxListsNothing() throws Exception {
        // The message files are deleted directly, and the LIST response is then only ".".
        for (File message : MockServers.dir("alice/inbox").listFiles()) {
            assertTrue(message.delete());
        }
        inbox.open(Folder.READ_ONLY);
        assertEquals(0, inbox.getMessages().length);
        assertEquals(".", IOUtils.toString(inbox.listCommand(), "US-ASCII"));
    }

    @Test
    public void addAndExpunge() throws Exception {
        // addMessage works without opening the folder and writes 4.eml, the next number after the
        // fixture's 3.
        inbox.addMessage(MockServers.message(session, "alice@mock.test", "Fourth"), session);
        assertTrue(MockServers.dir("alice/inbox/4.eml").isFile());

        inbox.open(Folder.READ_WRITE);
        inbox.getMessage(1).setFlag(Flags.Flag.DELETED, true);
        // close(true) expunges the message flagged DELETED and removes 1.eml; the count is 3 + 1 -
        // 1 = 3.
        inbox.close(true);
        assertFalse(MockServers.dir("alice/inbox/1.eml").exists());
        assertEquals(3, inbox.getMessageCount());
    }
}
