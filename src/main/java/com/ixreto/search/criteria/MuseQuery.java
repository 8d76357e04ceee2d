/*
 * Holds the optional criteria of a search request, at most one each of text, sent, date, docs and
 * route, and maps them to and from a <muse> element. parse dispatches each child by element name
 * to the matching type's parse, and toElement asks each criterion that is present to render
 * itself.
 */
package com.ixreto.search.criteria;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Represents the &lt;muse&gt; section of the search criteria document.
 */
public class MuseQuery {
    private SentItems sent = null;
    private DateRange date = null;
    private TextQuery text = null;
    private DocsCriteria docs = null;
    private Route route = null;

    /**
     * Parses a new instance from the provided document section.
     * @param elem The muse element.
     * @return The new instance, or <code>null</code> if the element did not
     *         represent a muse element.
     */
    public static MuseQuery parse(Node elem) {
        MuseQuery result = null;
        if (elem != null && "muse".equals(elem.getNodeName())) {
            result = new MuseQuery();
            if (elem.hasChildNodes()) {
                NodeList children = elem.getChildNodes();
                for (int i = 0; i < children.getLength(); ++i) {
                    Node node = children.item(i);
                    // Other node names, including whitespace text nodes, are ignored. A repeated
                    // criterion overwrites the earlier one, and a sub-parse that returns null,
                    // such as a date or docs element without a select attribute, clears any value
                    // already set.
                    if ("text".equals(node.getNodeName())) {
                        TextQuery text = TextQuery.parse(node);
                        result.setText(text);
                    } else if ("sent".equals(node.getNodeName())) {
                        // SentItems.parse returns an instance for any sent element, even one with
                        // no attributes or text.
                        SentItems sent = SentItems.parse(node);
                        result.setSent(sent);
                    } else if ("date".equals(node.getNodeName())) {
                        DateRange date = DateRange.parse(node);
                        result.setDate(date);
                    } else if ("docs".equals(node.getNodeName())) {
                        DocsCriteria docs = DocsCriteria.parse(node);
                        result.setDocs(docs);
                    } else if ("route".equals(node.getNodeName())) {
                        // Route.parse fills in "any" when select is missing and Route.toElement
                        // omits "any", so a missing select and an explicit "any" both parse to
                        // "any" and are written back without the attribute.
                        Route route = Route.parse(node);
                        result.setRoute(route);
                    }
                }
            }
        }

        return result;
    }

    public DateRange getDate() {
        return date;
    }

    public DocsCriteria getDocs() {
        return docs;
    }

    public Route getRoute() {
        return route;
    }

    public SentItems getSent() {
        return sent;
    }

    public TextQuery getText() {
        return text;
    }

    public void setDate(DateRange date) {
        this.date = date;
    }

    public void setDocs(DocsCriteria docs) {
        this.docs = docs;
    }

    public void setRoute(Route route) {
        this.route = route;
    }

    public void setSent(SentItems sent) {
        this.sent = sent;
    }

    public void setText(TextQuery text) {
        this.text = text;
    }

    /**
     * Renders the muse query as an XML Element.
     * @return The document element representing the muse query.
     */
    public Element toElement(Document doc) {
        // Children are always written in the order text, sent, date, docs, route, whatever order
        // they had in the parsed input; null criteria are left out.
        Element elem = doc.createElement("muse");
        if (getText() != null) {
            elem.appendChild(getText().toElement(doc));
        }
        if (getSent() != null) {
            elem.appendChild(getSent().toElement(doc));
        }
        if (getDate() != null) {
            elem.appendChild(getDate().toElement(doc));
        }
        if (getDocs() != null) {
            elem.appendChild(getDocs().toElement(doc));
        }
        if (getRoute() != null) {
            elem.appendChild(getRoute().toElement(doc));
        }
        return elem;
    }
}
