/*
 * Tests MimeMessageHelper: loading from a File or a path, the whole-message, content, header and
 * flag comparisons, the string form, conversion between dates and the compact UTC text, and a
 * round trip through writeToFile and CustomMimeMessage.loadMessage. Most tests use a temporary
 * folder; the round trip resets the server fixture because it reads the file back through an IMAP
 * folder.
 */
package com.gallavio.mockemail.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.gallavio.mockemail.MockServers;
import com.gallavio.mockemail.domain.CustomMimeMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MimeMessageHelperTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void loadCompareAndPrint() throws Exception {
        // The file uses CRLF line endings, and loadMessage accepts a File or a path with a null
        // session.
        File eml = temp.newFile("plain.eml");
        FileUtils.writeStringToFile(eml, "From: bob@mock.test\r\nTo: alice@mock.test\r\nSubject: Plain\r\n"
                + "Content-Type: text/html\r\n\r\n<p>Hi</p>\r\n", StandardCharsets.US_ASCII);
        MimeMessage loaded = MimeMessageHelper.loadMessage(eml, (Session) null);
        assertEquals("Plain", loaded.getSubject());
        assertTrue(MimeMessageHelper.areMessagesEquals(loaded, MimeMessageHelper.loadMessage(eml.getPath(), null)));

        // The created message has the same HTML body, so the content matches, but the headers that
        // saveChanges adds differ from the file's, so the headers do not.
        Message created = MimeMessageHelper.createMessage("bob@mock.test", "alice@mock.test", "<p>Hi</p>");
        created.setSubject("Plain");
        created.saveChanges();
        assertTrue(MimeMessageHelper.areContentEquals(loaded, created));
        assertFalse(MimeMessageHelper.areHeadersEquals(loaded, created));

        MimeMessage other = MimeMessageHelper.loadMessage(eml, null);
        // A SEEN flag alone makes whole messages unequal, so areMessagesEquals compares flags as
        // well as text.
        MimeMessageHelper.setFlag(other, Flags.Flag.SEEN, true);
        assertFalse(MimeMessageHelper.areMessagesEquals(loaded, other));
        other.setText("Other text");
        assertFalse(MimeMessageHelper.areContentEquals(loaded, other));

        // The string form is the MIME text with CRLF breaks; a null message gives null.
        assertTrue(MimeMessageHelper.toString(loaded).contains("Subject: Plain\r\n"));
        assertNull(MimeMessageHelper.toString(null));
    }

    /**
     * Builds multipart/mixed around multipart/alternative (plain text and HTML), then writes and
     * parses it again, so the result is parsed the way a message read from a file would be.
     */
    private static MimeMessage nestedMultipart(String html) throws Exception {
        MimeMultipart alternative = new MimeMultipart("alternative");
        MimeBodyPart text = new MimeBodyPart();
        text.setText("Hi");
        alternative.addBodyPart(text);
        MimeBodyPart htmlPart = new MimeBodyPart();
        htmlPart.setContent(html, "text/html");
        alternative.addBodyPart(htmlPart);
        MimeBodyPart body = new MimeBodyPart();
        body.setContent(alternative);
        MimeMultipart mixed = new MimeMultipart();
        mixed.addBodyPart(body);
        MimeMessage message = new MimeMessage((Session) null);
        message.setContent(mixed);
        message.saveChanges();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        message.writeTo(bytes);
        return new MimeMessage(null, new ByteArrayInputStream(bytes.toByteArray()));
    }

    @Test
    public void nestedMultipartsAreCompared() throws Exception {
        MimeMessage message = nestedMultipart("<p>Hi</p>");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        message.writeTo(bytes);
        MimeMessage copy = new MimeMessage(null, new ByteArrayInputStream(bytes.toByteArray()));
        // A copy parsed from the same bytes compares equal; changing only the nested HTML part
        // makes the messages unequal, so the comparison reaches into nested multiparts.
        assertTrue(MimeMessageHelper.areContentEquals(message, copy));
        assertFalse(MimeMessageHelper.areContentEquals(message, nestedMultipart("<p>Bye</p>")));
    }

    @Test
    public void utcDates() {
        // The UTC text is the compact form with a T between date and time and a trailing Z, and it
        // parses back to the same instant. Text in another form gives null rather than an
        // exception, and a null date gives null.
        Date date = new Date(1704103200000L);
        assertEquals("20240101T100000Z", MimeMessageHelper.date2UTC(date));
        assertEquals(date, MimeMessageHelper.UTC2Date("20240101T100000Z"));
        assertNull(MimeMessageHelper.UTC2Date("1 Jan 2024"));
        assertNull(MimeMessageHelper.date2UTC(null));
    }

    @Test
    public void writtenFileIsReadBackAsTheSameMessage() throws Exception {
        MockServers.reset();
        Session session = MockServers.session();
        // The subject holds characters that are special in XML and the body holds CRLF breaks;
        // both must come back unchanged, together with the ANSWERED flag.
        MimeMessage message = MockServers.message(session, "bob@mock.test", "Stored & <escaped>");
        message.setText("line one\r\nline two\r\n", "UTF-8");
        message.setHeader("Date", "Mon, 1 Jan 2024 10:00:00 +0000");
        message.setFlag(Flags.Flag.ANSWERED, true);
        File file = MockServers.dir("alice/inbox/5.eml");
        MimeMessageHelper.writeToFile(message, file);

        Store store = session.getStore("imap");
        store.connect("alice", "alice-pw");
        Folder folder = store.getFolder("inbox");
        // The UID comes from the file name, 5.eml giving 5, while 1 is the message number passed
        // in. SEEN was never set, so it stays off.
        CustomMimeMessage read = CustomMimeMessage.loadMessage(session, file, folder, 1);
        assertEquals(5, read.getUid());
        assertEquals("Stored & <escaped>", read.getSubject());
        assertEquals("line one\r\nline two\r\n", read.getContent());
        assertTrue(read.isSet(Flags.Flag.ANSWERED));
        assertFalse(read.isSet(Flags.Flag.SEEN));
        // Equal string forms and equal flags show the stored file reproduces both the MIME text
        // and the flags.
        assertEquals(MimeMessageHelper.toString(message), MimeMessageHelper.toString(read));
        assertTrue(MimeMessageHelper.areAllFlagsEquals(message, read));
    }
}
