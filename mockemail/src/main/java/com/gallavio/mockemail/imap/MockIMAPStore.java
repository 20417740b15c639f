package com.gallavio.mockemail.imap;

import com.gallavio.mockemail.domain.FileSystemProtocol;
import com.gallavio.mockemail.domain.MailUser;
import com.sun.mail.iap.Response;
import com.sun.mail.imap.IMAPStore;

import javax.mail.Folder;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Quota;
import javax.mail.Session;
import javax.mail.URLName;

import org.apache.log4j.Logger;

/**
 * This is a customized store for IMAP. The connect method checks the user
 * credentials through the file system protocol and retrieves his folder.
 */
public class MockIMAPStore extends IMAPStore {

    private static final Logger log = Logger.getLogger(MockIMAPStore.class);

    public MockIMAPStore(Session session, URLName url) {
        super(session, url);
    }

    /**
     * The current user.
     */
    MailUser currentUser = null;

    /**
     * Connects to the store if and only if a user with the given data can be 
     * correctly retrived.
     */
    @Override
    protected boolean protocolConnect(String host, int port, String user,
            String password) throws MessagingException {
        try {
            // Any failure in the lookup is logged and rethrown as a MessagingException with the
            // original exception as the cause.
            currentUser = FileSystemProtocol.connect(host, port, user, password);
        } catch (Exception ex) {
            log.error("An error occurred while user ["+user+"] is connecting to server ["+host+"].", ex);
            throw new MessagingException("An error occurred while user ["+user+"] is connecting to server ["+host+"].", ex);
        }
        if (currentUser != null) {
            // Set password
            session.setPasswordAuthentication(
                    new URLName("smtp", host, -1, null, user, password),
                    new PasswordAuthentication(user, password));
        }
        // Returning false makes Service.connect throw AuthenticationFailedException.
        return currentUser != null;
    }

    /**
     * Return the default folder used by this mail store.
     * @return  the default <code>Folder</code>.
     * @throws MessagingException If the default folder can't be obtained.
     */
    @Override
    public Folder getDefaultFolder() throws MessagingException {
        if (currentUser != null) {
            // A new folder object is created on every call, rooted at the connected user's
            // directory.
            return new MockIMAPFileSystemFolder(currentUser.getDirectory(), this);
        } else {
            throw new MessagingException("Not connected!");
        }
    }

    /**
     * Return a Folder object that represents the named folder.
     * This method may return a <code>Folder</code> object
     * that represents a non-existant folder. In this case the
     * <code>exists</code> method on that <code>Folder</code> will return
     * <code>false</code>.
     * @param name The name of the folder.
     * @return the <code>Folder</code>.
     * @throws javax.mail.MessagingException In case of errors.
     */
    @Override
    public Folder getFolder(String name) throws MessagingException {
        if (currentUser != null) {
            // Every name is resolved relative to the user's root directory.
            return getDefaultFolder().getFolder(name);
        } else {
            throw new MessagingException("Not connected!");
        }
    }

    @Override
    public Folder getFolder(URLName urlname) throws MessagingException {
        // For the developement of this mock IMAP store this URLName is
        // considered equivalent to the String name
        // and the method call is only delegated.
        return getFolder(urlname.getFile());
    }

    public Session getSession () {
        return super.session;
    }

    @Override
    public void close() {
        // Closing just forgets the user, so later folder lookups fail with "Not connected!". No
        // connection listeners are notified.
        currentUser = null;
    }

    @Override
    public boolean isConnected() {
        // Connection state depends only on whether a user is set.
        return currentUser != null;
    }

    public void handleResponse(Response r) {
        log.warn("Called handleresponse method.");
    }

    public void idle() throws MessagingException {
        log.warn("Called idle method");
    }

    public boolean hasCapability(String capability) {
        throw new UnsupportedOperationException("Operation not yet supported.");
    }

    public Folder[] getPersonalNamespaces() throws MessagingException {
        if (currentUser != null) {
            // The personal namespace consists of the inbox alone.
            return new Folder[]{getFolder(MockIMAPFolder.INBOX)};
        } else {
            throw new IllegalStateException("Stor is not connected.");
        }
    }

    public Folder[] getUserNamespaces(String user) throws MessagingException {
        if (currentUser != null) {
            // Only the connected user's own namespace is returned. Any other user, or null, gets
            // null.
            if (user != null && user.equals(currentUser.getUsername())) {
                return new Folder[] {getFolder(MockIMAPFolder.INBOX)};
            }
            return null;
        } else {
            throw new IllegalStateException("Stor is not connected.");
        }
    }

    public Folder[] getSharedNamespaces() throws MessagingException {
        throw new UnsupportedOperationException("Operation not yet supported.");
    }

    public synchronized Quota[] getQuota(String root) throws MessagingException {
        throw new UnsupportedOperationException("Operation not yet supported.");
    }

    public synchronized void setQuota(Quota quota) throws MessagingException {
        throw new UnsupportedOperationException("Operation not yet supported.");
    }

}
