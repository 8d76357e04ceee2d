package com.ixreto.search.criteria;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Represents the &lt;text&gt; section of the search criteria document.
 */
public class TextQuery {
    private final String text;

    /**
     * Constructor.
     * @param text The text to search for.
     */
    public TextQuery(String text) {
        this.text = text;
    }

    /**
     * Parses a new instance from the provided document section.
     * @param elem The text element.
     * @return The new instance, or <code>null</code> if the element did not
     *         represent a text element.
     */
    public static TextQuery parse(Node elem) {
        TextQuery result = null;
        // Any text element yields an instance; text is null when the element has no children.
        if (elem != null && "text".equals(elem.getNodeName())) {
            String fileText = XmlUtils.getNodeText(elem);
            result = new TextQuery(fileText);
        }
        return result;
    }

    /**
     * Gets the text associated with the text section.
     * @return The text for the text section of the query.
     */
    public String getText() {
        return this.text;
    }

    /**
     * Renders the text query as an XML Element.
     * @return The document element representing the text query.
     */
    public Element toElement(Document doc) {
        Element elem = doc.createElement("text");
        // A null text is written as an empty text node, so the element always has one child.
        elem.appendChild(doc.createTextNode(this.text == null ? "" : this.text));
        return elem;
    }
}
