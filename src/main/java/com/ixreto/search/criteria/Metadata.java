/*
 * Holds the paging, scope and filter settings of a search request and converts them to and from a
 * <metadata> DOM element. parse reads the attributes into the scalar fields, then walks the
 * children, handing each mailbox to Mailbox.parse and the return-fields section to
 * ReturnFields.parse. toElement writes the same pieces back as child elements and attributes.
 * Fields start at the defaults below, so any attribute or child missing from the input keeps its
 * default. The filter sets stay null until a matching non-empty child or a setter provides them.
 */
package com.ixreto.search.criteria;

import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Represents the &lt;metadata&gt; section of the search criteria document.
 */
public class Metadata {
    private boolean active = true;
    private boolean archive = true;
    /**
     * Unlike the scalar defaults beside them, mailboxes, smartFolders and returnFields start null;
     * hasFilters and toElement treat null and empty the same way.
     */
    private Set<Mailbox> mailboxes;
    private Set<String> smartFolders;
    private String queryType = "emailarchive";
    private ReturnFields returnFields;
    private int pageSize = 25;
    private int startRow = 0;
    //<metadata query-type="emailarchive" page-size="25" startrow="0" archive="true" active="true">

    // ------------------------------------------------------------------------

    /**
     * Parses a new instance from the provided document section.
     * @param elem The metadata element.
     * @return The new instance, or <code>null</code> if the element did not
     *         represent a metadata element.
     */
    public static Metadata parse(Node elem) {
        Metadata result = null;
        if (elem != null && "metadata".equals(elem.getNodeName())) {
             result = new Metadata();
            if (elem.hasAttributes()) {
                NamedNodeMap attribs = elem.getAttributes();
                Node node = attribs.getNamedItem("query-type");
                if (node != null) {
                    result.setQueryType(node.getNodeValue());
                }
                node = attribs.getNamedItem("page-size");
                if (node != null) {
                    // Integer.valueOf throws NumberFormatException for a non-numeric value such as
                    // "ten", so a malformed page-size or startrow aborts the whole parse.
                    result.setPageSize(Integer.valueOf(node.getNodeValue()));
                }
                node = attribs.getNamedItem("startrow");
                if (node != null) {
                    result.setStartRow(Integer.valueOf(node.getNodeValue()));
                }
                node = attribs.getNamedItem("archive");
                if (node != null) {
                    // Only the exact lowercase string "true" gives true; "TRUE" or "yes" set
                    // false, while an absent attribute keeps the default true.
                    result.setArchive("true".equals(node.getNodeValue()));
                }
                node = attribs.getNamedItem("active");
                if (node != null) {
                    result.setActive("true".equals(node.getNodeValue()));
                }
            }
            if (elem.hasChildNodes()) {
                NodeList children = elem.getChildNodes();
                for (int i = 0; i < children.getLength(); ++i) {
                    Node node = children.item(i);
                    if (node != null) {
                        // A smartfolders or mailboxes element with no children is skipped, which
                        // leaves the set null rather than empty; a repeated section replaces the
                        // set built from an earlier one.
                        if ("smartfolders".equals(node.getNodeName()) && node.hasChildNodes()) {
                            NodeList list = node.getChildNodes();
                            Set<String> list2 = new HashSet<String>();
                            for (int j = 0; j < list.getLength(); ++j) {
                                Node child = list.item(j);
                                if (child != null && child.getNodeType() == Node.ELEMENT_NODE) {
                                    // Only element children are read. Equal strings
                                    // collapse in the HashSet.
                                    list2.add(XmlUtils.getNodeText(child));
                                }
                            }
                            result.setSmartFolders(list2);
                        } else if ("mailboxes".equals(node.getNodeName()) && node.hasChildNodes()) {
                            NodeList list = node.getChildNodes();
                            Set<Mailbox> list2 = new HashSet<Mailbox>();
                            for (int j = 0; j < list.getLength(); ++j) {
                                Node child = list.item(j);
                                if (child != null) {
                                    // Whitespace text nodes and other non-mailbox children make
                                    // Mailbox.parse return null, so they are dropped. Mailbox
                                    // defines no equals, so two entries with the same name both
                                    // stay in the set.
                                    Mailbox mailbox = Mailbox.parse(child);
                                    if (mailbox != null) {
                                        list2.add(mailbox);
                                    }
                                }
                            }
                            result.setMailboxes(list2);
                        } else if ("return-fields".equals(node.getNodeName())) {
                            // The XmlQuery default return fields are not kept here; a metadata
                            // element without return-fields leaves returnFields null.
                            ReturnFields fields = ReturnFields.parse(node);
                            if (fields != null) {
                                result.setReturnFields(fields);
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    public Set<Mailbox> getMailboxes() {
        return mailboxes;
    }

    String getQueryType() {
        return queryType;
    }

    ReturnFields getReturnFields() {
        return returnFields;
    }

    int getPageSize() {
        return pageSize;
    }

    public Set<String> getSmartFolders() {
        return smartFolders;
    }

    int getStartRow() {
        return startRow;
    }

    boolean isActive() {
        return active;
    }

    /**
     * True when at least one mailbox or smart folder is set; a null set counts as empty.
     */
    public boolean hasFilters() {
        return (this.mailboxes != null && this.mailboxes.size() > 0) ||
               (this.smartFolders != null && this.smartFolders.size() > 0);
    }

    boolean isArchive() {
        return archive;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setArchive(boolean archive) {
        this.archive = archive;
    }

    public void setMailboxes(Set<Mailbox> mailboxes) {
        this.mailboxes = mailboxes;
    }

    void setQueryType(String queryType) {
        this.queryType = queryType;
    }

    void setReturnFields(ReturnFields returnFields) {
        this.returnFields = returnFields;
    }

    /**
     * Searches the mailboxes of the given addresses.
     */
    public void setAddresses(Set<String> addresses) {
        // Each address becomes a Mailbox with aliases included and no folder id, and the result
        // replaces any existing mailboxes. The set must not be null, because the loop dereferences
        // it.
        Set<Mailbox> boxes = new HashSet<Mailbox>();
        for (String address : addresses) {
            boxes.add(new Mailbox(address));
        }
        setMailboxes(boxes);
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public void setSmartFolders(Set<String> smartFolders) {
        this.smartFolders = smartFolders;
    }

    void setStartRow(int startRow) {
        this.startRow = startRow;
    }

    /**
     * Renders the metadata as an XML Element.
     * @return The document element representing the metadata.
     */
    public Element toElement(Document doc) {
        Element elem = doc.createElement("metadata");
        // A null or empty set produces no wrapper element. HashSet iteration means the child order
        // is not fixed and can differ from the parsed input.
        if (getMailboxes() != null && getMailboxes().size() > 0) {
            Element mbs = doc.createElement("mailboxes");
            for (Mailbox mailbox : getMailboxes()) {
                mbs.appendChild(mailbox.toElement(doc));
            }
            elem.appendChild(mbs);
        }
        if (getSmartFolders() != null && getSmartFolders().size() > 0) {
            Element sfs = doc.createElement("smartfolders");
            for (String smartFolderId : getSmartFolders()) {
                Element sf = DomHelper.createTextElement(doc, "smartfolder", smartFolderId);
                sfs.appendChild(sf);
            }
            elem.appendChild(sfs);
        }
        if (getReturnFields() != null) {
            elem.appendChild(getReturnFields().toElement(doc));
        }

        // Attributes are written even when they hold defaults, so parsing the output restores the
        // same scalar values; for example page-size "25" reads back as 25.
        elem.setAttribute("query-type", getQueryType());
        elem.setAttribute("page-size", String.format("%d", getPageSize()));
        elem.setAttribute("startrow", String.format("%d", getStartRow()));
        elem.setAttribute("archive", isArchive() ? "true" : "false");
        elem.setAttribute("active", isActive() ? "true" : "false");
        return elem;
    }
}
