/*
 * Holds the shared string keys for the mock mail provider. These are JavaMail session property
 * names, folder names, message header names and the tags of the XML files that store each message.
 * CustomMimeMessage.loadMessage reads a message's body, flags and received date from that XML
 * through these tags.
 */
package com.gallavio.mockemail.domain;

/**
 * Collecs common constants.
 *
 */
public interface Constants {

    /// Properties names
    public static final String HOST             = "mail.host";
    public static final String USER             = "mail.user";
    public static final String FROM             = "mail.from";

    /// Store constants
    public static final String STORE_PROTOCOL             = "mail.store.protocol";

    public static final String IMAP             = "imap";
    public static final String IMAP_HOST        = "mail.imap.host";
    public static final String IMAP_PORT        = "mail.imap.port";
    public static final String IMAP_TIMEOUT     = "mail.imap.timeout";
    public static final String IMAP_CONNECTION_TIMEOUT = "mail.imap.connectiontimeout";

    public static final String IMAP_INBOX       = "inbox";
    public static final String IMAP_OUTBOX      = "outbox";
    public static final String IMAP_SENT        = "sent";

    public static final String POP              = "pop3";
    public static final String POP_HOST         = "mail.pop3.host";
    public static final String POP_PORT         = "mail.pop3.port";
    public static final String POP_TIMEOUT      = "mail.pop3.timeout";
    public static final String POP_CONNECTION_TIMEOUT = "mail.pop3.connectiontimeout";

    /**
     * The POP inbox name is upper case, while the IMAP folder names above are lower case.
     */
    public static final String POP_INBOX        = "INBOX";

    public static final String SMTP             = "smtp";
    public static final String TRANSPORT_PROTOCOL = "mail.transport.protocol";
    public static final String SMTP_HOST        = "mail.smtp.host";
    public static final String SMTP_PORT        = "mail.smtp.port";
    public static final String SMTP_AUTH        = "mail.smtp.auth";

    /**
     * Standard SMTP port.
     */
    public static final int DEFAULT_SMTP_PORT   = 25;

    /// Email headers
    public static final String HEADER_MESSAGE_ID= "Message-ID";
    public static final String HEADER_RECEIVED  = "Received";
    public static final String HEADER_DATE      = "Date";
    public static final String HEADER_FROM      = "From";
    public static final String HEADER_TO        = "To";
    public static final String HEADER_REPLY_TO  = "Reply-To";
    public static final String HEADER_CC        = "CC";
    public static final String HEADER_BCC       = "BCC";
    public static final String HEADER_SUBJECT   = "Subject";
    public static final String HEADER_MIME      = "MIME-Version";

    public static final String HEADER_CONTENT_TYPE = "Content-Type";
    public static final String HEADER_CHARSET       = "charset";

    public static final String EMAIL            = "Email";

    /// Flags tags
    public static final String READ         = "read";
    public static final String FORWARDED    = "forwarded";
    public static final String MODIFIED     = "modified";
    public static final String DELETED      = "deleted";
    public static final String FLAGGED      = "flagged";
    public static final String REPLIED      = "replied";
    public static final String CREATED      = "created";
    public static final String UID          = "uid";
    /**
     * This tag holds the raw MIME text of the message. loadMessage throws MessagingException when
     * it is absent, and otherwise turns it into bytes using the file.encoding system property.
     */
    public static final String EMAILITEM    = "emailitem";
    public static final String ROOT_NAME    = "__root__name__";
    /**
     * The root tag is the same text as EMAIL, "Email".
     */
    public static final String ROOT_TAG     = EMAIL;

    /**
     * Holds a UTC date string that MimeMessageHelper.UTC2Date turns into the received date. If the
     * tag is absent, loadMessage uses the current time instead.
     */
    public static final String RECEIVED = "received";

}
