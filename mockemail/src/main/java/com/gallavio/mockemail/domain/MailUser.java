package com.gallavio.mockemail.domain;

import com.gallavio.mockemail.utility.MimeMessageHelper;

import java.io.File;
import java.util.Properties;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Logger;

/**
 *
 * Represents a Mock User.
 *
 * A MOCK user is represented by a specific directory, containing the messages
 * stored in its inbox, and user properties.
 *
 **/
public class MailUser {
    
    /** log4j logging facility */
    private static final Logger log = Logger.getLogger(MailUser.class);

    // PROPERTIES
    public static final String PASSWORD = "user.password";

    private String username;
    private String password;

    // The main MOCK MAIL user directory
    private File directory;

    //--------------------------------------------------------------- Static Methods

    static MailUser loadUser(String userName, File file) throws Exception {
        // Returns null, not an exception, when the user directory is missing or is not a
        // directory.
        if(FileSystemProtocol.checkDirectory(file)) {
            MailUser user = new MailUser(userName, file);
            user.init();
            return user;
        } else {
            return null;
        }
    }

    //--------------------------------------------------------------- Constructor
    
    
    public MailUser(String username, File file) {
        this.username = username;
        this.directory = file;
    }

    //--------------------------------------------------------------- Getter/Setter Methods

    public String getUsername() {
        return this.username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return this.password;
    }


    public void setPassword(String password) {
        this.password = password;
    }

    public File getDirectory() {
        return this.directory;
    }

    //--------------------------------------------------------------- Public Methods

    public boolean checkCredential(String password) {
        if(this.password != null) {
            return this.password.equals(password);
        }
        return (password == null);
    }

    /**
     * Reads data.properties from the user directory.
     */
    void init() throws Exception {
        Properties properties = FileSystemProtocol.loadProperties(directory);
        setPassword(properties.getProperty(PASSWORD));
        properties = null;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("[Mock Mail User =");
            builder.append(username);
            builder.append(",");
            builder.append(password).append("]");
        return builder.toString();
    }

    public void receiveMessage(MimeMessage messageReceived) throws MessagingException {
        // Incoming mail is stored in the "inbox" folder.
        writeMessage(Constants.IMAP_INBOX, messageReceived);
    }

    public void sendMessage(MimeMessage messageToSend) throws MessagingException {
        writeMessage(Constants.IMAP_SENT, messageToSend);
    }

    //--------------------------------------------------------------- Protected Methods

    /**
     * Writes the message into the given folder of the user, creating the
     * folder if needed.
     *
     * @param folderName the target folder
     * @param message the message to store
     */
    protected void writeMessage(String folderName, MimeMessage message) throws MessagingException {

        // Make sure the target folder exists
        if(!FileSystemProtocol.createDirectory(directory, folderName)) {
            throw new MessagingException("An error occurred creating folder [" + folderName + "].");
        }
        File folder = FileSystemProtocol.openDirectory(directory, folderName, true);
        if(folder == null) {
            throw new MessagingException("An error occurred accessing folder [" + folderName + "].");
        }
        // Retrieve the next ID
        long uid = FileSystemProtocol.getUIDNext(folder);

        // Build the file holding the message in the folder
        File outputFile = CustomMimeMessage.buildOutputFile(folder, uid);

        // Write the file to the filesystem
        MimeMessageHelper.writeToFile(message, outputFile);
    }
}
