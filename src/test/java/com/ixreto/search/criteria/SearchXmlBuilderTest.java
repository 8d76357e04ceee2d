/*
 * Tests that SearchXmlBuilder.toXml writes an XmlQuery as XML with the expected elements and
 * attributes, and that QueryParser.parse reads that XML back into a query that writes out
 * identically. The helper builds a query with one mailbox and text, sent, date, docs and route
 * terms, and the first two tests vary only the sent and route terms. Most checks match fragments
 * rather than whole documents, so they fix the order within each fragment but not the whole
 * output.
 */
package com.ixreto.search.criteria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixreto.search.criteria.query.QueryParser;

import java.util.Collections;
import java.util.Date;

import org.junit.Test;

public class SearchXmlBuilderTest {

    /**
     * The date bounds are epoch milliseconds, and the lower one is checked again after parsing in
     * parsesWhatItWrites.
     */
    private static XmlQuery query(SentItems sent, Route route) {
        XmlQuery query = new XmlQuery();
        query.getMetadata().setMailboxes(Collections.singleton(new Mailbox("user@example.com")));
        MuseQuery muse = new MuseQuery();
        muse.setText(new TextQuery("invoice"));
        muse.setSent(sent);
        muse.setDate(new DateRange("custom", new Date(1700000000000L), new Date(1710000000000L)));
        muse.setDocs(new DocsCriteria("documents", "report"));
        muse.setRoute(route);
        query.setMuse(muse);
        return query;
    }

    @Test
    public void writesEachKindOfTerm() throws Exception {
        String xml = SearchXmlBuilder.toXml(query(new SentItems("from", "alice@example.com", "user@example.com"), new Route("any")));
        assertTrue(xml, xml.startsWith("<xmlquery><metadata "));
        assertTrue(xml, xml.contains("<mailbox include-aliases=\"true\">user@example.com</mailbox>"));
        assertTrue(xml, xml.contains("<return-field>subject</return-field>"));
        // This fragment fixes the order text, sent, date inside muse, and mailbox before select on
        // the sent element.
        assertTrue(xml, xml.contains("<muse><text>invoice</text><sent mailbox=\"user@example.com\" select=\"from\">alice@example.com</sent><date "));
        assertTrue(xml, xml.contains("<docs select=\"documents\">report</docs><route/></muse>"));
        // a sender term without text is written empty
        assertTrue(SearchXmlBuilder.toXml(query(new SentItems("from", "", "x"), new Route("inbound"))).contains("<sent/>"));
    }

    @Test
    public void parsesWhatItWrites() throws Exception {
        String xml = SearchXmlBuilder.toXml(query(new SentItems("to", "bob@example.com", "user@example.com"), new Route("outbound")));
        XmlQuery parsed = QueryParser.parse(xml);
        // The whole string is compared, so any element or attribute the parser drops or reorders
        // fails here.
        assertEquals(xml, SearchXmlBuilder.toXml(parsed));
        assertEquals(1700000000000L, parsed.getMuse().getDate().getFrom().getTime());
        // a stored search without return fields is written back as it was read
        String bare = xml.replaceAll("<return-fields>.*</return-fields>", "");
        // The greedy pattern removes everything from the first opening to the last closing
        // return-fields tag.
        assertEquals(bare, SearchXmlBuilder.toXml(QueryParser.parse(bare)));
        // A root other than xmlquery is expected to parse to null.
        assertNull(QueryParser.parse("<search/>"));
    }

    @Test
    public void writesFiltersAndPresetPeriod() throws Exception {
        XmlQuery query = new XmlQuery();
        query.setMuse(new MuseQuery());
        // A preset period with null bounds is expected as a select attribute alone, with no from
        // or to values.
        query.getMuse().setDate(new DateRange("last_year", null, null));
        query.getMetadata().setArchive(false);
        Mailbox box = new Mailbox("user@example.com");
        box.setExchangeFolderId("f1");
        query.getMetadata().setMailboxes(Collections.singleton(box));
        query.getMetadata().setSmartFolders(Collections.singleton("tag1"));
        String xml = SearchXmlBuilder.toXml(query);
        assertTrue(xml, xml.contains("<mailbox exchange-folder-id=\"f1\" include-aliases=\"true\">user@example.com</mailbox>"));
        assertTrue(xml, xml.contains("<smartfolders><smartfolder>tag1</smartfolder></smartfolders>"));
        // The test never sets active, yet it is expected as true next to the explicit archive
        // value.
        assertTrue(xml, xml.contains("active=\"true\" archive=\"false\""));
        assertTrue(xml, xml.endsWith("<muse><date select=\"last_year\"/></muse></xmlquery>"));
        // mailboxes of the given addresses replace the set
        query.getMetadata().setAddresses(Collections.singleton("ben@example.com"));
        // The expected mailbox has no exchange-folder-id, so the replaced mailbox does not keep
        // the f1 folder.
        assertTrue(SearchXmlBuilder.toXml(query).contains("<mailbox include-aliases=\"true\">ben@example.com</mailbox>"));
    }
}
