package com.gallavio.mockemail.domain;

import com.gallavio.mockemail.utility.MimeMessageHelper;
import com.gallavio.mockemail.utility.XmlHelper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.Map;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Logger;

/**
 * CustomMimeMessage class extends MimeMessage javamail class, adding a reference
 * to the root file from which message has been loaded.
 *
 */
public class CustomMimeMessage extends MimeMessage {

    private static final Logger log = Logger.getLogger(CustomMimeMessage.class);

    /**
     * Matched by case-sensitive suffix only, so "1.EML" is not a message.
     */
    public static final String[] RECOGNIZED_EMAILFILE_EXTENSIONS = {".eml", ".xml"};

    /**
     * Written files always get .eml, even though .xml is accepted when reading. For example, uid
     * 42 becomes "42.eml".
     */
    public static final String FILENAME_TEMPLATE  = "{0}.eml";

    public static final FileFilter MESSAGE_FILTER = new FileFilter() {
        public boolean accept(File pathname) {
            if (pathname != null && pathname.exists() && pathname.isFile()) {
                for(String allowedExtension : RECOGNIZED_EMAILFILE_EXTENSIONS) {
                    if (pathname.getName().endsWith(allowedExtension)) {
                        return true;
                    }
                }
            }
            return false;
        }
    };

    /**
     * Orders message names by their uid as a number, so "9.eml" comes before "10.eml". Names
     * with the same uid, or without a numeric uid, keep their text order.
     */
    public static final Comparator<String> UID_ORDER = new Comparator<String>() {
        public int compare(String first, String second) {
            try {
                int byUid = Long.compare(extractUIDAsLong(first), extractUIDAsLong(second));
                if (byUid != 0) {
                    return byUid;
                }
            } catch (MessagingException notANumber) {
            }
            return first.compareTo(second);
        }
    };

    /**
     * Extracts the uid from the file name.
     *
     * @param source file to get uid from.
     *
     * @return the extracted uid.
     *
     * @throws MessagingException if source is null.
     */
    public static String extractUIDAsString(File source) throws MessagingException {
        if (source != null) {
            String fileName = source.getName();
            // The uid is everything before the first dot: "42.eml" gives "42", and "4.2.eml" gives
            // "4".
            return trimExtensionTail(fileName);

        } else {
            throw new MessagingException("File name not valid, it's impossible"
                                         + "to extract message uid.");
        }
    }

    /**
     * Extracts the uid from the file name an parse it to a long value.
     *
     * @param source file to get uid from.
     *
     * @return the extracted uid as a long value.
     */
    public static long extractUIDAsLong(File source) throws MessagingException {
        String uid = extractUIDAsString(source);
        return extractUIDAsLong(uid);
    }

    public static long extractUIDAsLong(String uid) throws MessagingException {

        try {
            // Trimmed again so a name with an extension also works. "42.eml" gives 42; "abc.eml"
            // throws.
            return Long.parseLong(trimExtensionTail(uid));
        } catch (NumberFormatException nfe) {
            throw new MessagingException("An error occurred while parsing uid ["
                                         + uid + "].", nfe);
        }
    }

    private void loadFlag(Flags.Flag flag, String flagKey, Map<String, String> properties)
        throws MessagingException {
        String flagValueString = properties.get(flagKey);

        if (flagValueString != null) {
            boolean flagValue = Boolean.parseBoolean(flagValueString);
            // Calls super directly so that loading flags from the file does not trigger a write
            // back to it.
            super.setFlags(new Flags(flag), flagValue);
        }
    }

    /**
     * Trim extension from uid.
     *
     * @param uid
     *
     * @return the uid without extension.
     */
    private static String trimExtensionTail(String uid) {
        if (uid != null && uid.length() > 0) {
            int dotOffset = uid.indexOf(".");
            // Requires dotOffset > 0, so a name starting with a dot, such as ".eml", is returned
            // unchanged.
            if (dotOffset > 0) {
                return uid.substring(0, dotOffset);
            }
        }
        return uid;
    }

    /**
     * Message uid.
     */
    private long uid = -1;

    /**
     * The received date.
     */
    private Date receivedDate;

    /**
     * The file related to the message.
     */
    private File file;

    /**
     * Creates a new instance.
     *
     * @param session mail session
     * @param file file containing the message body
     * @param source the input stream containing message content.
     * @param folder folder in which this message is located
     * @param uid message uid
     * @param msgnum message number
     *
     * @throws javax.mail.MessagingException an error occurred during message
     *         creation.
     */
    protected CustomMimeMessage(Session session, File file, InputStream source,
                                Folder folder, String uid, int msgnum) throws MessagingException {

        super(session, source);

        this.file     = file;
        this.folder   = folder;
        // A non-numeric uid throws MessagingException.
        this.uid      = extractUIDAsLong(uid);
        this.msgnum   = msgnum;
        // Defaults to now; loadMessage overwrites it from the received tag when present.
        this.receivedDate = new Date();
    }

    /**
     * Creates a new instance of CustomMimeMessage.
     * The source message is copied inside the folder and the proper information
     * are added to the current message.
     *
     * @param session the mail session
     * @param source the message to copy
     * @param folder the destination folder
     *
     * @exception MessagingException an error occurred during message creation
     */
    public CustomMimeMessage(Session session, MimeMessage source, Folder folder)
    throws MessagingException {
        // The file is written only when the folder supplies message info. Otherwise file stays
        // null and delete() returns false.
        super(source);
        this.receivedDate = new Date();

        this.folder   = folder;

        if (checkFolder()) {
            // uid must be assigned before buildOutputFile, because the file name is derived from
            // it.
            MessageInfo info = ((MessageInfoProvider)folder).getNextMessageInfo();

            msgnum = info.getMsgnum();
            uid    = info.getMsguid();

            buildOutputFile(folder);
            try {
                MimeMessageHelper.writeToFile(this);
            } catch (Exception ex) {
                log.error("An error occurred while writing message to a file.", ex);
                throw new MessagingException("An error occurred while writing message to a file.", ex);
            }
        }
    }

    // --------------------------------------------------------- Public Methods
    /**
     * Overried setFlags method. Then it saves all the changes.
     */
    @Override
    public void setFlags(Flags flags, boolean set) throws MessagingException {
        super.setFlags(flags, set);

        // Only these four flags are persisted. Other flags change in memory only, and a matching
        // flag triggers a write even if its value did not change.
        if (flags.contains(Flags.Flag.ANSWERED) || flags.contains(Flags.Flag.SEEN)
            || flags.contains(Flags.Flag.FLAGGED)
            || flags.contains(Flags.Flag.DELETED)) {

            // Throws when the folder is null or missing, after the in-memory flag has already
            // changed.
            updateFileSystem();
        }
    }

    /**
     * Sets the flag - in charge of invoking the setFlags method.
     *
     * @param flag the flag to set/unset.
     * @param set the value to set.
     *
     * @throws MessagingException an error occurred during flags updating.
     */
    public void setFlag(Flags.Flag flag, boolean set) throws MessagingException {
        setFlags(new Flags(flag), set);
    }

    /**
     * Delete this message.
     *
     * @return true, if the message has been deleted.
     */
    public boolean delete() {
        if (file != null) {
            // Removes only the backing file; the in-memory flags are left as they are.
            return file.delete();
        }
        return false;
    }

    // ------------------------------------------------------Getters and Setters
    /**
     * Returns message uid.
     *
     * @return message uid.
     */
    public long getUid() {
        return uid;
    }

    /**
     * Returns the file related to this message.
     *
     * @return the file related to the message.
     */
    public File getFile() {
        return file;
    }

    /**
     * Sets the folder containing the message.
     *
     * @param folder containing the message.
     */
    public void setFolder(Folder folder) {
        this.folder = folder;
    }

    /**
     * Load the email related to the provided file name.
     *
     * @param session mail session
     * @param fileName the file name
     * @param folder the folder the message is located
     * @param msgnum message number
     *
     * @return the loaded message.
     *
     * @throws javax.mail.MessagingException an error occurred during message
     *         creation.
     */
    public static CustomMimeMessage loadMessage(Session session, String fileName,
                                                Folder folder, int msgnum)
    throws MessagingException {

        File directory = null;
        // A folder that is not a FileSystemItem leaves directory null and is rejected below.
        if (folder != null && folder instanceof FileSystemItem) {
            directory = ((FileSystemItem)folder).getDirectory();
        }

        if (!FileSystemProtocol.checkDirectory(directory)) {
            throw new MessagingException("It's impossible to load a message,"
                                         + "parent directory is not valid.");
        }

        File file = new File(directory, fileName);

        if (!FileSystemProtocol.checkFile(file)) {
            throw new MessagingException("It's impossible to load a message,"
                                         + "parent directory is not valid.");
        }

        return loadMessage(session, file, folder, msgnum);
    }

    /**
     * Load the email from a File.
     *
     * @param session mail session
     * @param source the source file to load
     * @param folder the folder containing the file.
     * @param msgnum message number
     *
     * @return the loaded message. If <code>source</code> is null, returns null
     *         too.
     *
     * @throws javax.mail.MessagingException an error occurred during message
     *         creation.
     */
    public static CustomMimeMessage loadMessage(Session session, File source,
                                                Folder folder, int msgnum)
    throws MessagingException {

        if (source != null) {
            Map<String, String> properties = null;
            try {
                properties = XmlHelper.xmlToHashMap(new FileInputStream(source));
            } catch (Exception ex) {
                throw new MessagingException("An error occurred while parsing email.", ex);
            }

            InputStream is = null;

            String email = properties.get(Constants.EMAILITEM);
            if (email == null) {
                throw new MessagingException("emailitem tag is mandatory, " +
                                             "it's impossible to proceed without.");
            }

            // The message text is re-encoded with the JVM default encoding so that MimeMessage can
            // parse it.
            try {
                is = new ByteArrayInputStream(email.getBytes(System.getProperty("file.encoding")));
            } catch (UnsupportedEncodingException ex) {
                throw new MessagingException("An error occurred while buffering email.", ex);
            }

            // The uid comes from the file name, not from the file content.
            CustomMimeMessage message =  new CustomMimeMessage(session, source,
                                                               is, folder, extractUIDAsString(source), msgnum);

            // An absent tag leaves that flag unset.
            message.loadFlag(Flags.Flag.SEEN,      Constants.READ,     properties);
            message.loadFlag(Flags.Flag.ANSWERED,  Constants.REPLIED,  properties);
            message.loadFlag(Flags.Flag.DELETED,   Constants.DELETED,  properties);
            message.loadFlag(Flags.Flag.FLAGGED,   Constants.FLAGGED,  properties);

            //
            // Received date is not stored in a specific header, but as a
            // custom tag in the xml file.
            //
            message.setReceivedDate(
                    properties.containsKey(Constants.RECEIVED) ?
                            MimeMessageHelper.UTC2Date(properties.get(Constants.RECEIVED)) :
                            new Date());


            return message;
        }
        return null;
    }

    @Override
    public Date getReceivedDate() throws MessagingException {
        return receivedDate;
    }

    public void setReceivedDate(Date receivedDate) {
        this.receivedDate = receivedDate;
    }


    // -------------------------------------------------------- Private methods
    /**
     * Create a new instace of the output file, related to the current
     * message.
     *
     * @param folder
     */
    private void buildOutputFile(Folder folder) {
        final File parent = ((FileSystemItem)folder).getDirectory();

        file = buildOutputFile(parent, uid);
    }

    /**
     * Create a new instace of the output file, related to the current
     * message.
     *
     * @param parent output directory
     * @param uid    message uid
     */
    public static File buildOutputFile(File parent, long uid) {
        // The uid is passed as a string because MessageFormat groups numbers. Formatting 1234
        // directly would give "1,234.eml".
        return new File(parent, MessageFormat.format(FILENAME_TEMPLATE, "" + uid));
    }

    private boolean checkFolder() {
        if (folder == null) {
            log.warn("Parent folder null, skipping message storing.");
            return false;
        }
        // Both failures only log. The constructor then returns a message with no backing file.
        if ((folder instanceof MessageInfoProvider) == false) {
            log.warn("Parent folder doesn't provide info about the uid, " +
                     "skipping message storing.");
            return false;
        }

        return true;
    }

    public void updateFileSystem() throws MessagingException {

        if(folder != null && folder.exists()) {
            try {
                MimeMessageHelper.writeToFile(this);
                return;
            } catch (Exception ex) {
                log.error("An error occurred while writing message to a file.", ex);
                throw new MessagingException("An error occurred while writing message to a file.", ex);
            }
        } else {
            throw new MessagingException("It's impossible to save message changes.");
        }

    }
}
