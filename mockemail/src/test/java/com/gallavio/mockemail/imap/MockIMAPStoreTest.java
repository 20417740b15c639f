/*
 * Covers connecting and the IMAP folder tree. For both IMAP and POP3, the right password connects,
 * a wrong one raises AuthenticationFailedException, and an unknown host raises a different
 * MessagingException. The tree test maps folders to directories under the user's directory:
 * creating nested folders, listing with patterns, renaming, deleting with and without subfolders,
 * and the namespaces of the connected user. A last test resolves mixed-case server and folder
 * names to the lower-case directories.
 */
package com.gallavio.mockemail.imap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.gallavio.mockemail.MockServers;
import com.gallavio.mockemail.domain.FileSystemProtocol;

import javax.mail.AuthenticationFailedException;
import javax.mail.Folder;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;

import org.junit.Before;
import org.junit.Test;

/**
 * Connecting through IMAP and POP3, and the IMAP folder tree.
 */
public class MockIMAPStoreTest {

    private Session session;

    @Before
    public void setUp() throws Exception {
        MockServers.reset();
        session = MockServers.session();
    }

    /**
     * Each protocol connects, closes and then refuses a wrong password on a fresh store.
     */
    @Test
    public void rightPasswordConnectsWrongOneIsRefused() throws Exception {
        for (String protocol : new String[] {"imap", "pop3"}) {
            Store store = session.getStore(protocol);
            store.connect("alice", "alice-pw");
            assertTrue(protocol, store.isConnected());
            store.close();
            assertFalse(protocol, store.isConnected());
            try {
                session.getStore(protocol).connect("alice", "wrong");
                fail(protocol + " must refuse a wrong password");
            } catch (AuthenticationFailedException expected) {
            }
        }
    }

    @Test
    public void unknownHostIsAnError() throws Exception {
        for (String protocol : new String[] {"imap", "pop3"}) {
            try {
                // The three-argument connect replaces the session's host with one that is no known
                // alias. AuthenticationFailedException is a subclass of MessagingException, so its
                // catch must come first, and landing there fails the test.
                session.getStore(protocol).connect("nowhere.test", "alice", "alice-pw");
                fail(protocol + " must refuse an unknown host");
            } catch (AuthenticationFailedException wrong) {
                fail("an unknown host is not a wrong password");
            } catch (MessagingException expected) {
            }
        }
    }

    @Test
    public void folderTree() throws Exception {
        Store store = session.getStore("imap");
        store.connect("alice", "alice-pw");
        // The default folder is named after the connected user.
        Folder root = store.getDefaultFolder();
        assertEquals("alice", root.getName());

        // With the '/' separator, a nested folder's name is its last segment. create() returns
        // true the first time and false once the folder exists, and it makes the intermediate
        // directory as well.
        Folder nested = store.getFolder("work/reports");
        assertEquals('/', nested.getSeparator());
        assertEquals("reports", nested.getName());
        assertFalse(nested.exists());
        assertTrue(nested.create(Folder.HOLDS_MESSAGES));
        assertTrue(nested.exists());
        assertFalse(nested.create(Folder.HOLDS_MESSAGES));
        assertTrue(MockServers.dir("alice/work/reports").isDirectory());

        // The root has two children, inbox and work. "*" also gives 2, so the nested reports
        // folder is not counted at this level.
        assertEquals(2, root.list().length);
        assertEquals(2, root.list("*").length);
        assertEquals(1, root.list("w%").length);
        try {
            // Listing a folder that does not exist throws.
            store.getFolder("missing").list();
            fail("a folder that does not exist has no list");
        } catch (MessagingException expected) {
        }
        // "w%" and "in.*" each match one name while "box" matches none, so a pattern must cover
        // the whole folder name, not just a part of it. No folder is subscribed.
        Folder[] matching = root.list("in.*");
        assertEquals(1, matching.length);
        assertEquals("inbox", matching[0].getName());
        assertEquals(0, root.list("box").length);
        assertEquals(0, root.listSubscribed(".*").length);

        Folder work = store.getFolder("work");
        // renameTo moves the directory along with its children, and the same Folder object then
        // reports the new name and exists.
        assertTrue(work.renameTo(store.getFolder("jobs")));
        assertTrue(MockServers.dir("alice/jobs/reports").isDirectory());
        assertEquals("jobs", work.getName());
        assertTrue(work.exists());
        Folder jobs = store.getFolder("jobs");
        // delete(false) refuses a folder that still has a subfolder; delete(true) removes it
        // recursively.
        assertFalse(jobs.delete(false));
        assertTrue(jobs.delete(true));
        assertFalse(jobs.exists());

        MockIMAPStore imap = (MockIMAPStore) store;
        // The first personal namespace is the inbox. Namespaces are given for the connected user,
        // and another user gets null.
        assertEquals("inbox", imap.getPersonalNamespaces()[0].getName());
        assertEquals("inbox", imap.getUserNamespaces("alice")[0].getName());
        assertNull(imap.getUserNamespaces("bob"));
    }

    @Test
    public void mixedCaseNamesFindTheLowercaseDirectories() throws Exception {
        // The server name "MockServer" and the folder name "Trash" both find their lower-case
        // directories, and clearing removes trash along with its subfolder.
        assertEquals("alice", new FileSystemProtocol().resolveServer("MockServer").getUser("alice").getUsername());
        assertTrue(MockServers.dir("alice/trash/old").mkdirs());
        assertTrue(FileSystemProtocol.clearFolderIfExist(MockServers.dir("alice"), "Trash"));
        assertFalse(MockServers.dir("alice/trash").exists());
    }
}
