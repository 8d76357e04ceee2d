package com.ixreto.search.criteria;

import org.w3c.dom.Node;

/**
 * Utilities for handling the XML.
 */
public class XmlUtils {
    /**
     * Extracts the text associated with an XML node.
     * @param node The XML node.
     * @return The value of the first child node, if any.
     */
    public static String getNodeText(Node node) {
        String text = null;
        // node must not be null. Only the first child is read: an element child gives null, and
        // mixed content returns only its first segment.
        if (node.hasChildNodes()) {
            Node textChild = node.getFirstChild();
            text = textChild.getNodeValue();
        }
        return text;
    }
}
