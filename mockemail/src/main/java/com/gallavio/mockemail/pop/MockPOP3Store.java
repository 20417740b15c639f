/*
 * Implements a POP3 store whose connection is simply the MailUser returned by
 * FileSystemProtocol.connect. protocolConnect sets that user, close clears it, and isConnected
 * reports it and syncs the inherited flag from it. Folders are MockPOP3FileSystemFolder objects
 * rooted at that user's directory, so both folder getters throw until a connect has succeeded.
 */
package com.gallavio.mockemail.pop;

import com.gallavio.mockemail.domain.FileSystemProtocol;
import com.gallavio.mockemail.domain.MailUser;
import com.sun.mail.pop3.MockPOP3Folder;
import com.sun.mail.pop3.POP3Store;

import javax.mail.Folder;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.URLName;

import org.apache.log4j.Logger;

/**
 * Implementation of the abstract <code>Store</code> class
 * for POP3.
 *
 */

public class MockPOP3Store extends POP3Store {

    /**
     * Null until protocolConnect succeeds, and null again after close.
     */
    private MailUser currentUser = null;

    private static final Logger log = Logger.getLogger(MockPOP3Store.class);

    public MockPOP3Store(Session session, URLName url) {
        super(session, url);
    }

    @Override
    public Folder getDefaultFolder() throws MessagingException {
        if (currentUser != null) {
            // A new default folder is built on every call, named after the last element of the
            // user's directory path.
            MockPOP3Folder folder =  new MockPOP3FileSystemFolder(currentUser.getDirectory().getName(), currentUser.getDirectory(), this);
            folder.setIsDefaultFolder(true);
            return folder;
        }
        else {
            throw new MessagingException("Not connected!");
        }
    }


    @Override
    public Folder getFolder(String name) throws MessagingException {
        if (currentUser != null) {
            // The name is resolved by the default folder, not by this store.
            return getDefaultFolder().getFolder(name);
        }
        else {
            throw new MessagingException("Not connected!");
        }
    }

    @Override
    public synchronized void close() throws MessagingException {
        // Clearing the user is what makes later isConnected calls return false.
        currentUser = null;

        setConnected(false);
    }

    protected boolean protocolConnect(String host,
                                      int port,
                                      String user,
                                      String password)
                                      throws MessagingException {
        try {
            // Any exception is logged and rethrown as MessagingException; a null user with no
            // exception makes connect report failure by returning false.
            currentUser = FileSystemProtocol.connect(host, port, user, password);
        } catch (Exception e) {
            log.error("An error occurred while user ["+user+"] is connecting to server ["+host+"].", e);
            throw new MessagingException("An error occurred while user ["+user+"] is connecting to server ["+host+"].", e);
        }

        return currentUser != null;
    }

    @Override
    public synchronized boolean isConnected() {
        boolean isCurrentUserNotNull = currentUser != null;
        // The inherited flag is rewritten on each call, so after it the flag matches currentUser.
        setConnected(isCurrentUserNotNull);
        return isCurrentUserNotNull;
    }

    @Override
    protected void setConnected(boolean connected) {
        super.setConnected(connected);
    }
}
