/*
 * Turns an XmlQuery into XML text. It builds an empty DOM document and lets the query append its
 * own root element through toElement. It then serialises the document with a JAXP identity
 * Transformer into a byte buffer and decodes that buffer as UTF-8.
 */
package com.ixreto.search.criteria;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * Serialises the search criteria to the XML text sent to the server and stored in saved searches.
 */
public class SearchXmlBuilder {
    /**
     * Renders the query as an XML string.
     * @param query The query.
     * @return The XML text of the xmlquery element.
     */
    public static String toXml(XmlQuery query) throws TransformerException, IOException, ParserConfigurationException {
        // A null query fails at once with IllegalArgumentException, before any document is built.
        if (query == null) {
            throw new IllegalArgumentException("query");
        }
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        doc.appendChild(query.toElement(doc));
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        // Leaving out the declaration makes the text start directly at the query's root element.
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The finally closes the buffer even when transform throws; closing a
        // ByteArrayOutputStream does not discard its bytes, so toString below still works.
        try {
            transformer.transform(new DOMSource(doc), new StreamResult(out));
        } finally {
            out.close();
        }
        // Decoding as UTF-8 matches the ENCODING property above, so non-ASCII text in the criteria
        // comes back unchanged.
        return out.toString("UTF-8");
    }
}
