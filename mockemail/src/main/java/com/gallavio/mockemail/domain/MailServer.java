/*
 * Turns host names into server directories and server directories into users. loadServer builds a
 * server and then has init read its port and aliases from the data file in its directory. The
 * static lookups first map a host key through the dns table, which is loaded once from
 * configuration when the class initializes, to a directory name under the root. getUser loads a
 * user only when a matching subdirectory exists. deliverMessage uses getUser to find the recipient
 * and hands the message to that user's receiveMessage.
 */
package com.gallavio.mockemail.domain;

import com.gallavio.mockemail.configuration.ConfigurationHelper;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Properties;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Logger;

/**
 *
 * Represents a Mock Mail Server.
 *
 * A mail server is basically a directory, with a list of subdirectories
 * associated to the users. Each MOCK user is represented by a specific directory,
 * containing the messages stored in its inbox.
 *
**/
public class MailServer {

    /** log4j logging facility */
    private static final Logger log = Logger.getLogger(MailServer.class);

    private String port;
    private String[] aliases;
    private String name;

    private File directory;

    /**
     * Shared by every instance and every static lookup. It maps a host key or alias to the server
     * directory name and is filled once, at class initialization.
     */
    protected static final Map<String, String> dns = ConfigurationHelper.loadServerAliases();

    // PROPERTIES
    public static final String ALIAS  = "server.alias";
    public static final String TYPE   = "server.type";
    public static final String PORT   = "server.port";

    public static final String IMAP_SERVER = "imap";
    public static final String POP_SERVER  = "pop";

    protected static final String ALIAS_SEPARATOR = ",";

    //--------------------------------------------------------------- Public Static Methods

    public static MailServer loadServer(String serverName, File directory) throws Exception {
        // init must run before the server is returned; without it the port and aliases stay null.
        MailServer server = new MailServer(serverName, directory);
        server.init();
        return server;
    }

    /**
     * Returns false when the host is not in dns, the server directory is absent, the user
     * directory is absent, or the password does not match.
     */
    public static boolean authenticateUser(String host, int port, String username, String password) throws Exception {
        MailServer server = getServer(host);
        if(server != null) {
            MailUser user = server.getUser(username);
            if(user != null) {
                return user.checkCredential(password);
            }
        }
        return false;
    }
    

    public static MailServer getServer(String key) throws Exception {
        
        File root = ConfigurationHelper.getRootDirectory();
        // Only keys present in dns are resolved, so a directory named after an unmapped host is
        // never found. Passing false for mustExist lets a missing directory through, and
        // checkDirectory then turns it into a null result.
        String serverName = dns.get(key);
        if(serverName != null) {
            File serverDir = FileSystemProtocol.openDirectory(root, serverName, false);
            if(FileSystemProtocol.checkDirectory(serverDir)) {
                return MailServer.loadServer(serverName, serverDir);
            }
        }
        return null;
    }

    public static MailUser findUser(String userName, String host) throws Exception {
        MailServer server = getServer(host);
        if(server != null) {
            return server.getUser(userName);
        }
        return null;
    }

    //--------------------------------------------------------------- Constructor

    public MailServer(String name, File directory) {
        this.name = name;
        this.directory = directory;
    }

    //--------------------------------------------------------------- Public Methods

    public boolean hasUser(String user) {
        return FileSystemProtocol.existDirectory(directory, user);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("[Mock Mail Server =");
            builder.append(getName());
            builder.append(",");
            builder.append(getPort());
            builder.append("]");
        return builder.toString();

    }

    //--------------------------------------------------------------- Getter/Setter Methods

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public MailUser getUser(String userName) throws Exception {
        // existDirectory and openDirectory both lowercase the name, so "Bob" and "bob" reach the
        // same user directory.
        if(FileSystemProtocol.existDirectory(directory, userName)) {
            return MailUser.loadUser(userName, FileSystemProtocol.openDirectory(directory, userName, true));
        }
        return null;
    }

    public void deliverMessage(String[] useraddress, MimeMessage messageToSend, Session session) throws MessagingException, Exception {
        if(log.isDebugEnabled()) {
            log.debug("Delivering message to user [" + useraddress[0] + "].");
        }
        MailUser user = getUser(useraddress[0]);
        if(user == null) {
            user = getUser(useraddress[0] + '@' + useraddress[1]);
        }
        if(user != null) {
            user.receiveMessage(messageToSend);
        } else {
            throw new MessagingException("Recipient [" + useraddress[0] + '@' + useraddress[1] + "] doesn't exist.");
        }
    }


    public String getKey() {
        return name;
    }

    public String[] getServerAliases() {
        return aliases;
    }

    //--------------------------------------------------------------- Public Static

    public static String[] loadServerAliases(File directory) throws IOException {
        // loadProperties returns null when the data file is missing, and loadServerAliases then
        // returns null as well.
        Properties properties = FileSystemProtocol.loadProperties(directory);
        String[] aliases = loadServerAliases(properties);
        properties = null;
        return aliases;
    }

    public static String[] loadServerAliases(Properties properties) throws IOException {
        if(properties != null) {
            String aliasProperty = properties.getProperty(ALIAS);
            if(aliasProperty != null && aliasProperty.length() > 0) {
                // The split runs only when the separator appears after the first character, so
                // "mail,smtp" gives {"mail", "smtp"} while ",mail" stays a single alias. Parts are
                // not trimmed, so "a, b" yields "a" and " b".
                if(aliasProperty.indexOf(ALIAS_SEPARATOR) > 0) {
                    return aliasProperty.split(ALIAS_SEPARATOR);
                } else {
                    return new String[] {aliasProperty};
                }
            }
        }
        return null;
    }

    //--------------------------------------------------------------- Public Static

    public static String resolveAlias(String alias) {
        // Returns null when the table is null or empty, and when the alias has no entry.
        return dns == null || dns.isEmpty() ? null : dns.get(alias);
    }


    //--------------------------------------------------------------- Protected 

    protected void init() throws Exception {
        // When the data file is missing, loadProperties returns null and the getProperty call
        // below throws a NullPointerException, so the file must exist for loading to succeed.
        Properties properties = FileSystemProtocol.loadProperties(directory);
        setPort(properties.getProperty(PORT));
        aliases = loadServerAliases(properties);
        properties = null;
    }


}
