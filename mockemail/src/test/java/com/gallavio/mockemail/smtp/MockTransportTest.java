/*
 * Sends through the mock SMTP transport and checks where the files land: one file per recipient in
 * that recipient's inbox on the mock server, a copy in the sender's sent folder only when autosent
 * is on, and file numbers following the configured first UID and step. An unknown user on a mock
 * server is an error, a recipient on an unaliased host is skipped, and sending before connecting
 * fails. tearDown clears the properties the tests set, because they stay set for the whole JVM.
 */
package com.gallavio.mockemail.smtp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.gallavio.mockemail.MockServers;
import com.gallavio.mockemail.configuration.ConfigurationHelper;

import javax.mail.Folder;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MockTransportTest {

    private Session session;

    @Before
    public void setUp() throws Exception {
        MockServers.reset();
        session = MockServers.session();
    }

    @After
    public void tearDown() {
        System.clearProperty(ConfigurationHelper.AUTO_SENT);
        System.clearProperty(ConfigurationHelper.UID_FIRST_VALUE);
        System.clearProperty(ConfigurationHelper.UID_STEP);
    }

    /**
     * Connects as the sender, alice, whose sent folder autosent writes to.
     */
    private Transport connect() throws MessagingException {
        Transport transport = session.getTransport("smtp");
        transport.connect("alice", "alice-pw");
        return transport;
    }

    @Test
    public void sendDeliversToEachRecipientOfTheMockServer() throws Exception {
        assertTrue(session.getTransport("smtp") instanceof MockTransport);
        // The two recipients use the two host names of the same server; bob's copy is read back
        // through IMAP and carol's file is checked directly.
        MimeMessage message = MockServers.message(session, "bob@mock.test, carol@mail.mock.test", "Hi");
        connect().sendMessage(message, message.getAllRecipients());

        Store store = session.getStore("imap");
        store.connect("bob", "bob-pw");
        Folder inbox = store.getFolder("inbox");
        inbox.open(Folder.READ_ONLY);
        assertEquals(1, inbox.getMessageCount());
        assertEquals("Hi", inbox.getMessage(1).getSubject());
        assertEquals("Body of Hi", inbox.getMessage(1).getContent());
        assertTrue(MockServers.dir("carol/inbox/1.eml").isFile());
        // autosent is off by default
        assertFalse(MockServers.dir("alice/sent").exists());
    }

    @Test
    public void autosentKeepsACopyInSent() throws Exception {
        // With autosent on, the sender's new sent folder receives a copy as 1.eml.
        System.setProperty(ConfigurationHelper.AUTO_SENT, "true");
        MimeMessage message = MockServers.message(session, "bob@mock.test", "Kept");
        connect().sendMessage(message, message.getAllRecipients());
        assertTrue(MockServers.dir("alice/sent/1.eml").isFile());
    }

    @Test
    public void uidsFollowTheConfiguredStartAndStep() throws Exception {
        // Starting at 100 with a step of 10, the two sends of the same message produce 100.eml and
        // then 100 + 10 = 110.
        System.setProperty(ConfigurationHelper.UID_FIRST_VALUE, "100");
        System.setProperty(ConfigurationHelper.UID_STEP, "10");
        Transport transport = connect();
        MimeMessage message = MockServers.message(session, "bob@mock.test", "Numbered");
        transport.sendMessage(message, message.getAllRecipients());
        transport.sendMessage(message, message.getAllRecipients());
        assertTrue(MockServers.dir("bob/inbox/100.eml").isFile());
        assertTrue(MockServers.dir("bob/inbox/110.eml").isFile());
    }

    @Test
    public void unknownUserOfAMockServerIsAnError() throws Exception {
        // The failure carries a nested exception whose message names the unknown recipient.
        MimeMessage message = MockServers.message(session, "nobody@mock.test", "Lost");
        try {
            connect().sendMessage(message, message.getAllRecipients());
            fail("an unknown recipient must be refused");
        } catch (MessagingException expected) {
            assertTrue(expected.getNextException().getMessage().contains("nobody@mock.test"));
        }
    }

    @Test
    public void recipientOnAnotherHostIsSkipped() throws Exception {
        // The recipient on the unaliased host is skipped without an error, and bob still gets his
        // copy.
        MimeMessage message = MockServers.message(session, "someone@elsewhere.org, bob@mock.test", "Mixed");
        connect().sendMessage(message, message.getAllRecipients());
        assertTrue(MockServers.dir("bob/inbox/1.eml").isFile());
    }

    @Test(expected = MessagingException.class)
    public void sendingWhileNotConnectedIsAnError() throws Exception {
        MimeMessage message = MockServers.message(session, "bob@mock.test", "Early");
        // A transport that was never connected refuses to send.
        session.getTransport("smtp").sendMessage(message, message.getAllRecipients());
    }
}
