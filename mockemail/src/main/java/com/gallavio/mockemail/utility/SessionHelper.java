/*
 * Reads SMTP settings from a Session's properties, builds Properties for SMTP and IMAP, and uses
 * both to open a connected IMAP store. The getters call checkSession first, so a null session
 * fails with a RuntimeException carrying a message. getImapStore puts the SMTP and IMAP entries
 * into one Properties object before it creates its session.
 */
package com.gallavio.mockemail.utility;

import com.gallavio.mockemail.domain.Constants;

import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Store;

/**
 * Class holds helper methods related to <code>javax.mail.Session</code> objects
 *
 */
public class SessionHelper {
    
    public static String getTransportProtocol(Session session) {
        checkSession(session);
        // Null when the property is not set.
        return session.getProperty(Constants.TRANSPORT_PROTOCOL);
    }
    
    public static String getOutgoingHost(Session session) {
        checkSession(session);
        return session.getProperty(Constants.SMTP_HOST);
    }
    
    public static int getOutgoingPort(Session session) throws Exception {
        checkSession(session);
        String portValue = session.getProperty(Constants.SMTP_PORT);
        try {
            // An unset port gives the default; text such as 25x fails with an Exception that names
            // the value.
            return (portValue == null) ? Constants.DEFAULT_SMTP_PORT : Integer.parseInt(portValue);
        } catch(NumberFormatException nfe) {
            throw new Exception("Error parsing smtp port value from [" + portValue + "].", nfe);
        }
    }
    
    public static boolean isOutgoingAuth(Session session) {
        checkSession(session);
        String authValue = session.getProperty(Constants.SMTP_AUTH);
        // Only the text true, in any letter case, turns auth on; a missing property gives false.
        return Boolean.parseBoolean(authValue);
    }
    
    public static Authenticator createPasswordAuthenticator(final String username, final String password) {
        // The captured username and password are returned for every request the session makes.
        return new Authenticator() {
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(username, password);
            }
        };
    }

    public static Properties fillSmtpProperties(String outGoingHost, int outgoingPort) {
        Properties props = new Properties();
        addSmtpProperties(props, outGoingHost, outgoingPort);

        return props;
    }

    public static Properties fillImapProperties(String host, int port, int timeout, int connectionTimeout) {
        Properties props = new Properties();
        addImapProperties(props, host, port, timeout, connectionTimeout);

        return props;
    }

    /**
     * Package-private; ports go in as strings because Properties.getProperty, which Session uses
     * to read them, returns null for values that are not strings.
     */
    static void addSmtpProperties(Properties props, String outGoingHost, int outgoingPort) {
        props.put(Constants.TRANSPORT_PROTOCOL, Constants.SMTP);
        props.put(Constants.SMTP_HOST, outGoingHost);
        props.put(Constants.SMTP_PORT, String.valueOf(outgoingPort));
    }

    public static void addImapProperties(Properties props, String host, int port, int timeout, int connectionTimeout) {
        // The store protocol is set alongside host, port and timeouts so that a session built from
        // these properties knows which store to create.
        props.put(Constants.STORE_PROTOCOL, Constants.IMAP);
        props.put(Constants.IMAP_HOST, host);
        props.put(Constants.IMAP_PORT, String.valueOf(port));
        props.put(Constants.IMAP_TIMEOUT, String.valueOf(timeout));
        props.put(Constants.IMAP_CONNECTION_TIMEOUT, String.valueOf(connectionTimeout));
    }

    public static Store getImapStore(String username, String password, String server, int smtpPort, int imapPort, int timeout, int connectionTimeout)
    throws NoSuchProviderException, MessagingException {
        Properties props = fillSmtpProperties(server, smtpPort);
        addImapProperties(props, server, imapPort, timeout, connectionTimeout);
        Authenticator authenticator = createPasswordAuthenticator(username, password);
        // getInstance builds a new session for these properties rather than the shared default
        // one.
        Session session = Session.getInstance(props, authenticator);
        // With no argument, getStore picks the protocol from the session properties, which is why
        // the IMAP entries are added before the session is made.
        Store store = session.getStore();
        // Connects with the explicit credentials; a failure surfaces as MessagingException, and on
        // success the store is returned still connected.
        store.connect(username, password);
        return store;
    }

    private static void checkSession(Session session) {
        if (session == null) {
            throw new RuntimeException("Session object cannot be null.");
        }
    }

}
