/*
 * Stands in for SMTP by delivering mail to local mailboxes. protocolConnect gets a MailUser from
 * FileSystemProtocol, and sendMessage refuses to work without it. A send first lets the sender
 * handle the message through actualUser.sendMessage when the configuration turns auto-sending on.
 * It then looks up a MailServer for each recipient's domain and hands the message to it;
 * recipients whose domain yields no server are passed over.
 */
package com.gallavio.mockemail.smtp;

import com.gallavio.mockemail.configuration.ConfigurationHelper;
import com.gallavio.mockemail.domain.Constants;
import com.gallavio.mockemail.domain.FileSystemProtocol;
import com.gallavio.mockemail.domain.MailServer;
import com.gallavio.mockemail.domain.MailUser;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.URLName;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Logger;

/**
 * Imitates an SMTP transport.
 *
 */
public class MockTransport extends Transport {

    private static final Logger log = Logger.getLogger(MockTransport.class);

    /**
     * Package-private; null until a connect succeeds and replaced on each later connect.
     */
    MailUser actualUser = null;

    public MockTransport(Session session, URLName urlname) {
        super(session, urlname);
    }

    @Override
    public boolean protocolConnect(String host, int port, String user, String password) throws MessagingException {

        // -1 is the javax.mail value for no port given, so the default SMTP port is passed to
        // connect instead.
        if (port == -1) {
            port = Constants.DEFAULT_SMTP_PORT;
        }

        try {
            actualUser = FileSystemProtocol.connect(host, port, user, password);
        } catch (Exception ex) {
            log.error("An error occurred connecting user ["+user+"].", ex);
            throw new MessagingException("An error occurred connecting user ["+user+"].", ex);
        }

        return actualUser != null;
    }

    public void sendMessage(Message msg, Address[] addresses) throws MessagingException {
        
        // Checks run in order: null input, then message type, then connection state.
        if (msg == null || addresses == null) {
            throw new MessagingException("Input message or target addresses are not valid.");
        }

        if (!(msg instanceof MimeMessage)) {
            throw new MessagingException("Message type not supported.");
        }

        if (actualUser != null) {
            MimeMessage messageToSend = (MimeMessage) msg;

            // Use local configuration to permits the sent of the message
            if (ConfigurationHelper.isAutoSent()) {
                // Runs once per send, before any recipient is handled, whatever the number of
                // addresses.
                actualUser.sendMessage(messageToSend);
            }

            // parsing addresses.
            for (Address address : addresses) {
                // An address of the form local@domain splits into local and domain; element 1, the
                // domain, selects the server.
                String[] deliveringData = parseAddressData(address);
                
                MailServer server = null;
                try {
                    // A lookup failure stops the whole send, while recipients handled before it
                    // keep their delivery.
                    server = MailServer.getServer(deliveringData[1]);
                } catch (Exception ex) {
                    log.error("An error occurred while retrieving server for ["+address+"].", ex);
                    throw new MessagingException("An error occurred while retrieving server for ["+address+"].", ex);
                }

                // if this is an external server do nothing
                if (server != null) {
                    // deliver the message on the local server.
                    try {
                        // The whole split array is passed, so the server gets both the local part
                        // and the domain.
                        server.deliverMessage(deliveringData, messageToSend, session);
                    } catch (Exception ex) {
                        log.error("An error occurred while delivering message.", ex);
                        throw new MessagingException("An error occurred while delivering message", ex);
                    }
                }
            }
        } else {
            throw new MessagingException("Error, transport not connected, it's impossible to send a message.");
        }
    }

    /**
     * Splits at every @, so a@b gives two elements; an Address that is not an InternetAddress
     * yields null.
     */
    public String[] parseAddressData(Address address) {

        if (address instanceof InternetAddress) {
            InternetAddress addressToParse = (InternetAddress)address;
            String mailaddress = addressToParse.getAddress();
            return mailaddress.split("@");
        }
        
        return null;
    }
}
