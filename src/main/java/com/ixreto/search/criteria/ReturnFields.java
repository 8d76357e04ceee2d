package com.ixreto.search.criteria;

import java.util.HashSet;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Represents the &lt;return-fields&gt; section of the search criteria document.
 */
public class ReturnFields {

    /**
     * Repeated fields are dropped, and output order follows HashSet iteration, not insertion.
     * getFields returns this set itself, so callers can modify it.
     */
    private final HashSet<ContactField> fields = new HashSet<ContactField>();

    /**
     * Parses a new instance from the provided document section.
     * @param elem The return-fields element.
     * @return The new instance, or <code>null</code> if the element did not
     *         represent a return-fields element.
     */
    static ReturnFields parse(Node elem) {
        ReturnFields result = null;
        if (elem != null && "return-fields".equals(elem.getNodeName())) {
            // An element with no return-field children yields an empty instance, not null.
            result = new ReturnFields();
            if (elem.hasChildNodes()) {
                NodeList children = elem.getChildNodes();
                for (int i = 0; i < children.getLength(); ++i) {
                    Node node = children.item(i);
                    if (node != null && "return-field".equals(node.getNodeName())) {
                        ContactField field = ContactField.fromValue(XmlUtils.getNodeText(node));
                        result.addField(field);
                    }
                }
            }
        }
        return result;
    }

    public void addField(ContactField field) {
        this.fields.add(field);
    }

    HashSet<ContactField> getFields() {
        return this.fields;
    }

    /**
     * Renders the return-fields section as an XML Element.
     * @return The document element representing the return-fields section.
     */
    public Element toElement(Document doc) {
        Element elem = doc.createElement("return-fields");
        for (ContactField field : getFields()) {
            Element rf = DomHelper.createTextElement(doc, "return-field", field.toString());
            elem.appendChild(rf);
        }
        return elem;
    }
}
