package com.ixreto.search.criteria;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Represents the &lt;sent&gt; section of the search criteria document.
 */
public class SentItems {
    private final String select;
    private final String text;
    private final String mailbox;

    /**
     * Constructor.
     * @param select The select attribute indicating the field to search.
     * @param text The text to search for in matching fields as indicated by the 'select' attribute.
     * @param mailbox The sent mailbox.
     */
    public SentItems(String select, String text, String mailbox) {
        this.select = select;
        this.text = text;
        this.mailbox = mailbox;
    }

    /**
     * Parses a new instance from the provided document section.
     * @param elem The sent element.
     * @return The new instance, or <code>null</code> if the element did not
     *         represent a sent element.
     */
    public static SentItems parse(Node elem) {
        SentItems result = null;
        // Unlike docs and date, a sent element always yields an instance. select, mailbox and text
        // may each be null.
        if (elem != null && "sent".equals(elem.getNodeName())) {
            String sentText = XmlUtils.getNodeText(elem);
            String select = null;
            String mailbox = null;
            if (elem.hasAttributes()) {
                NamedNodeMap attribs = elem.getAttributes();
                if (attribs != null && attribs.getLength() > 0) {
                    Node selectNode = attribs.getNamedItem("select");
                    if (selectNode != null) {
                        select = selectNode.getNodeValue();
                    }
                    Node mailboxNode = attribs.getNamedItem("mailbox");
                    if (mailboxNode != null) {
                        mailbox = mailboxNode.getNodeValue();
                    }
                }
            }
            result = new SentItems(select, sentText, mailbox);
        }
        return result;
    }

    /**
     * Gets the mailbox associated with the sent section.
     * @return The mailbox.
     */
    public String getMailbox() {
        return this.mailbox;
    }

    /**
     * Gets the text associated with the sent section.
     * @return The text for the sent section of the query.
     */
    public String getText() {
        return this.text;
    }

    /**
     * What is the 'select' attribute?
     * @return The 'select' attribute.
     */
    public String getSelect() {
        return this.select;
    }

    /**
     * Renders the sent items as an XML Element.
     * @return The document element representing the sent items.
     */
    public Element toElement(Document doc) {
        Element elem = doc.createElement("sent");
        // Attributes and text are written only when text is non-empty. Otherwise an empty sent
        // element is written, and select and mailbox are dropped.
        if (getText() != null && getText().length() > 0) {
            if (getSelect() != null) {
                elem.setAttribute("select", getSelect());
            }
            if (getMailbox() != null) {
                elem.setAttribute("mailbox", getMailbox());
            }
            elem.appendChild(doc.createTextNode(getText()));
        }
        return elem;
    }
}
