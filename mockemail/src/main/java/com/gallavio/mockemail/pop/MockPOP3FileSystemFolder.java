/*
 * Presents a user's directory on disk as a POP3 folder. The constructor builds a FileSystemFolder
 * from that directory, this folder and the store, and message reads, counts, lookups and expunge
 * are handed to it. Whether the folder is open depends only on the inherited mode field, which
 * open sets. getUID, listCommand, getMessages and getMessage throw IllegalStateException until the
 * folder is open. Subfolders are new instances on subdirectories opened through
 * FileSystemProtocol, and addMessage turns a MimeMessage into a CustomMimeMessage tied to this
 * folder.
 */
package com.gallavio.mockemail.pop;

import com.gallavio.mockemail.domain.CustomMimeMessage;
import com.gallavio.mockemail.domain.FileSystemFolder;
import com.gallavio.mockemail.domain.FileSystemItem;
import com.gallavio.mockemail.domain.FileSystemProtocol;
import com.gallavio.mockemail.domain.MessageInfo;
import com.gallavio.mockemail.domain.MessageInfoProvider;
import com.sun.mail.pop3.MockPOP3Folder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.event.ConnectionEvent;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Logger;

/**
 * Extension of pop3 {@link MockPOP3Folder} with a support for file system.
 *
 */
public class MockPOP3FileSystemFolder extends MockPOP3Folder implements FileSystemItem, MessageInfoProvider {

    /**
     * Directory that holds this folder's message files; hasMessages scans it and getRealFolder
     * opens subdirectories relative to it.
     */
    private File userDirectory = null;

    private static final Logger log = Logger.getLogger(MockPOP3FileSystemFolder.class);

    /**
     * Created once per folder and given this instance, so the folder and its helper refer to each
     * other.
     */
    private FileSystemFolder fileSystemFolder = null;

    public MockPOP3FileSystemFolder(String requestedFolderName, File userDirectory, Store store)
    throws NoSuchProviderException {
        super(store, requestedFolderName);
        this.userDirectory = userDirectory;
        // Runs after super so that the inherited store field is already set when it is passed on.
        this.fileSystemFolder = new FileSystemFolder(userDirectory, this, this.store);
    }

    public File getDirectory() {
        return userDirectory;
    }

    public MessageInfo getNextMessageInfo() throws MessagingException {
        return fileSystemFolder.getNextMessageInfo();
    }

    public synchronized String getUID(Message message)
            throws MessagingException {

        if (!isOpen()) {
            throw new IllegalStateException(
                "Method can't be executed on closed folder."
            );
        }

        // Only a CustomMimeMessage carries a uid, so null or any other Message type fails with
        // MessagingException rather than a result.
        if (message == null ||
                !(message instanceof CustomMimeMessage)) {
            throw new MessagingException("It's impossible to retrive the uid for the given message");
        }

        // The long uid is returned in decimal, so 42 becomes the text 42.
        return Long.toString(((CustomMimeMessage)message).getUid());

    }

    public int getMessageCount() throws MessagingException {
        return fileSystemFolder.getMessageCount();
    }

    public Message[] expunge() throws MessagingException {
        return fileSystemFolder.expunge();
    }

    public boolean isOpen() {
        // Folder keeps mode at -1 while closed and sets READ_ONLY or READ_WRITE on open, so any
        // value of zero or more counts as open.
        return mode >= 0;
    }

    // Builds the POP3 LIST response: one line per message with its number and size
    public synchronized InputStream listCommand()
    throws MessagingException, IOException {
        if (!isOpen()) {
            throw new IllegalStateException(
                "Method can't be executed on closed folder."
            );
        }
        Message[] messages = fileSystemFolder.getMessages();

        StringBuilder messageNamesString = new StringBuilder();

        for (int i = 0; i < messages.length; i++) {
            Message message = messages[i];
            messageNamesString.append(i + 1).append(" ").append(message.getSize()).append('\n');
        }

        // The closing dot has no newline after it, and getBytes encodes with the platform default
        // charset.
        messageNamesString.append('.');
        return new ByteArrayInputStream(messageNamesString.toString().getBytes());
    }

    public Message[] getMessages() throws MessagingException {
        if (!isOpen()) {
            throw new IllegalStateException(
                "Method can't be executed on closed folder."
            );
        }
        return fileSystemFolder.getMessages();
    }

    public synchronized void open(int mode) throws MessagingException {
        super.open(mode);

        // Sent only after super.open returns, so listeners get no OPENED event when opening
        // throws.
        notifyConnectionListeners(ConnectionEvent.OPENED);
    }

    public Folder getRealFolder(String folderName)
            throws NoSuchProviderException, MessagingException {
        // Each call builds a new folder object on the named subdirectory of this folder's
        // directory.
        return new MockPOP3FileSystemFolder(folderName,
                FileSystemProtocol.openDirectory(userDirectory, folderName, false),
                store);
    }

    public boolean hasMessages() {
        return FileSystemProtocol.containsFiles(userDirectory, CustomMimeMessage.MESSAGE_FILTER);
    }

    /**
     * Adds a message to this folder.
     * @param message message to add
     */

    public void addMessage(MimeMessage message, Session session) throws MessagingException {
        // Only a null message is skipped silently, since any non-null argument already is a
        // MimeMessage.
        if (message == null ||
                !(message instanceof MimeMessage)) {
            return;
        }

        // The new object is not kept here, so adding the message depends on the CustomMimeMessage
        // constructor, which receives this folder and the session.
        new CustomMimeMessage(session, message, this);
    }

    public Message getMessage(int msgnum) throws MessagingException {

        if (!isOpen()) {
            throw new IllegalStateException(
                "Method can't be executed on closed folder."
            );
        }
        // msgnum is passed on unchanged, so its numbering is whatever FileSystemFolder uses.
        return fileSystemFolder.getMessage(msgnum);
    }

}
