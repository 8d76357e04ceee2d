package com.ixreto.search.criteria;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The root of the search criteria document.
 */
public class XmlQuery {
    /**
     * This default Metadata is completed with return fields by the constructor.
     */
    private Metadata metadata = new Metadata();
    private MuseQuery muse = null;

    /**
     * Constructor (populates default list of return fields).
     */
    public XmlQuery() {
        // Only instances built here get the default return fields. A metadata element parsed later
        // replaces them.
        initDefaultReturnFields();
    }

    /**
     * Sets the default return fields on the metadata.
     */
    private void initDefaultReturnFields() {
        ReturnFields fields = new ReturnFields();
        fields.addField(ContactField.ID);
        fields.addField(ContactField.ATTACHMENT_COUNT);
        fields.addField(ContactField.RECEIVE_DATE);
        fields.addField(ContactField.DISPLAY_FROM);
        fields.addField(ContactField.SIZE);
        fields.addField(ContactField.SMASH);
        fields.addField(ContactField.STATUS);
        fields.addField(ContactField.SUBJECT);
        fields.addField(ContactField.DISPLAY_TO);
        fields.addField(ContactField.ROUTING);
        fields.addField(ContactField.MESSAGE_ID);
        fields.addField(ContactField.IS_CCM);
        fields.addField(ContactField.EXPIRY_DATE);
        getMetadata().setReturnFields(fields);
    }

    /**
     * Parses a new instance from the provided document section.
     * @param elem The xmlquery element.
     * @return The new instance, or <code>null</code> if the element did not
     *         represent a xmlquery element.
     */
    public static XmlQuery parse(Node elem) {
        XmlQuery result = null;
        if (elem != null && "xmlquery".equals(elem.getNodeName())) {
            result = new XmlQuery();
            if (elem.hasChildNodes()) {
                NodeList children = elem.getChildNodes();
                for (int i = 0; i < children.getLength(); ++i) {
                    Node childNode = children.item(i);
                    // A later muse or metadata element replaces an earlier one. Other children,
                    // including text nodes, are ignored.
                    if ("muse".equals(childNode.getNodeName())) {
                        result.setMuse(MuseQuery.parse(childNode));
                    } else if ("metadata".equals(childNode.getNodeName())) {
                        // This replaces the default metadata along with its default return fields.
                        // Parsed metadata without a return-fields child is written back without
                        // one.
                        result.setMetadata(Metadata.parse(childNode));
                    }
                }
            }
        }
        return result;
    }

    public Metadata getMetadata() {
        return metadata;
    }

    public MuseQuery getMuse() {
        return muse;
    }

    public void setMetadata(Metadata metadata) {
        this.metadata = metadata;
    }

    public void setMuse(MuseQuery muse) {
        this.muse = muse;
    }

    /**
     * Renders the xmlquery as an XML Element.
     * @return The document element representing the xmlquery element.
     */
    public Element toElement(Document doc) {
        Element elem = doc.createElement("xmlquery");
        // Metadata is always written before muse.
        if (getMetadata() != null) {
            elem.appendChild(getMetadata().toElement(doc));
        }
        if (getMuse() != null) {
            elem.appendChild(getMuse().toElement(doc));
        }
        return elem;
    }
}
