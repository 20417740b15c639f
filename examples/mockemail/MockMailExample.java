/*
 * Sends one message and reads it back through both mail protocols using only standard JavaMail
 * calls, all from one Session configured for SMTP, IMAP and POP3. Sending happens first and the
 * two reads follow in turn, so both reads see the delivered copies. The server files are copied
 * into a fresh temporary directory at the start and deleted at the end, so each run starts from
 * the same seeded state. An exception before the last line leaves the temporary directory in
 * place.
 */
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import javax.mail.AuthenticationFailedException;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.UIDFolder;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.commons.io.FileUtils;

/**
 * Drives the mock JavaMail provider through plain JavaMail: ann sends a
 * message to ben and cid, ben reads it through IMAP, cid through POP3, and
 * a wrong password is refused. Works on a copy of examples/mockemail/servers.
 */
public class MockMailExample {

    public static void main(String[] args) throws Exception {
        Path home = Files.createTempDirectory("mock-servers");
        FileUtils.copyDirectory(new File("examples/mockemail/servers"), home.toFile());
        // Set before the provider is first used: it reads the server aliases once.
        System.setProperty("com.gallavio.mockemail.servers.home", home.toString());

        // One host name for all three protocols lets a single session reach the sending and both
        // reading servers.
        Properties props = new Properties();
        props.put("mail.smtp.host", "example.test");
        props.put("mail.imap.host", "example.test");
        props.put("mail.pop3.host", "example.test");
        Session session = Session.getInstance(props);

        MimeMessage message = new MimeMessage(session);
        message.setFrom(new InternetAddress("ann@example.test"));
        message.setRecipients(Message.RecipientType.TO, "ben@example.test, cid@example.test");
        message.setSubject("Hello from ann");
        message.setText("See you at noon.");
        // saveChanges fills the derived headers; sendMessage, unlike Transport.send, does not call
        // it itself.
        message.saveChanges();

        Transport transport = session.getTransport("smtp");
        transport.connect("ann", "ann-secret");
        // getAllRecipients returns both TO addresses, so each recipient gets a copy.
        transport.sendMessage(message, message.getAllRecipients());
        transport.close();
        System.out.println("Sent [" + message.getSubject() + "] to ben and cid");

        Store imap = session.getStore("imap");
        imap.connect("ben", "ben-secret");
        Folder inbox = imap.getFolder("inbox");
        // READ_WRITE is needed for the SEEN flag set in the loop to be stored.
        inbox.open(Folder.READ_WRITE);
        for (Message m : inbox.getMessages()) {
            m.setFlag(Flags.Flag.SEEN, true);
            // The folder is cast to UIDFolder for the uid, and the flag is read back through a
            // fresh getMessage by number to show that it was stored.
            System.out.println("IMAP ben: [" + m.getSubject() + "] uid " + ((UIDFolder) inbox).getUID(m)
                               + ", seen " + inbox.getMessage(m.getMessageNumber()).isSet(Flags.Flag.SEEN));
        }
        // close(false) leaves messages in place, without expunging.
        inbox.close(false);
        imap.close();

        Store pop3 = session.getStore("pop3");
        pop3.connect("cid", "cid-secret");
        Folder popInbox = pop3.getFolder("INBOX");
        // Read-only is enough here; the count shows the delivered message.
        popInbox.open(Folder.READ_ONLY);
        System.out.println("POP3 cid: " + popInbox.getMessageCount() + " message(s)");
        for (Message m : popInbox.getMessages()) {
            // POP3 uids come from the POP3Folder class of the JavaMail POP3 implementation, hence
            // the cast.
            System.out.println("POP3 cid: [" + m.getSubject() + "] uid "
                               + ((com.sun.mail.pop3.POP3Folder) popInbox).getUID(m));
        }
        popInbox.close(false);
        pop3.close();

        try {
            // A fresh store for the same user with a wrong password must throw
            // AuthenticationFailedException; any other exception propagates and skips the cleanup
            // below.
            session.getStore("imap").connect("ben", "wrong");
        } catch (AuthenticationFailedException ex) {
            System.out.println("IMAP ben with a wrong password: refused (" + ex.getClass().getSimpleName() + ")");
        }
        FileUtils.deleteDirectory(home.toFile());
    }
}
