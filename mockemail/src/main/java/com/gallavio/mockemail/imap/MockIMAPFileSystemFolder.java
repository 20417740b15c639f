package com.gallavio.mockemail.imap;

import com.gallavio.mockemail.domain.CustomMimeMessage;
import com.gallavio.mockemail.domain.FileSystemFolder;
import com.gallavio.mockemail.domain.FileSystemItem;
import com.gallavio.mockemail.domain.FileSystemProtocol;
import com.gallavio.mockemail.domain.MessageInfo;
import com.gallavio.mockemail.domain.MessageInfoProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Store;
import javax.mail.event.FolderEvent;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Logger;

/**
 * This implementation of IMAPFolder rely on the given file system to retrive
 * messages and manage them during the folder lifecycle. It means that if during
 * a {@link #list(String) list} or a {@link #getMessages() getMessages} a new
 * folder or a new message is added to the folder it'll be returned by the
 * methods call. The order
 * is the order of the uids: so for example if a folder contain this files:
 * 0.eml, 1.eml, 2.eml, 10.eml the order that will
 * be used to reply to {@link #getMessage(int) getMessage} and other methods 
 * like these is:
 * <ul>
 * <li>1 - 0.eml</li>
 * <li>2 - 1.eml</li>
 * <li>3 - 2.eml</li>
 * <li>4 - 10.eml</li>
 * </ul>
 *
 */
public class MockIMAPFileSystemFolder extends MockIMAPFolder implements FileSystemItem, MessageInfoProvider {

    private static final Logger log = Logger.getLogger(MockIMAPFileSystemFolder.class);
    private static final String UNKNOWN = "UNKNOWN";
    /**
     * The folder directory
     */
    private File directory = null;
    private FileSystemFolder fileSystemFolder = null;

    /**
     * Creates a <code>MockIMAPFileSystemFolder</code> with the specified name, containing in the 
     * right directory and child of the given IMAP folder.
     * @param name The folder name.
     * @param directory The folder directory.
     * @param parent The parent IMAP folder.
     */
    public MockIMAPFileSystemFolder(String name, File directory,
            MockIMAPFileSystemFolder parent) {
        // The directory must not be null: exists() is called on it here, before any field is set,
        // and that existence is captured as the folder's initial state.
        super(name, parent, directory.exists());
        // The directory must be well formed and non null
        this.directory = directory;
        // This must follow the super call, because `store` is the inherited field that the super
        // constructor fills in from the parent folder.
        fileSystemFolder = new FileSystemFolder(directory, this, store);
    }

    /**
     * Creates a <code>MockIMAPFileSystemFolder</code> named as the given
     * directory and belonging to the given store.
     * @param directory The folder directory.
     * @param store The parent IMAPStore
     */
    public MockIMAPFileSystemFolder(File directory,
            Store store) {
        super(directory.getName(), store, directory.exists());
        // The directory must be well formed and non null
        this.directory = directory;
        // The root folder takes its store directly. Child folders get theirs through their parent.
        fileSystemFolder = new FileSystemFolder(directory, this, store);
    }

    /**
     * Checks if the given file name ends with an extension that is recognized
     * as an email file extension.
     * @param fileName the file name.
     * @return <code>true</code> if the extension is a recognized extension <code>false</code> otherwise.
     */
    protected boolean hasRecognizedExtension(String fileName) {
        boolean result = false;
        // A null name is never recognized. Otherwise the first matching suffix wins and stops the
        // scan.
        if (fileName != null) {
            for (String extension : CustomMimeMessage.RECOGNIZED_EMAILFILE_EXTENSIONS) {
                if (fileName.endsWith(extension)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * A MIME message is created starting from <code>message</code> and serialized
     * in the right folders directory.
     * The given message must be an instance of <code>MimeMessage</code>.
     * @param message The message that will be appended.
     * @return The new <code>CustomMimeMessage</code> added.
     * @throws MessagingException In case of errors or if the message isn't an
     *                          instance of <code>MimeMessage</code>.
     */
    @Override
    public MimeMessage addMessage(Message message) throws MessagingException {
        // Only MimeMessage instances are accepted, and null fails the same test. The store must be
        // a MockIMAPStore or the cast below throws ClassCastException.
        if (message == null || !(message instanceof MimeMessage)) {
            throw new MessagingException("Message type not supported or message null.");
        }
        MockIMAPStore mockStore = (MockIMAPStore) store;
        // The returned message is a new CustomMimeMessage bound to this folder. Callers must use
        // it, not the argument.
        return new CustomMimeMessage(mockStore.getSession(), (MimeMessage) message, this);
    }

    /**
     * Removes the given message.
     * @param message the message to remove.
     * @throws javax.mail.MessagingException
     */
    public void removeMessage(Message message) throws MessagingException {
        fileSystemFolder.removeMessage(message);
    }

    /**
     * Clear all messages contained in the local folder.
     */
    public void clearMessages() {
        // Only files accepted by MESSAGE_FILTER are deleted, so subdirectories survive. A failed
        // delete is logged, not thrown, so some messages may remain afterwards.
        if (exists() && hasMessages()) {
            File[] messages = directory.listFiles(CustomMimeMessage.MESSAGE_FILTER);
            for (File message : messages) {
                if (!message.delete()) {
                    log.warn("An error occurred while removing messsage [" + message.getName() + "].");
                }
            }
        }
    }

    /**
     * Checks if there is at least a message inside this folder.
     * @return if there is start a message inside this folder.
     */
    public boolean hasMessages() {
        return fileSystemFolder.containsMessages();
    }

    /**
     * Lists the folders contained inside the local folder.
     * @return an array containing all folders.
     * @throws javax.mail.MessagingException
     */
    public Folder[] list() throws MessagingException {
        if (directory != null) {
            // Subfolder objects are rebuilt on every call, so they reflect what is on disk now.
            // Their order follows File.listFiles, which the platform does not specify.
            // A directory that does not exist (yet) fails in getFolderFiles.
            File[] folderFiles = getFolderFiles();
            List<Folder> result = new ArrayList<Folder>();
            for (File folder : folderFiles) {
                result.add(new MockIMAPFileSystemFolder(folder.getName(), folder, this));
            }
            return result.toArray(new Folder[0]);
        } else {
            // Not possible list because the directory is null.
            throw new MessagingException("It's impossible to list folder with a null directory.");
        }
    }

    /**
     * The local folder has children if it contain inside it one or more directories.
     * @return if the local folder has children.
     */
    @Override
    public boolean hasChildren() {
        return FileSystemProtocol.containsDirectory(directory);
    }

    /**
     * Returns the number of messages in the folder
     * @return number of messages.
     * @throws MessagingException
     */
    @Override
    public int getMessageCount() throws MessagingException {
        return fileSystemFolder.getMessageCount();
    }

    /**
     * Return all messages present in the folder; the messages are retrieved in
     * the order of the corresponding files inside the file system excluding
     * other directory.
     * The given elements of the array aren't fully loaded (see {@link CustomMimeMessage CustomMimeMessage})
     * @return an array with all messages contained inside the local folder
     * @throws MessagingException
     * @throws IllegalStateException if the folder is closed.
     */
    @Override
    public Message[] getMessages() throws MessagingException {
        if (!isOpen()) {
            throw new IllegalStateException("Method can't be executed on closed folder.");
        }
        return fileSystemFolder.getMessages();
    }

    /**
     * Returns the given folder.
     * @param folderName The folder to search into the local folder, the string
     *                   could contain path (that is / separated strings).
     * @return the folder with the given name.
     * @throws javax.mail.MessagingException If the given folder doesn't exist.
     */
    @Override
    public Folder getFolder(String folderName) throws MessagingException {
        // The name is resolved relative to this folder's directory and may contain '/' separated
        // segments. The returned object may describe a directory that does not exist yet.
        return new MockIMAPFileSystemFolder(folderName,
                FileSystemProtocol.openDirectory(directory, folderName, false), this);
    }

    /**
     * Create the folder described by this <code>Folder</code> object
     * if it does not already exist.
     * @param type The type of folder to create.
     * @return <code>true</code> if the creation was correctly done, <code>false</code> otherwise.
     * @throws MessagingException
     */
    @Override
    public boolean create(int type) throws MessagingException {
        // If directory is not well formed or it exist.
        if (directory == null || directory.exists()) {
            // An existing directory makes create return false, as does a null one. Nothing is
            // notified in that case.
            return false;
        } else {
            // mkdirs also creates any missing parent directories. The type is stored and CREATED
            // is fired only when this succeeds.
            boolean result = directory.mkdirs();
            if (result) {
                // Set the type
                super.type = type;
                // Notify listeners
                notifyFolderListeners(FolderEvent.CREATED);
            }
            return result;
        }
    }

    /**
     * Checks if the local folder exists.
     * @return <code>true</code> if the local folder exists, <code>false</code> otherwise.
     */
    @Override
    public boolean exists() {
        // This re-checks the disk on every call, unlike the flag captured at construction.
        return FileSystemProtocol.checkDirectory(directory);
    }

    /**
     * Delete this Folder.
     * Note that the <code>expunge</code> method is not invoked implicitly
     * by this method.
     * 
     * @param recurse also delete all subfolders ?
     * @return true on successful deletion
     * @exception MessagingException for failures
     * @exception IllegalStateException if this folder is open
     */
    @Override
    public boolean delete(boolean recurse) throws MessagingException {
        if (isOpen()) {
            throw new IllegalStateException("Method can't be executed on opened folder.");
        }
        // Listeners hear DELETED only when the file system delete reports success.
        boolean result = FileSystemProtocol.delete(directory, recurse);
        if (result) {
            // Notify listeners
            notifyFolderListeners(FolderEvent.DELETED);
        }
        return result;
    }

    /**
     * Rename this Folder.  This method can only be invoked when this
     * Folder is closed.
     * 
     * @param f the new Folder
     * @return true on successful rename
     * @exception MessagingException for failures
     * @exception IllegalStateException if this folder is open
     */
    @Override
    public boolean renameTo(Folder f) throws MessagingException {
        if (isOpen()) {
            throw new IllegalStateException("Method can't be executed on opened folder.");
        }
        if (f == null) {
            throw new MessagingException("Target folder is null.");
        }

        boolean renamed = false;
        // The real directory exist?
        if (FileSystemProtocol.checkDirectory(directory)) {
            File to = FileSystemProtocol.openDirectory(directory.getParentFile(), f.getName(), false);
            renamed = directory.renameTo(to);
            if (renamed) {
                // This folder now stands for the renamed directory.
                name = f.getName();
                directory = to;
                fileSystemFolder = new FileSystemFolder(directory, this, store);
            }
        } else {
            // It isn't necessary change the directory because there isn't any
            name = f.getName();
            // It's like it was renamed.
            renamed = true;
        }
        if (renamed) {
            notifyFolderRenamedListeners(this);
        }
        return renamed;
    }

    /**
     * Return the Message corresponding to the given UID.
     * Returns null if no such message exists.
     * 
     * @param uid Unique Id
     * @return Message object
     * @exception MessagingException for failures
     * @exception IllegalStateException if this folder is not open
     * @see Message#getMessageNumber
     * 
     */
    @Override
    public Message getMessageByUID(final long uid) throws MessagingException {
        if (!isOpen()) {
            throw new IllegalStateException("Method can't be executed on opened folder.");
        }
        // The trailing dot stops shorter UIDs from matching longer ones. For uid 1 the prefix is
        // "1.", which matches "1.eml" but not "12.eml".
        final String uidAsString = "" + uid + ".";
        Message[] messages = getMessages(new FileSystemFolder.MessageNameAnalyzer() {

            public boolean acceptMessage(String messageName) {
                return messageName.startsWith(uidAsString);
            }
        });
        if (messages != null && messages.length > 0) {
            // If several files share the prefix, the first in name order is returned.
            return messages[0];
        } else {
            return null;
        }
    }

    /**
     * Get the UID for the given message. The UID must be unique ascending long
     * for this folder.
     * 
     * Returns UID of the message.
     * @exception MessagingException if the message is null or isn't a
     *            <code>CustomMimeMessage</code>.
     * @exception IllegalStateException if this folder is not open
     */
    @Override
    public long getUID(Message message) throws MessagingException {
        if (!isOpen()) {
            throw new IllegalStateException("Method can't be executed on opened folder.");
        }
        if (message == null || !(message instanceof CustomMimeMessage)) {
            throw new MessagingException("It's impossible to retrive the uid for the given message");
        }
        CustomMimeMessage customMimeMessage = (CustomMimeMessage) message;
        // The UID is whatever the message itself carries. The folder does not look it up on disk.
        return customMimeMessage.getUid();
    }

    /**
     * Returns the directory of the local folder.
     * @return the directory of the local folder.
     */
    public File getDirectory() {
        return directory;
    }

    /**
     * Returns the next UID that will be used by this mail folder.
     * @return the UID that will be used.
     * @throws MessagingException
     */
    @Override
    public long getUIDNext() throws MessagingException {
        // The next UID is derived from the message names currently present, so it changes as files
        // are added or removed.
        return fileSystemFolder.getUIDNext(fileSystemFolder.getMessageNames());
    }

    public MessageInfo getNextMessageInfo() throws MessagingException {
        return fileSystemFolder.getNextMessageInfo();
    }

    /**
     * Returns the subfolders inside the directory associated to this this mail
     * folder.
     * @return an array that contains all file corresponding to contained
     *          folders. An empty array will be returned in case of no subfolders.
     * @throws MessagingException If the directory is null, not well formed
     *                            or any other error occurs reading the folder.
     */
    private File[] getFolderFiles() throws MessagingException {
        // Invalid directories fail here, so callers never iterate a listing of a missing
        // directory.
        if (!FileSystemProtocol.checkDirectory(directory)) {
            throw new MessagingException("Folder directory is not valid.");
        }
        return directory.listFiles(FileSystemProtocol.DIRECTORY_FILTER);
    }

    private Folder[] getFolders() throws MessagingException {
        File[] folders = getFolderFiles();
        List<Folder> result = new ArrayList<Folder>();
        // A subfolder that fails to build is logged and left out, so one bad entry does not abort
        // the whole listing.
        for (File folder : folders) {
            try {
                result.add(new MockIMAPFileSystemFolder(folder.getName(), folder, this));
            } catch (Exception ex) {
                log.warn("An error occurred loading a folder.", ex);
            }
        }
        return result.toArray(new Folder[0]);
    }

    /**
     * Return the Messages whose UID is in the specified range.
     * The UIDs are compared as numbers against those of the message file names.
     *
     * @param start Lower bound of range of UIDs to be retrieved
     * @param end Upper bound of range of UIDs to be retrieved
     * @return Array containing messages that matched the range
     * @exception MessagingException for failures
     */
    @Override
    public Message[] getMessagesByUID(long start, long end) throws MessagingException {
        // Bounds are compared as numbers: for start 1 and end 3 the accepted UIDs are 1, 2 and 3.
        return getMessages(new FileSystemFolder.MessageNameAnalyzer() {

            public boolean acceptMessage(String messageName) {
                // The UID is the text before the first dot; a name without a numeric UID is left
                // out.
                try {
                    long uid = CustomMimeMessage.extractUIDAsLong(messageName);
                    return start <= uid && uid <= end;
                } catch (MessagingException notAUid) {
                    return false;
                }
            }
        });
    }

    /**
     * Return the Message with the given UIDs.
     * @param uids Array of UIDs of messages to be retrieved.
     * @return Array of Message objects. Should be of same size as the uids
     *         argument. Elements in this array could be null if no Message
     *         was found corresponding to the uid element at the same index
     *         in the uids argument.
     * @throws MessagingException for failures.
     */
    @Override
    public Message[] getMessagesByUID(long[] uids) throws MessagingException {
        // A null or empty request returns null, not an empty array.
        if (uids == null || uids.length == 0) {
            return null;
        }

        // Build the list of fileName to search
        Map<String, Integer> givenUids = new HashMap<String, Integer>();
        for (int i = 0; i < uids.length; ++i) {
            for (String extension : CustomMimeMessage.RECOGNIZED_EMAILFILE_EXTENSIONS) {
                // Each requested UID is keyed once per recognized extension, so a file matches
                // whichever extension it has. For a duplicated UID the later index overwrites the
                // earlier one, and only that slot is filled.
                givenUids.put(uids[i] + extension, i);
            }
        }

        String[] messageNames = fileSystemFolder.getMessageNamesAsArray();
        // Slots whose UID has no file stay null, so the result keeps the same length and order as
        // the request.
        Message[] result = new Message[uids.length];
        for (int j = 0; j < messageNames.length; j++) {
            String messageName = messageNames[j];
            // A name must equal the UID plus an extension exactly. Any other name is ignored.
            if (givenUids.containsKey(messageName)) {
                int position = givenUids.get(messageName);
                // The message number is the file's 1-based position among all message names, not
                // its position in the request.
                result[position] = CustomMimeMessage.loadMessage(fileSystemFolder.getSession(), messageNames[j], this, j + 1);
            }//end if (givenUids.containsKey(messageName))
        }//end for (int j...
        return result;
    }

    public Message[] getMessages(FileSystemFolder.MessageNameAnalyzer analyzer) throws MessagingException {
        String[] messageNames = fileSystemFolder.getMessageNamesAsArray();
        List<Message> result = new ArrayList<Message>();
        // If no names can be read at all, the result is null rather than an empty array.
        if (messageNames == null) {
            log.warn("Folder is empty.");
            return null;
        }

        for (int i = 0; i < messageNames.length; i++) {
            if (messageNames[i] != null && analyzer.acceptMessage(messageNames[i])) {
                try {
                    // The message number is the position inside the folder
                    result.add(CustomMimeMessage.loadMessage(fileSystemFolder.getSession(), messageNames[i], this, i + 1));
                } catch (MessagingException mex) {
                    // A message that fails to load is dropped. The returned array can then be
                    // shorter than the number of accepted names.
                    log.error("Ane error occurred loading message [" + messageNames[i] + "]" + ", message will be discarded.", mex);
                }
            }
        }
        return result.toArray(new Message[0]);
    }

    /**
     * Returns all names of contained messages.
     * The <code>CustomMimeMessage</code> wont' be loaded.
     * @return a <code>SortedSet</code> containing the names of all contained messages.
     * @throws javax.mail.MessagingException If an error occurs.
     */
    public SortedSet<String> getMessageNames() throws MessagingException {
        if (directory != null) {
            File[] messages =
                    fileSystemFolder.getMessageFiles();
            // The TreeSet gives the UID order that message numbering relies on, so "2.eml" sorts
            // before "10.eml".
            SortedSet<String> messageNames = new TreeSet<String>(CustomMimeMessage.UID_ORDER);
            for (File message : messages) {
                messageNames.add(message.getName());
            }
            return messageNames;
        } else {
            throw new MessagingException("It's impossible to retrive the names of"
                    + "messages since the parent directory is null.");
        }
    }

    /**
     * Get the message with the given message number.  Note that message
     * numbers start at 1.
     * <p>
     * Note that message numbers can be reused; in general, message
     * numbers may be invalidated every time the expunge method is
     * invoked.
     * GetMessage(int) works as getMessages().get(index - 1).
     * 
     * @param msgnum the message number
     * @return the message
     * @exception javax.mail.MessagingException            			
     * @throws IllegalStateException if the folder is closed
     * @see javax.mail.Message#getMessageNumber
     */
    @Override
    public Message getMessage(int msgnum) throws MessagingException {
        if (!isOpen()) {
            throw new IllegalStateException("Method can't be executed on closed folder.");
        }
        return fileSystemFolder.getMessage(msgnum);
    }

    /**
     * Removes all deleted messages.
     * @return the removed messages.
     * @throws MessagingException if any error occurs.
     */
    @Override
    public Message[] expunge() throws MessagingException {
        Message[] result = fileSystemFolder.expunge();
        // Listeners are told only when at least one message was removed. A null or empty result
        // notifies no one.
        if ((result != null) && (result.length > 0)) {
            // Notify listeners once some message is removed
            notifyMessageRemovedListeners(true, result);
        }
        return result;
    }

}
