package com.ixreto.search.criteria;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Helper functions for DOM constructs.
 */
public class DomHelper {
    /**
     * Creates an element with the provided name and value.
     * @param doc The document.
     * @param tagName The name of the element.
     * @param value The value for the element.
     * @return The new element.
     */
    public static Element createTextElement(Document doc, String tagName, String value) {
        Element element = doc.createElement(tagName);
        // A null value becomes an empty text node. The element always has exactly one child, and
        // getNodeText on it returns "" rather than null.
        if (value == null) {
            value = "";
        }
        element.appendChild(doc.createTextNode(value));
        return element;
    }
}
