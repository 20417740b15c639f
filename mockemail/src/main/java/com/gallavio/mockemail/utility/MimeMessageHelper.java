/*
 * Collects static helpers for loading a MimeMessage from a file, writing one out as XmlHelper's
 * XML, turning dates into and out of a compact UTC text, and comparing two messages. Comparison
 * goes through areMessagesEquals, which checks headers, then six system flags, then content, and
 * stops at the first difference. UTC_FORMATTER and HEADERS_TO_IGNORE are shared static state
 * filled in the static block, so the formatter's UTC zone is set before any method can use it.
 */
package com.gallavio.mockemail.utility;

import com.gallavio.mockemail.domain.Constants;
import com.gallavio.mockemail.domain.CustomMimeMessage;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

import javax.mail.BodyPart;
import javax.mail.Flags;
import javax.mail.Header;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MailDateFormat;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class MimeMessageHelper {

    private static final Logger log = Logger.getLogger(MimeMessageHelper.class);

    /**
     * Message date time formatter
     */
    public static final DateFormat UTC_FORMATTER =
            new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");

    /**
     * Names listed here are dropped by extractHeadersMap before headers are compared; TreeSet
     * lookups are exact and case-sensitive, so a name spelled with other capitals is still
     * compared.
     */
    public static final Set<String> HEADERS_TO_IGNORE = new TreeSet<String>();

    static {
        // The pattern writes a literal Z, so the zone must be UTC for that suffix to hold.
        UTC_FORMATTER.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Leaving the message id out lets two copies of one message compare equal even when their
        // ids differ.
        HEADERS_TO_IGNORE.add(Constants.HEADER_MESSAGE_ID);
    }

    public static MimeMessage loadMessage(String fileName, Session session) throws Exception {

        if (log.isDebugEnabled()) {
            log.debug("Loading MimeMessage from file ["+fileName+"].");
        }

        // A missing file makes this constructor throw FileNotFoundException.
        InputStream file = new FileInputStream(fileName);

        if (file == null) {
            throw new Exception("File ["+fileName+"] not found.");
        }

        try {
            // The MimeMessage constructor reads and parses the whole stream, so closing it in
            // finally after the return does not cut the message short.
            return new MimeMessage(session, file);
        } finally {
            IOUtils.closeQuietly(file);
        }
    }

    public static MimeMessage loadMessage(File file, Session session) throws Exception {

        if (log.isDebugEnabled()) {
            log.debug("Loading MimeMessage from file ["+file.getName()+"].");
        }

        InputStream fileStream = new FileInputStream(file);

        try {
            return new MimeMessage(session, fileStream);
        } finally {
            IOUtils.closeQuietly(fileStream);
        }
    }

    public static Message createMessage(String from, String to, String content) throws MessagingException {

        // A null session leaves the message bound to no session; the content is stored as a
        // text/html string.
        Message msg = new MimeMessage((Session)null);
        msg.setFrom(new InternetAddress(from));
        msg.setRecipient(Message.RecipientType.TO, new InternetAddress(to));
        msg.setContent(content, "text/html");

        return msg;
    }

    public static void setFlag(MimeMessage message, Flags.Flag flag, boolean flagValue) throws MessagingException {
        if (message != null) {
            // A one-flag Flags object changes just that flag; a null message is ignored.
            message.setFlags(new Flags(flag), flagValue);
        }
    }

    /**
     * Two nulls count as equal and a single null as different; user flags are not part of the
     * check.
     */
    public static boolean areAllFlagsEquals(Message msg1, Message msg2) throws MessagingException {
        if (msg1 == null) {
            return msg2 == null;
        }
        if (msg2 == null) {
            return false;
        }

        if (!areFlagsEquals(msg1, msg2, Flags.Flag.ANSWERED))
            return false;
        if (!areFlagsEquals(msg1, msg2, Flags.Flag.DELETED))
            return false;
        if (!areFlagsEquals(msg1, msg2, Flags.Flag.DRAFT))
            return false;
        if (!areFlagsEquals(msg1, msg2, Flags.Flag.FLAGGED))
            return false;
        if (!areFlagsEquals(msg1, msg2, Flags.Flag.RECENT))
            return false;
        if (!areFlagsEquals(msg1, msg2, Flags.Flag.SEEN))
            return false;

        return true;
    }

    public static boolean areContentEquals(Message msg1, Message msg2) throws IOException, MessagingException {
        Object content1 = msg1.getContent();
        Object content2 = msg2.getContent();

        if (content1 instanceof String) {
            if (content2 instanceof String) {
                return areStringContentEquals((String)content1, (String)content2);
            }
            else if (content2 instanceof MimeMultipart) {
                // Text against multipart uses exact equals with part 0 only, so the text hi
                // matches a multipart whose first part is hi, whatever parts follow.
                return content1.equals(((MimeMultipart) content2).getBodyPart(0).getContent());
            }
        }

        if (content1 instanceof MimeMultipart) {

            if (content2 instanceof String) {
                // Here the order is reversed, and the first part is compared with the text line by
                // line.
                return areStringContentEquals((String)((MimeMultipart)content1).getBodyPart(0).getContent(), (String)content2);
            }
            else if (content2 instanceof MimeMultipart) {

                // The parts of content1 drive the loop, so only its first getCount() parts are
                // compared; content2 with fewer parts differs.
                int expectedPartsCount = ((MimeMultipart)content1).getCount();
                if (((MimeMultipart)content2).getCount() < expectedPartsCount) {
                    return false;
                }

                for(int i = 0; i < expectedPartsCount; ++i) {
                    BodyPart expectedPart = ((MimeMultipart)content1).getBodyPart(i);
                    BodyPart resultPart = ((MimeMultipart)content2).getBodyPart(i);

                    Object expectedPartObject = expectedPart.getContent();
                    Object resultPartObject = resultPart.getContent();

                    if (!(expectedPartObject instanceof String)) {
                        // The first non-text part decides the whole result: its streams are
                        // compared byte for byte and the loop ends. A nested multipart or message
                        // is no stream itself, so the parts' streams are read.
                        return IOUtils.contentEquals(resultPart.getInputStream(), expectedPart.getInputStream());
                    }

                    if (resultPartObject instanceof String) {
                        if (!areStringContentEquals((String) expectedPartObject, (String) resultPartObject)) {
                            log.debug("String content are different.");
                            return false;
                        }
                    }

                }
            }
        }

        return true;
    }

    /**
     * Returns false when either message is null, even when both are, which is why
     * areAllFlagsEquals settles nulls first.
     */
    private static boolean areFlagsEquals(Message msg1, Message msg2,  Flags.Flag flag) throws MessagingException {
        if (msg1 == null || msg2 == null) {
            return false;
        }
        return msg1.isSet(flag) == msg2.isSet(flag);
    }

    /**
     * Each value is tried in turn and the first one MailDateFormat parses wins. A value that fails
     * is logged and the next one tried, and null comes back when none parses or the header is
     * absent.
     */
    public static Date getDateFromHeader(Message message, String headerKey) throws MessagingException {

        if (message != null) {
            String[] headerValues = message.getHeader(headerKey);
            if (headerValues != null && headerValues.length > 0) {

                for (String headerValue : headerValues) {
                    if (headerValue != null) {

                        try {
                            // A fresh MailDateFormat is made for each value, so no formatter is
                            // shared between calls.
                            MailDateFormat mailDateFormat = new MailDateFormat();
                            return mailDateFormat.parse(headerValue);
                        } catch (Exception e) {
                            log.error("An error occurred while parsing date for header ["+headerKey+"] and value is ["+headerValue+"].", e);
                        }
                    }
                }
            }
        }
        return null;
    }

    public static String getCreated(Message message) throws MessagingException {
        // Taken from the Date header, so the result is the 16-character UTC form or null.
        Date date = getDateFromHeader(message, Constants.HEADER_DATE);

        if (date != null) {
            return date2UTC(date);
        }
        return null;
    }

    public static String getModified(Message message) throws MessagingException {
        // Reads the same Date header as getCreated, so both return the same text for a given
        // message.
        Date date = getDateFromHeader(message, Constants.HEADER_DATE);

        if (date != null) {
            return date2UTC(date);
        }

        return null;
    }
    
    public static String getReceived(Message message) throws MessagingException {
        // A message with no received date gives null, since date2UTC maps null to null.
        return date2UTC(message.getReceivedDate());
    }

    public static void writeToFile(CustomMimeMessage message) throws Exception {
        // The target is the file the message itself reports through getFile.
        writeToFile(message, message.getFile());
    }

    public static void writeToFile(MimeMessage message, String fileName) throws Exception {
        // The file receives XmlHelper's XML rendering of the message, not raw MIME text.
        String buffer = XmlHelper.messageToXml(message);

        FileOutputStream out = new FileOutputStream(fileName);
        try {
            // IOUtils.write without a charset encodes with the platform default; errors here
            // propagate unwrapped, unlike the File overload.
            IOUtils.write(buffer, out);
            out.flush();
        } finally {
            IOUtils.closeQuietly(out);
        }
    }

    public static void writeToFile(MimeMessage message, File file) throws MessagingException {
        String buffer = XmlHelper.messageToXml(message);

        FileOutputStream out = null;
        try {
            // false truncates an existing file instead of appending to it.
            out = new FileOutputStream(file, false);

            IOUtils.write(buffer, out);
            out.flush();
        } catch (Exception ex) {
            // Errors are wrapped in MessagingException; out may still be null in finally, which
            // closeQuietly accepts.
            throw new MessagingException("An error occurred storing message on file system.", ex);
        } finally {
            IOUtils.closeQuietly(out);
        }
    }
    
    /**
     * Returns date in UTC date-time format
     *
     * @param receivedDate <code>Date</code> to be converted
     * @return UTC <code>String</code> representation of this date
     */
    public static String date2UTC(Date receivedDate) {
        if (receivedDate != null) {
            try {
                // Eight date digits, T, six time digits and Z make 16 characters; any failure is
                // logged at debug and becomes null.
                return UTC_FORMATTER.format(receivedDate);
            } catch (Throwable ex) {
                log.debug("An error occurred formatting date [" + receivedDate + "] - [" + ex.getMessage() + ".");
                return null;
            }
        }
        return null;
    }

    /**
     * Returns date from its UTC format
     *
     * @param utc UTC date to be converted
     * @return <code>Date</code> representation of this date
     */
    public static Date UTC2Date(String utc) {
        if (utc != null) {
            try {
                // The text must follow the same pattern and is read as UTC; a parse failure is
                // logged at debug and gives null instead of an exception.
                return UTC_FORMATTER.parse(utc);
            } catch (Throwable ex) {
                log.debug("An error occurred parsing date [" + utc +"] - [" + ex.getMessage() + ".");
                return null;
            }
        }
        return null;
    }
    
    public static boolean areMessagesEquals(Message msg1, Message msg2) throws MessagingException, IOException {

        // Nulls are settled first so the helpers below see two messages; the first difference
        // found decides the answer and is logged.
        if (msg1 == null) {
            return msg2 == null;
        }

        if (msg2 == null) {
            return false;
        }

        if (!areHeadersEquals(msg1, msg2)) {
            log.debug("Messages headers differ.");
            return false;
        }

        if (!areAllFlagsEquals(msg1, msg2)) {
            log.debug("Messages flags differ.");
            return false;
        }

        if (!areContentEquals(msg1, msg2)) {
            log.debug("Messages content differ.");
            return false;
        }

        return true;
    }

    public static String toString(Message msg) throws MessagingException {

        if (msg != null) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            
            try {
                // writeTo emits the message in its wire form, headers and body; the bytes become a
                // String in the platform default charset.
                msg.writeTo(output);
                output.flush();
            } catch (Exception ex) {
                throw new MessagingException("An error occurred converting message to string.", ex);
            }

            return output.toString();
        }

        return null;
    }

    public static boolean areHeadersEquals(Message msg1, Message msg2) throws MessagingException {
        // Both maps are fresh local copies, so removing entries from the second leaves the
        // messages untouched.
        Map<String, String[]> headersMapMsg1 = extractHeadersMap(msg1);
        Map<String, String[]> headersMapMsg2 = extractHeadersMap(msg2);

        Set<String> headersKey = headersMapMsg1.keySet();

        for (Iterator<String> headersKeyIterator =  headersKey.iterator(); headersKeyIterator.hasNext();) {
            String key = headersKeyIterator.next();
            if (key != null) {
                String[] value1 = headersMapMsg1.get(key);

                // Each matched key is removed, so only headers that msg1 lacks stay in this map;
                // msg1 with From and To against msg2 with From, To and Cc leaves Cc and gives
                // false. Arrays.equals compares values in order, and a key missing from msg2
                // yields null and fails.
                String[] value2 = headersMapMsg2.remove(key);

                if (!Arrays.equals(value1, value2)) {

                    log.debug("Headers don't match ["+key+"].");

                    return false;
                }
            }
        }

        if (headersMapMsg2.size() > 0) {
            log.debug("Msg1 contains less headers than msg2.");
            return false;
        }
        return true;
    }

    /**
     * Compares lines as BufferedReader splits them, so \n, \r\n and \r endings count alike, and
     * one trailing line break makes no difference: the text a followed by a newline gives the same
     * lines as a alone.
     */
    private static boolean areStringContentEquals(String content1, String content2) {
        BufferedReader expectedReader = new BufferedReader(new StringReader(content1));
        BufferedReader resultReader = new BufferedReader(new StringReader(content2));

        String resultLine = null;
        String expectedLine = null;

        try {
            while((resultLine = resultReader.readLine()) != null) {
                expectedLine = expectedReader.readLine();
                // The result has more lines than the expected text.
                if (expectedLine == null) {
                    return false;
                }

                if (!resultLine.equals(expectedLine)) {
                    return false;
                }
            }

            // The result ran out first; any leftover expected line means the expected text is
            // longer.
            expectedLine = expectedReader.readLine();
            if (expectedLine != null) {
                return false;
            }

            return true;

        } catch (Exception e) {
            log.debug("An error occurred while matching string content.",e);
            return false;
        }
    }

    private static Map<String, String[]> extractHeadersMap(Message msg) throws MessagingException {
        Map<String, String[]> headersMap = new HashMap<String, String[]>();
        // getAllHeaders yields each header line while getHeader returns every value for a name, so
        // a repeated header is stored once under its name with all its values in order.
        Enumeration headers = msg.getAllHeaders();
        while (headers.hasMoreElements()) {
            Object obj = headers.nextElement();
            if (obj != null && obj instanceof Header) {
                Header header = (Header) obj;
                String headerKey = header.getName();

                if (!HEADERS_TO_IGNORE.contains(headerKey)) {
                    headersMap.put(headerKey, msg.getHeader(headerKey));
                }
            }
        }

        return headersMap;
    }
}
