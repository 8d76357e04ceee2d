package com.ixreto.search.criteria;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Represents a &lt;docs&gt; section of a search criteria document.
 */
public class DocsCriteria {

    /**
     * The value indicating the document field to search.
     */
    private final String select;

    /**
     * The text to search for in matching fields as indicated by the 'select' attribute.
     */
    private final String text;

    /**
     * Constructor.
     * @param select The select attribute.
     * @param text The file text.
     */
    public DocsCriteria(String select, String text) {
        this.select = select;
        this.text = text;
    }

    /**
     * Parses a new instance from the provided document section.
     * @param elem The docs element.
     * @return The new instance, or <code>null</code> if the element did not
     *         represent a docs element with a select attribute.
     */
    public static DocsCriteria parse(Node elem) {
        DocsCriteria result = null;
        // Text is read first, but an instance is built only when a select attribute exists;
        // otherwise null. Text is the first child's value and is null for an empty element.
        if (elem != null && "docs".equals(elem.getNodeName())) {
            String fileText = XmlUtils.getNodeText(elem);
            String select = null;
            if (elem.hasAttributes()) {
                NamedNodeMap attribs = elem.getAttributes();
                if (attribs != null && attribs.getLength() > 0) {
                    Node selectNode = attribs.getNamedItem("select");
                    if (selectNode != null) {
                        select = selectNode.getNodeValue();
                        result = new DocsCriteria(select, fileText);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Gets the text associated with the docs section.
     * @return The text for the docs section of the query.
     */
    public String getText() {
        return this.text;
    }

    /**
     * Gets the value indicating the document field to search.
     * @return the value indicating the document field to search.
     */
    public String getSelect() {
        return this.select;
    }

    /**
     * Renders the docs criteria as an XML Element.
     * @return The document element representing the docs criteria.
     */
    public Element toElement(Document doc) {
        Element elem = doc.createElement("docs");
        elem.setAttribute("select", getSelect());
        // A null text produces an element with no child, which parses back to null text.
        if (this.text != null) {
            elem.appendChild(doc.createTextNode(this.text));
        }
        return elem;
    }
}
