/*
 * Parses query XML text with a default JAXP DocumentBuilder and hands the document's root element
 * to XmlQuery.parse, which builds the query model from it.
 */
package com.ixreto.search.criteria.query;

import com.ixreto.search.criteria.XmlQuery;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Reads a stored search XML string back into the query model.
 */
public class QueryParser {
    /**
     * @param xml The xmlquery text.
     * @return The query, or <code>null</code> if the root element is not xmlquery.
     */
    public static XmlQuery parse(String xml) throws ParserConfigurationException, SAXException, IOException {
        // The text is read through a StringReader, so no byte-level encoding detection applies.
        // Malformed XML reaches the caller as SAXException, and the result is whatever
        // XmlQuery.parse returns for the root.
        return XmlQuery.parse(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(xml))).getDocumentElement());
    }
}
