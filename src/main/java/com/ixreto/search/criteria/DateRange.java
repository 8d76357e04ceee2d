package com.ixreto.search.criteria;

import java.util.Date;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Class representing a date range.
 */
public class DateRange {

    /**
     * The formatter used to parse and print the dates.
     */
    private static final DateTimeFormatter DATE_FORMAT =
            ISODateTimeFormat.dateTimeNoMillis();

    /**
     * The value indicating the date field.
     */
    private final String select;

    /**
     * The start of the date range.
     */
    private final Date from;

    /**
     * The end of the date range.
     */
    private final Date to;

    // ------------------------------------------------------------------------

    /**
     * Constructor.
     * @param select The select value.
     * @param from The start of the date range.
     * @param to The end of the date range.
     */
    public DateRange(String select, Date from, Date to) {
        this.select = select;
        this.from = from;
        this.to = to;
    }

    /**
     * Parses a new instance from the provided document section.
     * @param elem The date element.
     * @return The new instance, or <code>null</code> if the element did not
     *         represent a date element with a select attribute.
     */
    public static DateRange parse(Node elem) {
        DateRange result = null;

        // Determine the client time zone.
        long offset = TimeZone.getDefault().getRawOffset();
        // getRawOffset excludes daylight saving, so this is a fixed offset taken from the default
        // zone when parse runs.
        DateTimeZone zone = DateTimeZone.forOffsetMillis((int) offset);

        // Anything other than a date element yields null, as does one without a select attribute.
        // Dates are parsed even when select turns out to be missing.
        if (elem != null && "date".equals(elem.getNodeName())) {
            if (elem.hasAttributes()) {
                NamedNodeMap attribs = elem.getAttributes();
                if (attribs != null && attribs.getLength() > 0) {
                    Date datefrom = null;
                    Date dateto = null;

                    // Check for the 'to' attribute.
                    Node node = attribs.getNamedItem("to");
                    if (node != null) {
                        // There is a 'to' attribute; get the value.
                        String dateStr = node.getNodeValue();
                        // An empty attribute is treated like an absent one and leaves that end of
                        // the range null.
                        if (dateStr != null && dateStr.length() > 0) {
                            // Expects an ISO date-time with an offset and no milliseconds.
                            // parseDateTime throws IllegalArgumentException on other input, and it
                            // propagates out of parse.
                            DateTime dateTime = DATE_FORMAT.parseDateTime(dateStr);
                            dateTime = dateTime.withZone(zone);
                            dateto = dateTime.toDate();
                        }
                    }

                    // Check for the 'from' attribute
                    node = attribs.getNamedItem("from");
                    if (node != null) {
                        // There is a 'from' attribute; get the value.
                        String dateStr = node.getNodeValue();
                        if (dateStr != null && dateStr.length() > 0) {
                            DateTime dateTime = DATE_FORMAT.parseDateTime(dateStr);
                            dateTime = dateTime.withZone(zone);
                            datefrom = dateTime.toDate();
                        }
                    }

                    String select = null;
                    node = attribs.getNamedItem("select");
                    if (node != null) {
                        select = node.getNodeValue();
                        // No order between from and to is checked, and either may be null.
                        result = new DateRange(select, datefrom, dateto);
                    }
                }
            }
        }

        return result;
    }

    /**
     * @return The start of the date range.
     */
    public Date getFrom() {
        return this.from;
    }

    /**
     * @return The end of the date range.
     */
    public Date getTo() {
        return this.to;
    }

    /**
     * @return The select attribute.
     */
    public String getSelect() {
        return this.select;
    }

    /**
     * Renders the date range as an XML Element.
     * @return The document element representing the date range.
     */
    public Element toElement(Document doc) {
        Element elem = doc.createElement("date");
        elem.setAttribute("select", getSelect());

        if (getFrom() != null) {
            // print uses the formatter's zone. None is set on DATE_FORMAT, so this is Joda's
            // default zone.
            elem.setAttribute("from", DATE_FORMAT.print(getFrom().getTime()));
        }
        if (getTo() != null) {
            elem.setAttribute("to", DATE_FORMAT.print(getTo().getTime()));
        }

        return elem;
    }
}
