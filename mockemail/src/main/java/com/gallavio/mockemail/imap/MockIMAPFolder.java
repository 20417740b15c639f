package com.gallavio.mockemail.imap;

import com.gallavio.mockemail.domain.CustomMimeMessage;
import com.sun.mail.imap.ACL;
import com.sun.mail.imap.AppendUID;
import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.IMAPStore;
import com.sun.mail.imap.Rights;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import javax.mail.FetchProfile;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Quota;
import javax.mail.Store;
import javax.mail.event.ConnectionEvent;
import javax.mail.event.MessageChangedEvent;
import javax.mail.internet.MimeMessage;
import javax.mail.search.SearchTerm;

/**
 * This is a customized version of IMAPFolder.
 * Quota, ACL and attribute methods aren't supported.
 */
public abstract class MockIMAPFolder extends IMAPFolder  {

    /**
     * The inbox name.
     */
    public static final String INBOX = "inbox";
    /**
     * The outbox name.
     */
    public static final String OUTBOX = "outbox";
    /**
     * The sent name.
     */
    public static final String SENT = "sent";

    /**
     * The folder separator will be the / character.
     */
    public static final char SEPARATOR = '/';

    /**
     * The default folder name
     */
    public static final String DEFAULT_NAME = "Default";

    /**
     * The parent folder.
     */
    private Folder parent;
    /**
     * If the folder is open.
     */
    private boolean opened = false;
    /**
     * If the local folder is subscribed.
     */
    private boolean subscribed = false;
    /**
     * If there are new messages
     */
    private boolean newMessages = false;

    /**
     * Returned by getUIDValidity and carried by the AppendUIDs of appendUIDMessages.
     */
    private long uidValidity = 1;

    /**
     * Creates an MockIMAPFolder.
     * @param folderName The name of the folder.
     * @param store The parent store.
     * @param exists If the folder exists.
     */
    public MockIMAPFolder(String folderName, Store store, boolean exists) {
        // The store must be an IMAPStore, otherwise this cast throws ClassCastException.
        super(folderName, SEPARATOR, (IMAPStore)store);
        // This flag is fixed at construction. Subclasses may override exists() to check live state
        // instead.
        this.exists = exists;
        // The parent is null just for the principal folder
        parent = null;
    }

    /**
     * Creates a MockIMAPFolder with the given parent.
     * @param folderName The folder name.
     * @param parent The parent.
     * @param exists If the folder exists.
     */
    public MockIMAPFolder(String folderName, MockIMAPFolder parent, boolean exists) {
        // The parent must not be null, because the store is taken from it.
        this(folderName, parent.getStore(), exists);
        this.parent = parent;
    }

    /**
     * Adds the given message to this folder. A <code>CustomMimeMessage</code>
     * must be created inside this folder and the original message will be
     * discarded unless it is an instance of <code>CustomMimeMessage</code>.
     * @param message The message that will be appended.
     * @return The new <code>CustomMimeMessage</code> added.
     * @throws MessagingException In case of errors.
     */
    public abstract MimeMessage addMessage(Message message) throws MessagingException;

    /**
     * Removes from the folder the given message, if contained.
     * @param message Give message to remove.
     * @throws javax.mail.MessagingException
     */
    public abstract void removeMessage(Message message) throws MessagingException;


    /**
     * Clear all messages contained in the local folder.
     */
    public abstract void clearMessages();
    /**
     * Checks if there is at least a message inside this folder.
     * @return if there is start a message inside this folder.
     */
    public abstract boolean hasMessages();

    /**
     * Lists the folders contained inside the local folder.
     * @return an array containing all folders.
     * @throws javax.mail.MessagingException
     */
    public abstract Folder[] list() throws MessagingException;

    /**
     * The local folder has children if it contain inside it one or more directories.
     * @return if the local folder has children.
     */
    public abstract boolean hasChildren();

    /**
     * Returns the message with the given number.
     * @param msgnum The index of the message starting from 1.
     * @return the message with the given number.
     * @throws javax.mail.MessagingException
     */
    public abstract Message getMessage(int msgnum) throws MessagingException;

    /**
     * Returns the number of messages in the folder
     * @return number of messages.
     * @throws MessagingException
     */
    @Override
    public abstract int getMessageCount() throws MessagingException;

    /**
     * Returns the given folder.
     * @param folderName The folder to search into the local folder, the string
     *                   could contain path (that is / separated strings).
     * @return the folder with the given name.
     * @throws javax.mail.MessagingException If the given folder doesn't exist.
     */
    @Override
    public abstract Folder getFolder(String folderName) throws MessagingException;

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
    public abstract boolean renameTo(Folder f) throws MessagingException;

    @Override
    public abstract long getUIDNext() throws MessagingException;

    @Override
    public abstract Message getMessageByUID(long uid) throws MessagingException;

    @Override
    public abstract Message[] getMessagesByUID(long start, long end) throws MessagingException;

    @Override
    public abstract Message[] getMessagesByUID(long[] uids) throws MessagingException;

    @Override
    public abstract long getUID(Message message) throws MessagingException;

    public abstract Message[] getMessages() throws MessagingException;

    /**
     * Removes all deleted messages.
     * @return the removed messages.
     * @throws MessagingException if any error occurs.
     */
    @Override
    public abstract Message[] expunge() throws MessagingException;

    /**
     * A map where the keys aren't in case sensitive.
     */
    protected class UpperCaseHashMap extends HashMap<String, Folder> {

        /**
         * Keys are upper-cased only through containsKey, put, remove and get. keySet and entrySet
         * expose the upper-cased form. A null key stays null.
         */
        @Override
        public boolean containsKey(Object key) {
            return super.containsKey(toUpper(key));
        }

        protected String toUpper(Object obj) {
            if (obj != null) {
                String value = obj.toString();
                if (value != null) {
                    return value.toUpperCase();
                }
            }
            return null;
        }

        @Override
        public Folder put(String key, Folder value) {
            return super.put(toUpper(key), value);
        }

        @Override
        public Folder remove(Object key) {
            return super.remove(toUpper(key));
        }

        @Override
        public Folder get(Object key) {
            return super.get(toUpper(key));
        }

    }

    /**
     * Sets the given parent.
     * @param parent The new parent.
     */
    public void setParent(Folder parent) {
        this.parent = parent;
    }

    /**
     * Sets the given messages.
     * @param messages An array containing the messages that will be
     *                 added to the mail folder; if null the folder is only cleared.
     * @throws MessagingException If an error occurs adding messages.
     */
    public void setMessages(Message[] messages) throws MessagingException {
        // Clear messages
        clearMessages();
        if (messages != null && messages.length > 0) {
            for (Message m : messages) {
                addMessage(m);
            }
        }
    }

    /**
     * Sets the given messages.
     * @param messages The list containing the messages.
     * @throws javax.mail.MessagingException
     */
    public void setMessages(Collection<? extends Message> messages) throws MessagingException {
        // Clear messages
        clearMessages();
        // Same contract as the array form: clear first, and a null collection just empties the
        // folder.
        if (messages != null) {
            for (Message msg : messages) {
                addMessage(msg);
            }
        }
    }

    public void setUIDValidity(long validity) {
        this.uidValidity = validity;
    }

    /**
     * Returns the number of messages with the right flag
     * @param flag the flag to check, for example FLAGS.SEEN.
     * @param value the value the flag must have for the message to be counted.
     * @return the number of messages with the right flag.
     * @throws MessagingException If an error occurs.
     */
    public int getNumberOfMessagesWithFlag(Flags.Flag flag, boolean value) throws MessagingException {
        // Null entries are not counted. In the file-system subclass getMessages throws
        // IllegalStateException while the folder is closed.
        if (hasMessages()) {
            int number = 0;
            for (Message msg : getMessages()) {
                if (msg != null && msg.isSet(flag) == value) {
                    number++;
                }
            }
            return number;
        } else {
            return 0;
        }
    }

    public String getFullName() {
        return super.fullName;
    }

    /**
     * Return all child folders whose short name matches the given pattern.
     * @param pattern A regular expression, in which the IMAP wildcards '*' (not after a '.') and
     *                '%' match any text, as in list("*").
     * @return The contained folders whose short name (not the full name) matches the given pattern.
     * @throws MessagingException If an error occurs.
     */
    public Folder[] list(String pattern) throws MessagingException {
        // String.matches needs the whole short name to match. "in.*" accepts "inbox", but "box"
        // does not. A null pattern or no children gives an empty array.
        if (pattern != null && hasChildren()) {
            String regex = pattern.replaceAll("(?<!\\.)\\*", ".*").replace("%", ".*");
            List<Folder> result = new ArrayList<Folder>();
            for (Folder child : list()) {
                if (child != null) {
                    String childName = child.getName();
                    if (childName.matches(regex)) {
                        result.add(child);
                    }
                }
            }
            return result.toArray(new Folder[0]);
        } else {
            return new Folder[0];
        }
    }

    /**
     * Same matching rules as list(String), with subscription checked as well.
     */
    public Folder[] listSubscribed(String pattern) throws MessagingException {
        if (pattern != null && hasChildren()) {
            String regex = pattern.replaceAll("(?<!\\.)\\*", ".*").replace("%", ".*");
            List<Folder> result = new ArrayList<Folder>();
            for (Folder child : list()) {
                if (child != null) {
                    String childName = child.getName();
                    if (child.isSubscribed() && childName.matches(regex)) {
                        result.add(child);
                    }
                }
            }
            return result.toArray(new Folder[0]);
        } else {
            return new Folder[0];
        }
    }

    /**
     * Checks if this folder is subscribed.
     * @return <code>true</code> if this folder is subscribed.
     */
    @Override
    public boolean isSubscribed() {
        return subscribed;
    }

    public void setSubscribed(boolean subscribed) {
        this.subscribed = subscribed;
    }

    /**
     * The given messages will be appended to this folder. The message must
     * be deep copied.
     * @param msgs The messages that will be appended.
     * @throws MessagingException if append operation is not allowed on not-null array or
     *                            an error occurs while appending the mail.
     */
    @Override
    public void appendMessages(Message[] msgs) throws MessagingException {
        // Listeners receive the created copies, not the originals, in a single event. If one add
        // throws, the earlier ones stay added and no event is fired.
        if (msgs != null && msgs.length > 0) {
            Message[] addedMessages = new Message[msgs.length];
            for (int i = 0; i < msgs.length; ++i) {
                addedMessages[i] = addMessage(msgs[i]);
            }
            // Notify listeners
            notifyMessageAddedListeners(addedMessages);
        }
    }

    /**
     * Create the folder described by this <code>Folder</code> object
     * if it does not already exist.
     * @param type The type of folder to create.
     * @return always <code>false</code>.
     * @throws MessagingException
     */
    @Override
    public boolean create(int type) throws MessagingException {
        // The base folder never creates anything. Subclasses backed by storage override this.
        return false;
    }

    @Override
    public boolean delete(boolean recurse) throws MessagingException {
        // Delete is refused on an open folder. Otherwise the base folder always reports failure.
        if (isOpen()) {
            throw new IllegalStateException("Method can't be executed on closed folder.");
        }
        return false;
    }

    /**
     * Checks if the local folder exists.
     * @return <code>true</code> if the local folder exists, <code>false</code> otherwise.
     */
    @Override
    public boolean exists() {
        return exists;
    }

    /**
     * Return all messages that matches the given search term.
     * @param term The term of the search.
     * @return The given messages.
     * @throws MessagingException 
     * @see javax.mail.search.SearchTerm
     */
    @Override
    public Message[] search(SearchTerm term) throws MessagingException {
        // A null term or an empty folder yields an empty array, never null.
        if (term != null && hasMessages()) {
            List<Message> result = new ArrayList<Message>();
            for (Message msg : getMessages()) {
                if (term.match(msg)) {
                    result.add(msg);
                }
            }
            return result.toArray(new Message[0]);
        } else {
            return new Message[0];
        }
    }

    /**
     * Return all messages among the given ones that match the given search term.
     * @param term The term of the search.
     * @param msgs The messages to search in.
     * @return The given messages.
     * @throws MessagingException
     * @see javax.mail.search.SearchTerm
     */
    @Override
    public Message[] search(SearchTerm term, Message[] msgs) throws MessagingException {
        // The given messages are filtered in order. Nothing is loaded from the folder.
        if (term != null && msgs != null && msgs.length > 0) {
            List<Message> result = new ArrayList<Message>();
            for (Message msg : msgs) {
                if (term.match(msg)) {
                    result.add(msg);
                }
            }
            return result.toArray(new Message[0]);
        } else {
            return new Message[0];
        }
    }

    @Override
    public boolean isOpen() {
        return opened;
    }

	/**
	 * Opening does not check that the folder exists. The mode is stored and OPENED is always
	 * fired.
	 */
	@Override
	public void open(int mode) {
        // Set mode
        this.mode = mode;
        // Set open
        opened = true;
        // Notify listeners
        notifyConnectionListeners(ConnectionEvent.OPENED);
	}

    /**
     * The flag is cleared before any expunge, so expunge runs with the folder already closed.
     * CLOSED is fired last.
     */
    @Override
    public void close(boolean expunge) throws MessagingException {
        // Set close
        opened = false;
        // Expunge if asked
        if (expunge) {
            expunge();
        }
        // Notify listeners
        notifyConnectionListeners(ConnectionEvent.CLOSED);
    }


    /**
     * This does nothing, so any message data is loaded only when a message is accessed.
     */
    @Override
    public void fetch(Message[] msgs, FetchProfile fp) {
    }

    @Override
    public Flags	getPermanentFlags() {
        // A copy is returned so callers cannot change the folder's permanent flags.
        return (Flags)permanentFlags.clone();
    }

    @Override
    public int getType() throws MessagingException {
        return type;
    }

    /**
     * To check if this folder contains new messages as UNSEEN messages.
     * @return if the local folder contains new messages.
     */
    @Override
    public boolean hasNewMessages() {
        // newMessages is private and never changed in this class, so this returns false unless a
        // subclass overrides it.
        return newMessages;
    }

    @Override
    public int getNewMessageCount() throws MessagingException {
        // Always 0, whatever the messages' flags are.
        return 0;
    }

    @Override
    public int getUnreadMessageCount() throws MessagingException {
        // A message counts as unread when SEEN is not set.
        return getNumberOfMessagesWithFlag(Flags.Flag.SEEN, false);
    }

    @Override
    public synchronized int getDeletedMessageCount() throws MessagingException {
        return getNumberOfMessagesWithFlag(Flags.Flag.DELETED, true);
    }

    @Override
    public AppendUID[] appendUIDMessages(Message[] msgs) throws MessagingException {
        // A null or empty input returns null. UIDs are read from the stored copies that
        // addMessage returns, so with the file-system subclass the folder must be open, otherwise
        // getUID throws. Listeners receive the copies in a single event, as in appendMessages.
        if (msgs != null && msgs.length > 0) {
            List<AppendUID> uids = new ArrayList<AppendUID>();
            Message[] addedMessages = new Message[msgs.length];
            for (int i = 0; i < msgs.length; ++i) {
                addedMessages[i] = addMessage(msgs[i]);
                uids.add(new AppendUID(uidValidity, getUID(addedMessages[i])));
            }
            notifyMessageAddedListeners(addedMessages);
            return uids.toArray(new AppendUID[0]);
        } else {
            return null;
        }
    }

    @Override
    public void copyMessages(Message[] msgs, Folder folder) throws MessagingException {
        // Each message is removed from this folder once it is appended to the target, so this
        // moves rather than copies. If the append fails, the message stays here.
        if (msgs != null && folder != null) {
            for (Message msg : msgs) {
                List<Message> toAdd = new ArrayList<Message>();
                if (msg != null) {
                    toAdd.add(msg);
                }
                // For a null entry the list is empty, and the target still receives an empty
                // append.
                folder.appendMessages(toAdd.toArray(new Message[0]));
                if (msg != null) {
                    removeMessage(msg);
                }
                // The folder reference is updated only after the append returns without an
                // exception.
                if (msg instanceof CustomMimeMessage) {
                    CustomMimeMessage mimeMsg = (CustomMimeMessage)msg;
                    mimeMsg.setFolder(folder);
                }
            }
        }
    }

    @Override
    public Quota[] getQuota() throws MessagingException {
        throw new MessagingException("Quota not supported.");
    }

    @Override
    public void setQuota(Quota quota) throws MessagingException {
        throw new MessagingException("Quota not supported.");
    }

    /**
     * ACLs aren't supported.
     */
    @Override
    public ACL[] getACL() throws MessagingException {
        throw new MessagingException("ACL not supported.");
    }

	/**
	 *  ACLs aren't supported.
	 *
	 *  @exception	MessagingException always
	 */
    @Override
	public void addACL(ACL acl) throws MessagingException {
        throw new MessagingException("ACL not supported.");
	}

    /**
     * ACLs aren't supported.
     */
    @Override
    public void addRights(ACL acl) throws MessagingException {
        throw new MessagingException("ACL not supported.");
    }

    /**
     * ACLs aren't supported.
     */
    @Override
    public void removeRights(ACL acl) throws MessagingException {
        throw new MessagingException("ACL not supported.");
    }

    /**
     * ACLs aren't supported.
     */
    @Override
    public Rights[] listRights(String name) throws MessagingException {
        throw new MessagingException("ACL not supported.");
    }

    /**
     * ACLs aren't supported.
     */
    @Override
    public Rights myRights() throws MessagingException {
        throw new MessagingException("ACL not supported.");
    }

	/**
	 * Set the flags for the messages with the given numbers and notify
	 * the listeners for each changed message.
	 *
	 * @param msgnums the message numbers, starting from 1
	 * @param flags the flags to be set
	 * @param value The value to set the flags to. true if the flag should be
	 * set, false if it should be cleared
	 * @exception MessagingException for failures
	 * @throws IndexOutOfBoundsException if the message index is not present.
	 * @see javax.mail.event.MessageChangedEvent
	 */
	@Override
	public void setFlags(int[] msgnums, Flags flags, boolean value) throws MessagingException {
        // When the folder has no messages, getMessages returns null and nothing changes. One
        // FLAGS_CHANGED event is fired per changed message.
        Message[] toChange = getMessages(msgnums);
        if (toChange != null && toChange.length > 0) {
            for (Message msg : toChange) {
                if (msg != null) {
                    msg.setFlags(flags, value);
                    notifyMessageChangedListeners(MessageChangedEvent.FLAGS_CHANGED, msg);
                }
            }
        }
	}

	/**
	 * Return the UIDValidity value for this folder.
	 *
	 * @exception MessagingException for failures
	 */
    @Override
	public synchronized long getUIDValidity() throws MessagingException {
        // 1 unless setUIDValidity gave another value.
        return uidValidity;
	}

	/**
	 * Attributes aren't supported.
	 * 
	 * @exception MessagingException always
	 */
    @Override
	public String[] getAttributes() throws MessagingException {
        throw new MessagingException("Attributes non supported.");
	}

    @Override
    public void idle() throws MessagingException {
        // idle isn't supported by mocked storage
    }

    /**
     * Returns the messages with the given space.
     * @param start The start index (first index starting from 1).
     * @param end The end index.
     * @return The related list, or null if the folder has no messages.
     * @throws MessagingException
     */
	@Override
	public Message[] getMessages(int start, int end) throws MessagingException {
        // An empty folder returns null, not an empty array, whatever indexes are given.
        if (hasMessages()) {
            // Check indexes
            if (start < 1 || end > getMessageCount() || start > end) {
                throw new IndexOutOfBoundsException("Start index ["+start+"] or "
                        + "end index["+end+"] are out of range.");
            }
            // The range is inclusive and 1-based. For start 2 and end 4 the result has 3 messages,
            // copied from index 1 of the full list.
            Message[] result = new Message[end - start + 1];
            System.arraycopy(getMessages(), (start-1), result, 0, result.length);
            return result;
        } else {
            return null;
        }
    }

    /**
     * Returns the messages with the given indexes. The first message has index
     * 1.
     * @param msgnums the message numbers.
     * @return the messages, or null if the folder has no messages.
     * @throws MessagingException
     */
	@Override
	public Message[] getMessages(int[] msgnums) throws MessagingException {
        if (hasMessages()) {
            Message[] result = new Message[msgnums.length];
            // Indexes are checked one by one, so an out-of-range number throws after earlier
            // messages were already fetched.
            for (int i = 0; i < msgnums.length; i++) {
                int msgnum = msgnums[i];
                if (msgnum < 1 || msgnum > getMessageCount()) {
                    throw new IndexOutOfBoundsException("Index ["+msgnum+"] is not allowed.");
                } else {
                    result[i] = getMessage(msgnum);
                }
            }
            return result;
        } else {
            return null;
        }
	}

}
