/*
 * Tests SessionHelper against JavaMail sessions. Properties from its fill methods are read back
 * through its getters and Session.getProperty. A non-numeric SMTP port must raise an exception.
 * getImapStore must return a connected MockIMAPStore whose inbox holds three messages after
 * MockServers is reset.
 */
package com.gallavio.mockemail.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.gallavio.mockemail.MockServers;
import com.gallavio.mockemail.imap.MockIMAPStore;

import java.util.Properties;

import javax.mail.Folder;
import javax.mail.Session;
import javax.mail.Store;

import org.junit.Test;

public class SessionHelperTest {

    @Test
    public void gettersReadTheFilledProperties() throws Exception {
        Properties props = SessionHelper.fillSmtpProperties("mock.test", 2525);
        // The upper-case "TRUE" means isOutgoingAuth must match the value regardless of case for
        // the assertion below to pass.
        props.put("mail.smtp.auth", "TRUE");
        Session session = Session.getInstance(props, SessionHelper.createPasswordAuthenticator("alice", "alice-pw"));
        assertEquals("smtp", SessionHelper.getTransportProtocol(session));
        assertEquals("mock.test", SessionHelper.getOutgoingHost(session));
        assertEquals(2525, SessionHelper.getOutgoingPort(session));
        assertTrue(SessionHelper.isOutgoingAuth(session));
        // requestPasswordAuthentication is answered by the authenticator given to getInstance, so
        // this checks that createPasswordAuthenticator hands back the stored password.
        assertEquals("alice-pw", session.requestPasswordAuthentication(null, 25, "smtp", null, null).getPassword());

        Session plain = Session.getInstance(SessionHelper.fillImapProperties("mock.test", 143, 10, 20));
        // No SMTP port is set by fillImapProperties, so getOutgoingPort is expected to fall back
        // to 25.
        assertEquals(25, SessionHelper.getOutgoingPort(plain));
        assertFalse(SessionHelper.isOutgoingAuth(plain));
        assertEquals("imap", plain.getProperty("mail.store.protocol"));
        assertEquals("mock.test", plain.getProperty("mail.imap.host"));
        assertEquals("143", plain.getProperty("mail.imap.port"));
        assertEquals("10", plain.getProperty("mail.imap.timeout"));
        assertEquals("20", plain.getProperty("mail.imap.connectiontimeout"));
    }

    @Test(expected = Exception.class)
    public void badPortIsAnError() throws Exception {
        Properties props = new Properties();
        props.put("mail.smtp.port", "twenty-five");
        SessionHelper.getOutgoingPort(Session.getInstance(props));
    }

    @Test
    public void imapStoreComesConnected() throws Exception {
        // Resetting first makes the mailboxes start from their reset contents, which this test
        // expects to hold three inbox messages.
        MockServers.reset();
        Store store = SessionHelper.getImapStore("alice", "alice-pw", "mock.test", 25, 143, 10, 20);
        assertTrue(store instanceof MockIMAPStore);
        assertTrue(store.isConnected());
        Folder inbox = store.getFolder("inbox");
        assertEquals(3, inbox.getMessageCount());
    }
}
