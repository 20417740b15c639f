package com.gallavio.mockemail.domain;

import com.gallavio.mockemail.configuration.ConfigurationHelper;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Properties;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.mail.MessagingException;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 *
 * This class is used as a helper for the filesystem, in order to retrieve user
 * directories, server directories etc...
 *
 * A mail server is basically a directory, with a list of subdirectories
 * associated to the users. Each MOCK user is represented by a specific directory,
 * containing the messages stored in its inbox.
 *
**/

public class FileSystemProtocol {

    /** log4j logging facility */
    private static final Logger log = Logger.getLogger(FileSystemProtocol.class);


    // Constants used for errors produced during the authentication
    private static final String CONNECT_MSG     = "Trying to connect to [{0}:{1}] for user [{2},{3}] with protocol {4}.";
    private static final String CONNECT_ERR_MSG = "Authentication failed for user [{0}] with password [{1}] against {2}:{3}.";

    // Constants used on filesystem
    public static final String SVN_DIR = ".svn";

    // Filters used to get nested files or directories
    public static final FileFilter DIRECTORY_FILTER = new FileFilter() {
        public boolean accept(File pathname) {
             return pathname.isDirectory() && !pathname.getName().equals(SVN_DIR);
         }
    };

    public static final FileFilter FILE_FILTER = new FileFilter() {
        public boolean accept(File pathname) {
             return pathname.isFile();
         }
    };


    /**
     * Returns true when there is nothing to clear. Both the existence check and the clear step
     * lowercase the name.
     */
    public static boolean clearFolderIfExist(File parent, String directoryName) throws MessagingException {
        if(existDirectory(parent, directoryName)) {
            return clearFolder(parent, directoryName.toLowerCase());    
        }
        return true;
    }


    /**
     * The name is lowercased before the lookup, so "Inbox" and "INBOX" both match an on-disk
     * "inbox". A null, missing or non-directory parent gives false.
     */
    public static boolean existDirectory(File parent, String directoryName) {
        String realDirectoryName = directoryName.toLowerCase();
        if(parent != null && parent.exists() && parent.isDirectory()) {
            File child = new File(parent, realDirectoryName);
            // The containment check runs before existence, so a name such as "../other" is
            // rejected even if that directory exists.
            if(isInside(parent, child) && child.exists() && child.isDirectory()) {
                return true;
            }
        }
        return false;
    }


    public static boolean existFile(File parent, String fileName) {
        if(parent != null && parent.exists() && parent.isDirectory()) {
            File child = new File(parent, fileName);
            if(isInside(parent, child) && child.exists() && child.isFile()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares canonical paths, which resolves ".." and symbolic links. Appending the separator
     * stops "/data/mail" from matching "/data/mailx/u". The parent itself does not count as
     * inside. If the path cannot be resolved, the child is treated as outside.
     */
    private static boolean isInside(File parent, File child) {
        try {
            String base = parent.getCanonicalPath();
            String path = child.getCanonicalPath();
            return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * Returns <code>true</code> if and only if exists one directory in the input
     * file, that is not the <code>.svn</code> one.
     * 
     * @param   directory the resource to check.
     * @return  <code>true</code> if it contains at least one such directory;
     *          <code>false</code> otherwise.
     */
    public static boolean containsDirectory(File directory) {
        return containsFiles(directory, DIRECTORY_FILTER);
    }

    /**
     * Returns <code>true</code> if and only if exists one file in the input
     * file.
     * 
     * @param   directory the resource to check.
     * @return  <code>true</code> if it contains at least one file;
     *          <code>false</code> otherwise.
     */
    public static boolean containsFiles(File directory) {
        return containsFiles(directory, FILE_FILTER);
    }

    /**
     * listFiles returns null when the path is not a directory or cannot be read. In that case the
     * result is false rather than an exception.
     */
    public static boolean containsFiles(File directory, FileFilter filter) {
        if(directory != null && directory.exists()) {
            File[] directories = directory.listFiles(filter);
            return (directories != null && directories.length > 0 && directories[0] != null);
        }
        return false;
    }


    public static Properties loadProperties(File directory) throws IOException {
        return loadProperties(directory, ConfigurationHelper.DATA_FILE);
    }


    /**
     * A null name makes the directory argument itself the properties file. A missing file is
     * logged and returns null. Other I/O errors propagate to the caller.
     */
    public static Properties loadProperties(File directory, String name) throws IOException {

        if(directory == null) {
            throw new IOException("It's impossible to load properties from a null directory");
        }
        Properties properties = new Properties();

        FileInputStream source = null;
        try {
            source = new FileInputStream(name == null ? directory : new File(directory, name));
            properties.load(source);

            source.close();
            source = null;
            return properties;

        } catch (FileNotFoundException ex) {
            log.warn("An error occurred while loading user data for [" + directory.getName() + "].", ex);
        } finally {
            IOUtils.closeQuietly(source);
        }
        return null;
    }

    /**
     * Return <code>true</code> if and only if the input is an existing
     * directory; <code>false</code> otherwise.
     *
     * @param directory the resource to check
     *
     * @return <code>true</code> if and only if the input is an existing
     *         directory; <code>false</code> otherwise.
    **/
    public static boolean checkDirectory(File directory) {
        return checkDirectory(directory, true);
    }

    /**
     * isDirectory() already implies the path exists. So only exists=true can ever yield true.
     */
    public static boolean checkDirectory(File directory, boolean exists) {
        return (directory != null && directory.isDirectory() && directory.exists() == exists);
    }

    public static boolean checkFile(File file) {
        return checkFile(file, true);
    }

    public static boolean checkFile(File file, boolean exists) {
        return (file != null && file.isFile() && file.exists() == exists);
    }


    /**
     * Remove recursively the input directory.
     *
     * @param parent
     * @param directoryName
     *
     * @return <code>true</code> if and only if the directory has been deleted.
     */
    public static boolean clearFolder(File parent, String directoryName) throws MessagingException {
        // With a null parent no containment check is made, and the name resolves against the
        // working directory.
        File directoryToRemove = new File(parent, directoryName);
        if(parent != null && !isInside(parent, directoryToRemove)) {
            throw new MessagingException("Resource [" + directoryName + "] is not valid.");
        }
        return clearFolder(directoryToRemove);
    }
    
    /**
     * Both directories must already exist. Only plain files are copied, not subdirectories.
     * Existing target files are overwritten. The first failure aborts the loop, and files copied
     * before it remain.
     */
    static void copyFiles(String sourceDirectoryName, String targetDirectoryName) throws MessagingException {
        
        File sourceDirectory = openDirectory(sourceDirectoryName, true);
        File targetDirectory = openDirectory(targetDirectoryName, true);

        // Retrieve files
        File[] sourceFiles = sourceDirectory.listFiles(FILE_FILTER);

        for (File file : sourceFiles) {

            String fileName = file.getName();
            if(log.isDebugEnabled()) {
                log.debug("Coping file [" + fileName + "].");
            }
            FileInputStream  input  = null;
            FileOutputStream output = null;
            try {
                input  = new FileInputStream(file);
                output = new FileOutputStream(new File(targetDirectory, fileName), false);

                IOUtils.copy(input, output);

                IOUtils.closeQuietly(input);
                IOUtils.closeQuietly(output);

                input  = null;
                output = null;

            } catch (Exception ex) {
                throw new MessagingException("An error occurred coping file [" + fileName + "].", ex);
            } finally {
                IOUtils.closeQuietly(input);
                IOUtils.closeQuietly(output);
            }
        }
    }

    /**
     * Create the resource under the input directory (if exists).
     *
     * @param parent the resource parent directory
     * @param directoryName the resource name
     * @return <code>true</code> if and only if the resouce has been created;
     *         <code>false</code> otherwise.
     */
    public static boolean createDirectory(File parent, String directoryName) throws MessagingException {
        // The name is lowercased, matching the lookups in openDirectory and existDirectory.
        String realDirectoryName = directoryName.toLowerCase();
        File directory = parent != null ? new File(parent, realDirectoryName) : new File(realDirectoryName);
        if(parent != null && !isInside(parent, directory)) {
            throw new MessagingException("Resource [" + directoryName + "] is not valid.");
        }
        
        // Check if the directory already exist
        if(directory.exists()) {
            if(!directory.isDirectory()) {
                throw new MessagingException("The resource [" + directoryName + "] is a file.");
            }
            return true;
        }
        // mkdirs also creates missing intermediate directories. It returns false if any of them
        // cannot be created.
        return directory.mkdirs();
    }

    /**
     * Create the resource in the root directory.
     * 
     * @param directoryName the resource name
     * @return <code>true</code> if and only if the resouce has been created;
     *         <code>false</code> otherwise.
     */
    public static boolean createDirectory(String directoryName) throws MessagingException {
        return createDirectory(null, directoryName);
    }

    /**
     * Open the directory corresponding with the input parameter under the root
     * directory and returns the file handler of it.
     *
     * @param directoryName
     * @param mustExist
     * @return the directory file handler.
     */
    public static File openDirectory(String directoryName, boolean mustExist) throws MessagingException {
        return openDirectory(null, directoryName, mustExist);
    }


    /**
     * Open the directory corresponding with the input parameter under the input
     * parent directory and returns the file handler of it.
     *
     * @param   parent      a file handle containing folders to analyze
     * @param   directoryName   the directory to retrieve
     * @param   mustExist   <code>true</code> if the directory must already exists;
     *                      <code>false</code>otherwise
     *
     * @return the directory file handler.
     *
     * @throws MessagingException
     */
    public static File openDirectory(File parent, String directoryName, boolean mustExist) throws MessagingException {

        // Lowercasing makes lookups case-insensitive only while the directories on disk are named
        // in lowercase.
        String realDirectoryName = directoryName.toLowerCase();

        if(log.isDebugEnabled()) {
            log.debug("Opening directory [" + realDirectoryName + "].");
        }
        File directory = parent != null ? new File(parent, realDirectoryName) : new File(realDirectoryName);

        // Checked before existence, so a name that escapes the parent is rejected whether or not
        // it exists.
        if(parent != null && !isInside(parent, directory)) {
            throw new MessagingException("Resource [" + directoryName + "] is not valid.");
        }
        // With mustExist false, a handle to a path that does not exist yet is returned.
        if(mustExist && !directory.exists()) {
            throw new MessagingException("Resource [" + directoryName + "] does not exist!");
        }
        if(directory.exists() && !directory.isDirectory()) {
            throw new MessagingException("Resource [" + directoryName + "] is not a directory.");
        }
        return directory;
    }

    public MailUser resolveUser(String userName, String hostName) throws Exception {
    
        MailServer server = resolveServer(hostName);
        if(server != null) {
            return server.getUser(userName);
        }
        return null;
    }

    /**
     * The root directory is taken from configuration on every call, and the server is loaded from
     * disk each time.
     */
    public MailServer resolveServer(String hostName) throws Exception {
        File root = ConfigurationHelper.getRootDirectory();
        if(existDirectory(root, hostName)) {
            return MailServer.loadServer(hostName, new File(root, hostName.toLowerCase()));
        }
        return null;
    }




    /**
     * Returns the user if and only if the credentials are valid for the
     * server reachable at the specified address.
     *
     * @param host the server address storing the resource.
     * @param port the server port.
     * @param user
     * @param password
     *
     * @return the authenticated user; <code>null</code> if the authentication
     *         failed.
     *
     * @throws MessagingException if the host is unreachable.
     */
    public static MailUser connect(String host, int port, String user, String password) throws Exception {

        MailUser mailUser = null;

        if(log.isDebugEnabled()) {
            // The password is replaced by asterisks before logging. MessageFormat formats the int
            // port with grouping, so 1143 is logged as "1,143" in an English locale.
            log.debug(MessageFormat.format(CONNECT_MSG,  host, port, user, "******"));
        }
        MailServer mailServer = MailServer.getServer(host);

        if(mailServer != null) {
            mailUser = mailServer.getUser(user);
            if(mailUser != null) {
                boolean authentication = mailUser.checkCredential(password);
                if(authentication) {
                    return mailUser;
                }
            }
            log.warn(MessageFormat.format(CONNECT_ERR_MSG, user, "******", host, port));
            return null;            
        }
        throw new MessagingException("Host [" + host + ":" + port + "] unreachable.");
    }

    /**
     * Returns the sorted names of the messages stored in the input directory.
     *
     * @param directory the folder directory
     *
     * @return the sorted message names.
     */
    static SortedSet<String> getMessageNames(File directory) throws MessagingException {
        if(directory != null) {
            File[] messages = getMessageFiles(directory);
            SortedSet<String> messageNames = new TreeSet<String>(CustomMimeMessage.UID_ORDER);
            for(File message : messages) {
                messageNames.add(message.getName());
            }
            return messageNames;
        } else {
            throw new MessagingException("It's impossible to retrive the names of" + "messages since the parent directory is null.");
        }
    }

    /**
     * Returns the message files stored in the input directory.
     *
     * @param directory the folder directory
     *
     * @return the message files.
     */
    public static File[] getMessageFiles(File directory) throws MessagingException {
        if(!checkDirectory(directory)) {
            throw new MessagingException("Folder directory is not valid.");
        }
        return directory.listFiles(CustomMimeMessage.MESSAGE_FILTER);
    }

    /**
     * Example: last message UID 10, step 1, first UID 1 gives 11. An empty folder gives the first
     * UID. The names are ordered by UID, so last() holds the greatest UID. Math.max keeps the
     * result from going below the configured first UID.
     */
    public static long getUIDNext(File directory) throws MessagingException {
        SortedSet<String> messageNames = getMessageNames(directory);
        if(messageNames == null || messageNames.size() < 1) {
            return ConfigurationHelper.getFirstUid();
        } else {
            return Math.max(CustomMimeMessage.extractUIDAsLong(messageNames.last()) + ConfigurationHelper.getStep(), ConfigurationHelper.getFirstUid());
        }
    }

    /**
     * Remove the input directory, recursively if it is required.
     *
     * @param directory directory to delete
     * @param recurse <code>true</code>, if it must be deleted recursively;
     *        <code>false</code> otherwise.
     */
    public static boolean delete(File directory, boolean recurse) throws MessagingException {
        // Without recursion, File.delete fails and returns false on a non-empty directory.
        if(recurse) {
            return clearFolder(directory);
        } else {
            return directory.delete();
        }
    }

    /**
     * Remove recursively the input directory.
     * 
     * @param directoryName
     * 
     * @return <code>true</code> if and only if the directory has been deleted.
     */
    public static boolean clearFolder(String directoryName) throws MessagingException {
        if(log.isDebugEnabled()) {
            log.debug("Deleting directory [" + directoryName + "].");
        }
        File directory = openDirectory(directoryName, false);
        if(directory.exists()) {
            return clearFolder(directory);
        }
        return true;
    }

    /**
     * Remove recursively the input directory.
     *
     * @param directory
     *
     * @return <code>true</code> if and only if the directory has been deleted.
     */
    public static boolean clearFolder(File directory) throws MessagingException {
        if(checkDirectory(directory)) {
            for (File file : directory.listFiles()) { 
                if (file.isDirectory()) {
                    if(!clearFolder(file)) {
                        throw new MessagingException("Unable to remove file [" + file.getName() + "].");
                    }
                } else {
                    if(!file.delete()) {
                        throw new MessagingException("Unable to remove file [" + file.getName() + "].");
                    }
                }
            }    
        } else {
            throw new MessagingException("Directory [" + directory + "] does not exist.");
        }
        return directory.delete();
    }
    
}
