package com.ixreto.search.criteria;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Represents the &lt;route&gt; section of the search criteria document.
 */
public class Route {
    private final String select;

    /**
     * Constructor.
     * @param select The direction select attribute indicating whether
     * the route is inbound or outbound.
     */
    public Route(String select) {
        this.select = select;
    }

    /**
     * Parses a new instance from the provided document section.
     * @param elem The route element.
     * @return The new instance, or <code>null</code> if the element did not
     *         represent a route element.
     */
    public static Route parse(Node elem) {
        Route result = null;
        if (elem != null && "route".equals(elem.getNodeName())) {
            String select = null;
            if (elem.hasAttributes()) {
                NamedNodeMap attribs = elem.getAttributes();
                if (attribs != null && attribs.getLength() > 0) {
                    Node selectNode = attribs.getNamedItem("select");
                    if (selectNode != null) {
                        select = selectNode.getNodeValue();
                    }
                }
            }
            // A missing select attribute means "any", so every parsed route has a non-null select.
            if (select == null) {
                select = "any";
            }
            result = new Route(select);
        }
        return result;
    }

    /**
     * Gets the direction select attribute value.
     * @return The direction.
     */
    public String getSelect() {
        return this.select;
    }

    /**
     * Renders the route as an XML Element.
     * @return The document element representing the route.
     */
    public Element toElement(Document doc) {
        Element elem = doc.createElement("route");
        // "any" is omitted on output and restored by the default above on parsing. A null select
        // also writes no attribute.
        if (this.select != null && !"any".equals(this.select)) {
            elem.setAttribute("select", this.select);
        }
        return elem;
    }
}
