package com.gallavio.mockemail.utility;

import com.gallavio.mockemail.domain.Constants;

import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import javax.mail.Flags;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Converts a message to the XML form kept in a message file, and reads such a
 * file back: one child element of the root a value.
 */
public class XmlHelper {

    /**
     * Returns the XML text of the message: the whole MIME text, the four
     * stored flags and the dates that are known.
     *
     * @param message the message to convert.
     *
     * @return the XML text, declared in the default charset that the file is
     *         written with.
     */
    public static String messageToXml(MimeMessage message) throws MessagingException {
        try {
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = document.createElement(Constants.ROOT_TAG);
            document.appendChild(root);

            addElement(root, Constants.EMAILITEM, MimeMessageHelper.toString(message));
            addElement(root, Constants.READ,      "" + message.isSet(Flags.Flag.SEEN));
            addElement(root, Constants.REPLIED,   "" + message.isSet(Flags.Flag.ANSWERED));
            addElement(root, Constants.DELETED,   "" + message.isSet(Flags.Flag.DELETED));
            addElement(root, Constants.FLAGGED,   "" + message.isSet(Flags.Flag.FLAGGED));
            addElement(root, Constants.CREATED,   MimeMessageHelper.getCreated(message));
            addElement(root, Constants.MODIFIED,  MimeMessageHelper.getModified(message));
            addElement(root, Constants.RECEIVED,  MimeMessageHelper.getReceived(message));

            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, Charset.defaultCharset().name());
            StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource(document), new StreamResult(writer));
            return writer.toString();
        } catch (ParserConfigurationException | TransformerException ex) {
            throw new MessagingException("An error occurred converting message to xml.", ex);
        }
    }

    /**
     * Maps the name of each child element of the root to its text; the root
     * name is put under <code>Constants.ROOT_NAME</code>.
     *
     * @param source the XML to read, closed afterwards.
     *
     * @return the values read.
     */
    public static Map<String, String> xmlToHashMap(InputStream source) throws Exception {
        Document document;
        try {
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(source);
        } finally {
            source.close();
        }
        Element root = document.getDocumentElement();

        Map<String, String> result = new HashMap<String, String>();
        result.put(Constants.ROOT_NAME, root.getTagName());
        for (Node child = root.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                result.put(child.getNodeName(), child.getTextContent());
            }
        }
        return result;
    }

    private static void addElement(Element parent, String name, String value) {
        if (value != null) {
            Element element = parent.getOwnerDocument().createElement(name);
            element.setTextContent(value);
            parent.appendChild(element);
        }
    }
}
