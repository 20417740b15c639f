package com.gallavio.mockemail.domain;

import javax.mail.MessagingException;

/**
 *
 * Provides the retrieved message informations (message number and UID).
 *
 */
public interface MessageInfoProvider {

    /**
     * Returns the information of the next message, without retrieving the
     * whole message in memory, but just the number of message and the uid of
     * message.
     */
    public MessageInfo getNextMessageInfo() throws MessagingException;
}
