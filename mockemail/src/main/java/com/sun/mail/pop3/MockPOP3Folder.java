package com.sun.mail.pop3;

import javax.mail.Folder;
import javax.mail.MessagingException;
import javax.mail.Store;
import javax.mail.event.ConnectionEvent;

/**
 * Base of the mock POP3 folders. It lives in JavaMail's package because the
 * POP3Folder constructor is package-private; nothing here talks to a POP3
 * server.
 *
 */
public abstract class MockPOP3Folder extends POP3Folder {

    /**
     * Only the default folder hands out other folders.
     */
    private boolean isDefaultFolder = false;

    public MockPOP3Folder(Store store, String name) {
        super((POP3Store) store, name);
    }

    public void setIsDefaultFolder(boolean isDefaultFolder) {
        this.isDefaultFolder = isDefaultFolder;
    }

    /**
     * Returns the folder with the given name, resolved below the default
     * folder.
     *
     * @param name the folder name.
     *
     * @return the folder.
     */
    public abstract Folder getRealFolder(String name) throws MessagingException;

    @Override
    public Folder getFolder(String name) throws MessagingException {
        if (isDefaultFolder) {
            return getRealFolder(name);
        }
        return super.getFolder(name);
    }

    /**
     * Only records the mode.
     */
    @Override
    public synchronized void open(int mode) throws MessagingException {
        this.mode = mode;
    }

    @Override
    public synchronized void close(boolean expunge) throws MessagingException {
        if (expunge) {
            expunge();
        }
        mode = -1;
        notifyConnectionListeners(ConnectionEvent.CLOSED);
    }
}
