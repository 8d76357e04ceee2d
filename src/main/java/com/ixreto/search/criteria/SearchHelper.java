/*
 * Helpers that turn fetched message batches and saved queries into search results for display.
 * collectContacts copies an existing contact list and appends deduplicated address entries from
 * each full message. findBySubject and filterSavedSearches keep items whose text contains the
 * whole query, or its words in order, through matchesAllTerms. groupByKind and groupByTerms build
 * one ContactMatch per display name through addToGroup, then return the groups sorted by name.
 * Each method builds and returns a new list and keeps no state between calls.
 */
package com.ixreto.search.criteria;

import com.ixreto.account.MessageInfo;
import com.ixreto.android.uem2.application.rest.response.AddressResponse;
import com.ixreto.android.uem2.application.rest.response.FetchMessageBatchResponse;
import com.ixreto.android.uem2.application.rest.response.MessageDetailResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class SearchHelper {
    
    /**
     * Adds newcontact unless an entry is the same object, or has the same sender ignoring case and
     * either the same recipient ignoring case or both recipients pass StringUtils.isEmpty. A null sender on
     * either side never matches, since equalsIgnoreCase(null) is false, so such entries are only
     * kept out when they are the same object. A null list or contact does nothing.
     */
    private static void addUnique(List<MessageInfo> aggregate, MessageInfo newcontact) {
        if( newcontact != null && aggregate != null) {
            boolean isNewContact = true;
            for( MessageInfo current: aggregate) {
                if( current == newcontact) {
                    isNewContact = false;
                }
                else if( current.getSender() != null && current.getSender().equalsIgnoreCase(newcontact.getSender())) {
                    if(( StringUtils.isEmpty( current.getRecipient()) && StringUtils.isEmpty( newcontact.getRecipient()))
                        || (current.getRecipient() != null && current.getRecipient().equalsIgnoreCase(newcontact.getRecipient()))) {
                        isNewContact = false;
                    }
                }
                // Stops at the first duplicate, since one is enough to reject the new entry.
                if( isNewContact == false) {
                    break;
                }
            }
            if( isNewContact == true) {
                aggregate.add(newcontact);
            }
        }
    }
    
    /**
     * Maps an address to a contact entry: the email goes into the sender slot and the display name
     * into the recipient slot, so addUnique deduplicates on email plus display name.
     */
    private static MessageInfo toContact( AddressResponse contact) {
        MessageInfo smashContact = new MessageInfo();

        smashContact.setSender(contact.getEmailAddress());
        smashContact.setRecipient(contact.getDisplayableName());

        return smashContact;
    }

    /**
     * Returns a new list holding aggregate's entries followed by the new contacts; the aggregate
     * list itself is not changed, though its entries are shared. Null responses, null messages and
     * messages that are not full are skipped.
     */
    public static List<MessageInfo> collectContacts( List<MessageInfo> aggregate, List<FetchMessageBatchResponse> responses) {
        
        List<MessageInfo> newList = new ArrayList<MessageInfo>();

        if( aggregate != null) {
            newList.addAll(aggregate);
        }
        if( responses != null) {
            for( int i=0, count=responses.size(); i < count; i++) {
                FetchMessageBatchResponse response = responses.get(i);
                Iterator<AddressResponse> iterator;
                if( response == null ) {
                    continue;
                }
                MessageDetailResponse message = response.getMessage();
                if( message == null ) {
                    continue;
                }
                if( !message.isFullMessage()) {
                    continue;
                }

                // Contacts go in envelope-sender, To, Cc, Bcc order; an address already present
                // with the same display name is skipped, while the same address with a different
                // display name is added again.
                addUnique( newList, toContact( message.getEnvelopeFromAddress()));

                if( message.getTo() != null) {
                    iterator = message.getTo().iterator();
                    while( iterator.hasNext()) {
                        addUnique( newList, toContact( iterator.next()));
                    }
                }
                if( message.getCc() != null) {
                    iterator = message.getCc().iterator();
                    while( iterator.hasNext()) {
                        addUnique( newList, toContact( iterator.next()));
                    }
                }
                if( message.getBcc() != null) {
                    iterator = message.getBcc().iterator();
                    while( iterator.hasNext()) {
                        addUnique( newList, toContact( iterator.next()));
                    }
                }
            }
        }

        return newList;
    }

    // Match on term-by-term basis: each term is searched from the position of the previous match
    public static boolean matchesAllTerms(String[] terms, String value)
    {
        int termsCount = terms.length;

        // Lower-casing the value here, and each term below, makes the match ignore case.
        value = value.toLowerCase();
        // An empty term array or an empty value never matches.
        if( termsCount<=0 || value.length()<=0 ) {
            return false;
        }

        // Starts at -1, which indexOf treats as 0. After each hit position stays at the start of
        // that match, not its end, so the next term may overlap it. Example: terms [quarterly,
        // report] on "Report: quarterly" fail, because "report" is not found from offset 8, while
        // "quarterly report" finds 0 and then 10 and passes.
        int position = -1;
        for( String term : terms ) {
            position = value.indexOf(term.toLowerCase(), position);
            if( position == -1 ) {
                break;
            }
        }

        return position != -1;
    }

    /**
     * Returns an empty list for a null term, a null or empty batch list, a prefix other than
     * subject:, or empty term text; otherwise messages keep their batch order.
     */
    public static ArrayList<MessageDetailResponse> findBySubject(QueryTerm term, List<FetchMessageBatchResponse> responseList)
    {
        ArrayList<MessageDetailResponse>  subjectMatched = new ArrayList<MessageDetailResponse>();

        if( term == null || responseList == null || responseList.size() <= 0 ) {
            return subjectMatched;
        }

        String prefix = term.getPrefix();

        if( prefix != null && term.isPrefix("subject:") == false ) {
            return subjectMatched;
        }

        // prefix now holds the term's text for that prefix, not the prefix itself.
        prefix = term.textFor(prefix);
        if( prefix == null || prefix.length()<=0) {
            return subjectMatched;
        }

        // Splitting on single whitespace characters lets doubled spaces give empty tokens, which
        // indexOf finds at the current position, so they never cause a miss.
        String[] prefixTerms = prefix.trim().split("\\s");
        for( int i=0, count=responseList.size(); i<count; i++ ) {
            FetchMessageBatchResponse response = responseList.get(i);
            MessageDetailResponse     message;
            String                    subject;

            if( response == null ) {
                continue;
            }

            message = response.getMessage();
            if( message == null ) {
                continue;
            }

            subject = message.getSubject();
            if( subject == null || subject.length()<=0 ) {
                continue;
            }
            // A subject matches when it contains the whole text ignoring case, or else holds each
            // word in order; for example text "budget review" matches "Budget: final review"
            // through the ordered words though not as one string.
            if( subject.toLowerCase().contains(prefix.toLowerCase()) ||
                    matchesAllTerms(prefixTerms, subject)) {
                subjectMatched.add(message);
            }
        }

        return subjectMatched;
    }

    /**
     * Keeps saved queries whose muse text, participant value (through toString) or attachment
     * filter text matches the term text the way matchesText does, in source order. An empty source
     * or empty term text gives an empty list.
     */
    public static List<XmlQuery> filterSavedSearches(final QueryTerm term, final List<XmlQuery> source)
    {
        String                queryText;
        String[]              queryTerms;
        List<XmlQuery>        matchingQueries = new ArrayList<XmlQuery>();

        if( source.size() <= 0 ) {
            return matchingQueries;
        }

        queryText = term.textFor(null);
        if( queryText.length()<= 0 ) {
            return matchingQueries;
        }

        // Unlike findBySubject, a run of whitespace counts as one separator here.
        queryTerms = queryText.split("\\s+");
        for( XmlQuery query : source ) {
            // A query matches on its text, or else on its participants or its attachment filter
            boolean isMatch = query.getMuse() != null && matchesText(queryText, queryTerms, query.getMuse().getText().getText());
            if( !isMatch ) {
                MuseQuery muse = query.getMuse();
                if( muse != null ) {
                    isMatch = matchesText(queryText, queryTerms, muse.getText().getText())
                    || (muse.getSent() != null && matchesText(queryText, queryTerms, muse.getSent().toString()))
                    || (muse.getDocs() != null && matchesText(queryText, queryTerms, muse.getDocs().getText()));
                }
            }
            if( isMatch == true ) {
                matchingQueries.add( query );
            }
        }

        return matchingQueries;
    }

    /**
     * Both strings must be non-empty; then the value must contain the whole query text ignoring
     * case, or contain each term in order.
     */
    private static boolean matchesText(String queryText, String[] queryTerms, String value)
    {
        return queryText.length()>0 && value.length()>0 &&
                (value.toLowerCase().contains(queryText.toLowerCase()) || matchesAllTerms(queryTerms, value));
    }

    /**
     * The first match for a display name becomes that group's entry; later matches with the same
     * name only add their message's sender email to it and are otherwise dropped. A null match is
     * ignored.
     */
    private static void addToGroup(Map<String, ContactMatch> groups, MessageInfo message, ContactMatch match)
    {
        if( match != null ) {
            String group = match.getDisplayName();
            ContactMatch scratch = groups.get(group);

            // Merge into an existing group of the same name
            if( scratch != null ) {
                scratch.addEmail(message.getSender());
            }
            else {
                groups.put(group, match);
            }
        }
    }

    /**
     * Orders groups by name upper-cased in the English locale, so the order ignores case and does
     * not depend on the device locale; "adam", "Bob", "carl" sort in that order.
     */
    private static ArrayList<ContactMatch> sortedByName(Map<String,ContactMatch> groups)
    {
        Comparator comparator = new Comparator<ContactMatch>() {
            @Override
            public int compare(ContactMatch lhs, ContactMatch rhs) {
                return lhs.name.toUpperCase(Locale.ENGLISH).compareTo(rhs.name.toUpperCase(Locale.ENGLISH));
            }
        };
        ArrayList<ContactMatch> sorted = new ArrayList<ContactMatch>(groups.values());
        Collections.sort(sorted, comparator);
        return sorted;
    }

    /**
     * An empty message list or kind 0 gives an empty list; otherwise each message becomes a match
     * for the given kind, grouped by display name and sorted.
     */
    public List<ContactMatch> groupByKind(List<MessageInfo> messages, int kind)
    {
        ArrayList<ContactMatch> sorted = new ArrayList<ContactMatch>();

        if( messages.size() <= 0 || kind == 0 ) {
            return sorted;
        }

        Map<String, ContactMatch> groups = new HashMap<String, ContactMatch>();
        ContactMatch              match;
        for( MessageInfo info : messages ) {
            match = ContactMatch.fromContact(info, kind);
            addToGroup(groups, info, match);
        }

        sorted = sortedByName(groups);

        return sorted;
    }

    /**
     * Each message is matched against the whole term text and its whitespace-separated words;
     * messages without a match are left out of the groups.
     */
    public List<ContactMatch> groupByTerms(List<MessageInfo> messages, QueryTerm term)
    {
        ArrayList<ContactMatch> sorted = new ArrayList<ContactMatch>();

        if( messages.size() <= 0 ) {
            return sorted;
        }

        String prefix = term.getPrefix();
        // Only unprefixed or address terms are grouped. Any other prefix gives an empty list, as
        // does text for which StringUtils.isEmpty is true.
        if( prefix == null || term.isAddress() ) {
            prefix = term.textFor(prefix);
            if( !StringUtils.isEmpty(prefix) ) {
                Map<String, ContactMatch> groups = new HashMap<String, ContactMatch>();
                ContactMatch              match;
                String[]                  terms = prefix.split("\\s+");
                for( MessageInfo info : messages ) {
                    match = ContactMatch.match(info, prefix, terms);
                    addToGroup(groups, info, match);
                }
                sorted = sortedByName(groups);
            }
        }

        return sorted;
    }
}
