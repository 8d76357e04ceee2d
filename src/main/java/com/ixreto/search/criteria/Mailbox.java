package com.ixreto.search.criteria;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Represents the &lt;mailbox&gt; section of the search criteria document.
 */
public class Mailbox {
	/**
	 * Defaults to true; parse changes it only when include-aliases is present.
	 */
	private boolean includeAliases = true;
	private String exchangeFolderId = null;
	private final String name;

	// ------------------------------------------------------------------------

    /**
     * Constructor.
     * @param name The name of the mailbox.
     */
    public Mailbox(String name) {
        this.name = name;
    }

    /**
     * Parses a new instance from the provided document section.
     * @param elem The mailbox element.
     * @return The new instance, or <code>null</code> if the element did not
     *         represent a mailbox element.
     */
    public static Mailbox parse(Node elem) {
        Mailbox result = null;
        if (elem != null && "mailbox".equals(elem.getNodeName())) {
            // The name is the first child's value, null for an empty element. toElement writes a
            // null name as empty text.
            result = new Mailbox(XmlUtils.getNodeText(elem));
            if (elem.hasAttributes()) {
                Node node =elem.getAttributes().getNamedItem("include-aliases");
                if (node != null) {
                    String aliases = node.getNodeValue();
                    // Only the exact, case-sensitive value "true" keeps aliases; "TRUE" or "yes"
                    // turn them off.
                    result.setIncludeAliases("true".equals(aliases));
                }
                node = elem.getAttributes().getNamedItem("exchange-folder-id");
                if (node != null) {
                    result.setExchangeFolderId(node.getNodeValue());
                }
            }
        }
        return result;
    }

    public boolean isIncludeAliases() {
        return includeAliases;
    }

    public String getName() {
        return name;
    }

    public String getExchangeFolderId() {
        return exchangeFolderId;
    }

    public void setIncludeAliases(boolean includeAliases) {
        this.includeAliases = includeAliases;
    }

    public void setExchangeFolderId(String exchangeFolderId) {
        this.exchangeFolderId = exchangeFolderId;
    }

    /**
     * Renders the mailbox as an XML Element.
     * @return The document element representing the mailbox.
     */
    public Element toElement(Document doc) {
        Element elem = DomHelper.createTextElement(doc, "mailbox", getName());
        elem.setAttribute("include-aliases", isIncludeAliases() ? "true" : "false");
        // An empty folder id is not written, so it parses back as null.
        if (getExchangeFolderId() != null && getExchangeFolderId().length() > 0) {
            elem.setAttribute("exchange-folder-id", getExchangeFolderId());
        }
        return elem;
    }
}
