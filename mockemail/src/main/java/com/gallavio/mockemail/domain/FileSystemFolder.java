package com.gallavio.mockemail.domain;

import com.gallavio.mockemail.configuration.ConfigurationHelper;
import com.gallavio.mockemail.imap.MockIMAPStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;

import org.apache.log4j.Logger;

/**
 * This class represent the filesystem implementation of a mailbox folder. A
 * folder is mapped with a directory containing all the XML representations of
 * every messages contained inside it.
 *
 */
public class FileSystemFolder {

    private File        directory   = null;
    private Store       store       = null;
    private Folder      folder     = null;

    private static final Logger log = Logger.getLogger(FileSystemFolder.class);

    public FileSystemFolder(File directory, Folder folder, Store store) {
        this.directory  = directory;
        this.store      = store;

        if (folder == null) {
            // directory and store may be null, but folder must not be.
            throw new NullPointerException("Real mock object could not be null");
        }
        this.folder = folder;
    }

    public boolean containsMessages() {
        return FileSystemProtocol.containsFiles(directory, CustomMimeMessage.MESSAGE_FILTER);
    }

    /**
     * Return the number of messages contained within current folder.
     *
     */
    public int getMessageCount() throws MessagingException {
        if (FileSystemProtocol.checkDirectory(directory) == false) {
            return 0;
        }

        return directory.listFiles(CustomMimeMessage.MESSAGE_FILTER).length;
    }

    /**
     * Return an array of Message instances corresponding to the messages
     * contained in the current folder.
     *
     * @return an array of Message instances corresponding to the messages
     * contained in the current folder, empty if there are none.
     */
    public Message[] getMessages() throws MessagingException {
        String[] messageNames = getMessageNamesAsArray();
        if (messageNames != null && messageNames.length > 0) {
            List<Message> result = new ArrayList<Message>();

            // msgnum is the 1-based position in the sorted names. A message that fails to load is
            // dropped without renumbering, so numbers can have gaps.
            for(int i=0;i<messageNames.length;++i) {
                try {
                    result.add(CustomMimeMessage.loadMessage(getSession(), messageNames[i], folder, i+1));
                } catch (MessagingException mex) {
                    log.error(new StringBuilder().append("Ane error occurred loading message [")
                                          .append(messageNames[i]).append("]")
                                          .append(", message will be discarded.").toString(), mex);
                }
            }
            return result.toArray(new Message[0]);
        }

        return new Message[0];
    }

    public SortedSet<String> getMessageNames() throws MessagingException {
        return FileSystemProtocol.getMessageNames(directory);
    }

    public File[] getMessageFiles() throws MessagingException {
        if (!FileSystemProtocol.checkDirectory(directory)) {
            throw new MessagingException("Folder directory is not valid.");
        }

        return directory.listFiles(CustomMimeMessage.MESSAGE_FILTER);
    }

    public String[] getMessageNamesAsArray() throws MessagingException {
        SortedSet<String> fnames = getMessageNames();

        return fnames.toArray(new String[0]);
    }

    public Session getSession() {
        // Only a MockIMAPStore yields a session; otherwise messages are loaded with a null
        // session.
        if (store != null && store instanceof MockIMAPStore) {
            return ((MockIMAPStore)store).getSession();
        }

        return null;
    }

    public MessageInfo getNextMessageInfo() throws MessagingException {
        if (directory != null) {
            SortedSet<String> messageNames = getMessageNames();
            // The next msgnum is the current count + 1, which assumes numbers 1..n are all in use.
            return new MessageInfo(messageNames.size()+1,
                                           getUIDNext(messageNames));
        }

        throw new MessagingException(
                "It's impossible to retrieve message info"
                    + "for folder [" + folder.getName() + "].");
    }

    public long getUIDNext(SortedSet<String> messageNames) throws MessagingException {
        if (messageNames != null && messageNames.size() >= 1) {
            // The next uid is the last name's uid plus step, but never below the first uid. Last
            // "7.eml" with step 1 and first uid 1 gives 8; with first uid 100 it gives 100.
            return Math.max(CustomMimeMessage.extractUIDAsLong(messageNames.last())+ConfigurationHelper.getStep(),
                            ConfigurationHelper.getFirstUid());
        }

        return ConfigurationHelper.getFirstUid();
    }

        /**
     * Return the specified message.
     *
     * @param msgnum the message number, starting from 1.
     *
     * @return the message
     */
    public Message getMessage(int msgnum) throws MessagingException {
        String[] messageNames = getMessageNamesAsArray();

        // Converts the 1-based message number to an array index.
        final int realMsgNum = msgnum -1;

        if (messageNames != null
                && messageNames.length > realMsgNum
                    && messageNames[realMsgNum] != null) {

            return CustomMimeMessage.loadMessage(getSession(),
                                                 messageNames[realMsgNum],
                                                 folder,
                                                 msgnum);
        }

        throw new MessagingException("An error occurred accessing message with number ["
                                     + msgnum + "].");
    }

    /**
     * Expunge messages marked as DELETED, whithin the current folder and then
     * returns all the deleted messages.
     *
     * @return an array of deleted Message instances.
     *
     * @throws MessagingException
     */
    public Message[] expunge() throws MessagingException {

        if (containsMessages()) {
            List<Message> temp = new ArrayList<Message>();

            for(Message msg : getMessages()) {
                if (msg != null) {

                    Flags flags = msg.getFlags();
                    if (flags.contains(Flags.Flag.DELETED)) {
                        // The file is deleted before the message is added to the result. If a
                        // deletion fails, the exception aborts the loop, and earlier deletions
                        // stay done.
                        removeMessage(msg);
                        temp.add(msg);
                    }
                }
            }

            return temp.toArray(new Message[0]);
        }
        return new Message[0];
    }

    /**
     * Delete the specified message from the current folder.
     *
     * @param message the message to delete.
     */
    public void removeMessage(Message message) throws MessagingException {
        if (message != null && message instanceof CustomMimeMessage) {
            // delete() returns false when there is no backing file or the file cannot be removed.
            if (((CustomMimeMessage)message).delete() == false) {
                throw new MessagingException("An error occurred deleting message.");
            }
            return;
        }
        throw new MessagingException("It's impossible to remove an unknown type of message.");
    }

    // ------------------------------------------------------ Inner interfaces
    public static interface MessageNameAnalyzer {

        public boolean acceptMessage(String messageName);
    }

}
