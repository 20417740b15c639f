/*
 * Test fixture helpers shared by the test classes. reset() replaces the servers home with a fresh
 * copy of the test resources, so each test starts from the same mail files. dir() turns a
 * user-relative path into the file under the mockserver directory, and session() and message()
 * build the JavaMail objects the tests send and read. Tests call reset() in their setup before any
 * store or transport touches the files.
 */
package com.gallavio.mockemail;

import com.gallavio.mockemail.configuration.ConfigurationHelper;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.commons.io.FileUtils;

/**
 * Lays a fresh copy of src/test/resources/servers where the build points the
 * servers home, and builds sessions and messages for the tests.
 */
public class MockServers {

    /**
     * Read once, when the class loads, from the system property named by SERVERS_HOME; if that
     * property is unset, new File(null) throws and the class cannot load.
     */
    public static final File HOME = new File(System.getProperty(ConfigurationHelper.SERVERS_HOME));

    /**
     * Deleting first matters: copyDirectory only adds and overwrites, so folders and messages
     * created by an earlier test would otherwise survive. The source path is relative, so tests
     * must run from the module directory.
     */
    public static void reset() throws IOException {
        FileUtils.deleteDirectory(HOME);
        FileUtils.copyDirectory(new File("src/test/resources/servers"), HOME);
    }

    /**
     * For example, dir("alice/inbox/2.eml") is HOME/mockserver/alice/inbox/2.eml, the file that
     * holds the message with UID 2.
     */
    public static File dir(String path) {
        return new File(HOME, "mockserver/" + path);
    }

    /**
     * SMTP and IMAP share one host name and POP3 uses another; ConfigurationHelperTest expects
     * both to be aliases of the mockserver directory, so all three protocols reach the same files.
     */
    public static Session session() {
        Properties props = new Properties();
        props.put("mail.smtp.host", "mock.test");
        props.put("mail.imap.host", "mock.test");
        props.put("mail.pop3.host", "mail.mock.test");
        return Session.getInstance(props);
    }

    /**
     * saveChanges() makes JavaMail update the derived headers before the message is sent, written
     * or compared. The body "Body of " plus the subject is what MockTransportTest reads back.
     */
    public static MimeMessage message(Session session, String to, String subject) throws Exception {
        MimeMessage message = new MimeMessage(session);
        message.setFrom(new InternetAddress("alice@mock.test"));
        message.setRecipients(MimeMessage.RecipientType.TO, to);
        message.setSubject(subject);
        message.setText("Body of " + subject);
        message.saveChanges();
        return message;
    }
}
