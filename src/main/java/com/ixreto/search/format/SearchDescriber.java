/*
 * Turns a saved search's query into readable text built from localized labels. The constructor
 * fills four static label tables, keyed by the values a query stores for period, participants,
 * attachments and route; every instance shares them and each construction refills them from its
 * context. describe gives a long form with a prefix label per part plus the searched folder, while
 * describeCriteria gives a shorter form, or just the search's name when one is set, and
 * describeOrName feeds it a response's name. Parts are joined with ", ", which is added only once
 * something precedes it.
 */
package com.ixreto.search.format;

import android.content.Context;

import com.ixreto.R;
import com.ixreto.android.uem2.application.rest.response.SavedSearchResponse;
import com.ixreto.core.common.util.date.DateUtils;
import com.ixreto.search.criteria.Mailbox;
import com.ixreto.search.criteria.MuseQuery;
import com.ixreto.search.criteria.XmlQuery;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.joda.time.DateTime;

public class SearchDescriber
{
    // Display labels, keyed by the query's field values

    private final Context                context;

    /**
     * These tables are static and filled in the constructor, so they hold no labels until a
     * describer has been created; an unknown key gives null and the part that needs it is then
     * left out.
     */
    private static final Map<String, String> periodLabels        = new TreeMap<String, String>();
    private static final Map<String, String> participantLabels   = new TreeMap<String, String>();
    private static final Map<String, String> attachmentLabels    = new TreeMap<String, String>();
    private static final Map<String, String> routeLabels         = new TreeMap<String, String>();

    public SearchDescriber( Context context )
    {
        this.context = context;

        // put replaces values by key, so building a second describer overwrites the labels with
        // the new context's strings instead of adding entries.
        periodLabels.put("today",           context.getResources().getString(R.string.uem_search_period_today));
        periodLabels.put("yesterday",       context.getResources().getString(R.string.uem_search_period_yesterday));
        periodLabels.put("last_week",       context.getResources().getString(R.string.uem_search_period_last_week));
        periodLabels.put("last_month",      context.getResources().getString(R.string.uem_search_period_last_month));
        periodLabels.put("last_year",       context.getResources().getString(R.string.uem_search_period_last_year));
        periodLabels.put("last_5_years",    context.getResources().getString(R.string.uem_search_period_last_5_years));
        periodLabels.put("all_time",        context.getResources().getString(R.string.uem_search_period_last_all_time));
        periodLabels.put("between",         context.getResources().getString(R.string.uem_search_period_between_dates));

        participantLabels.put("from",       context.getResources().getString(R.string.uem_search_sent_from));
        participantLabels.put("to",         context.getResources().getString(R.string.uem_search_sent_to));
        participantLabels.put("with",       context.getResources().getString(R.string.uem_search_sent_with));

        attachmentLabels.put("optional",        context.getResources().getString(R.string.uem_search_docs_optional));
        attachmentLabels.put("any",             context.getResources().getString(R.string.uem_search_docs_any_attachment));
        attachmentLabels.put("none",            context.getResources().getString(R.string.uem_search_docs_none));
        attachmentLabels.put("documents",       context.getResources().getString(R.string.uem_search_docs_documents));
        attachmentLabels.put("spreadsheets",    context.getResources().getString(R.string.uem_search_docs_spreadsheets));
        attachmentLabels.put("presentations",   context.getResources().getString(R.string.uem_search_docs_presentations));
        attachmentLabels.put("text",            context.getResources().getString(R.string.uem_search_docs_text));
        attachmentLabels.put("images",          context.getResources().getString(R.string.uem_search_docs_images));
        attachmentLabels.put("media",           context.getResources().getString(R.string.uem_search_docs_media));
        attachmentLabels.put("zips",            context.getResources().getString(R.string.uem_search_docs_zips));

        routeLabels.put("any",              context.getResources().getString(R.string.uem_search_route_any));
        routeLabels.put("inbound",          context.getResources().getString(R.string.uem_search_route_inbound));
        routeLabels.put("outbound",         context.getResources().getString(R.string.uem_search_route_outbound));
        routeLabels.put("internal",         context.getResources().getString(R.string.uem_search_route_internal));
    }

    /**
     * Parts appear in a fixed order: text, participants, period, folder, attachments, route.
     * Returns an empty string when either the saved search or the query is null. Example: text
     * "invoice", participant selector "from" with text "sales" and period "today" give the text
     * prefix and "invoice", then ", <from label>: sales", then ", <period prefix> <today label>".
     */
    public String describe(SavedSearchResponse namedSearchResponse, XmlQuery querySnapshot, Map<String, Map<String, String>> folderIdsToNamesByMailboxId)
    {
        StringBuffer description = new StringBuffer();

        if( namedSearchResponse == null || querySnapshot == null ) {
            return description.toString();
        }

        MuseQuery muse = querySnapshot.getMuse();
        if( muse != null ) {
            if( muse.getText() != null && muse.getText().getText() != null && muse.getText().getText().length()>0 ) {
                description.append(context.getResources().getString(R.string.uem_search_text_description));
                description.append(' ');
                description.append(muse.getText().getText());
            }
            // The participant part needs both a selector found in the table and non-empty text;
            // otherwise it is omitted.
            if( muse.getSent() != null && muse.getSent().getSelect() != null ) {
                String term = participantLabels.get(muse.getSent().getSelect());
                if( term != null && term.length()>0 ) {
                    if( muse.getSent().getText() != null && muse.getSent().getText().length()>0 ) {
                        if( description.length() > 0 ) {
                            description.append(", ");
                        }
                        description.append(term);
                        description.append(':');
                        description.append(' ');
                        description.append(muse.getSent().getText());
                    }
                }
            }

            if( muse.getDate() != null ) {
                if( muse.getDate().getSelect() != null ) {
                    // An unknown period selector adds nothing, not even the separator.
                    String term = periodLabels.get(muse.getDate().getSelect());
                    if( term != null && term.length()>0 ) {
                        if( description.length() > 0 ) {
                            description.append(", ");
                        }
                        description.append(context.getResources().getString(R.string.uem_search_period_description));
                        description.append(' ');
                        if( "between".equals(muse.getDate().getSelect())) {
                            // "between" shows the from and to dates as regular dates; when both
                            // format the same only one shows, and when the from date formats empty
                            // only the period prefix remains.
                            String anchor = DateUtils.formatRelative(context, new DateTime(muse.getDate().getFrom()), DateUtils.DateDisplayMode.EAsRegularDate, false);
                            String error =  DateUtils.formatRelative(context, new DateTime(muse.getDate().getTo()), DateUtils.DateDisplayMode.EAsRegularDate, false);
                            if (anchor != null && anchor.length()>0) {
                                description.append(anchor);
                                if (!anchor.equals(error)) {
                                    description.append(" - ");
                                    description.append(error);
                                }
                            }
                        }
                        else {
                            description.append(term);
                        }
                    }
                }
            }
            else {
                // A query with no date element reads as all time; a date element whose selector is
                // null adds nothing.
                if( description.length() > 0 ) {
                    description.append(", ");
                }
                description.append(context.getResources().getString(R.string.uem_search_period_description));
                description.append(' ');
                description.append(periodLabels.get("all_time"));
            }
        }

        // Only the first mailbox the set's iterator returns is described, so which one depends on
        // the set's own ordering.
        Set<Mailbox> searchedMails = querySnapshot.getMetadata().getMailboxes();
        Mailbox searchedMailbox;
        String folderId, folderName, fullFolderName;
        Map<String, String> folderIdsToNames;

        if( searchedMails != null && searchedMails.size() > 0 ) {
            searchedMailbox = searchedMails.iterator().next();
            if( searchedMailbox != null ) {

                folderId        = searchedMailbox.getExchangeFolderId();
                folderName      = searchedMailbox.getName();

                if( folderId != null && folderId.length()>0 && folderName != null && folderName.length()>0 ) {
                    // The outer map is keyed by lower-cased mailbox name and the inner one by
                    // folder id; a missing entry at either level, or an empty full name, leaves
                    // the folder part out.
                    folderIdsToNames = folderIdsToNamesByMailboxId.get(folderName.toLowerCase());
                    if( folderIdsToNames != null && folderIdsToNames.size() > 0 ) {
                        fullFolderName = folderIdsToNames.get(searchedMailbox.getExchangeFolderId());
                        if( fullFolderName != null && fullFolderName.length()>0 ) {
                            if( description.length() > 0 ) {
                                description.append(", ");
                            }
                            description.append(context.getResources().getString(R.string.uem_search_folder_description));
                            description.append(' ');
                            description.append(fullFolderName);
                        }
                    }
                }
            }
        }

        if( muse != null ) {
            if( muse.getDocs() != null ) {
                String filter = muse.getDocs().getSelect();
                String term;
                // The "optional" attachment filter counts as no filter and is omitted.
                if( filter != null && !"optional".equals(filter) ) {
                    term = attachmentLabels.get(filter);
                    if( term != null && term.length()>0 ) {
                        if( description.length() > 0 ) {
                            description.append(", ");
                        }
                        description.append(context.getResources().getString(R.string.uem_search_docs_description));
                        description.append(' ');
                        // "none" shows its label alone; other filters show the label in
                        // parentheses followed by any filter text, e.g. "<docs prefix> (<documents
                        // label>) report".
                        if( "none".equals(filter) ) {
                            description.append(term);
                        }
                        else {
                            description.append('(');
                            description.append(term);
                            description.append(')');
                            if( muse.getDocs().getText() != null && muse.getDocs().getText().length()>0 ) {
                                description.append(' ');
                                description.append(muse.getDocs().getText());
                            }
                        }
                    }
                }
            }
            if( muse.getRoute() != null ) {
                String filter = muse.getRoute().getSelect();
                String term;
                // The "any" route counts as no filter; other routes show their label lower-cased
                // after the route prefix.
                if( filter != null && !"any".equals(filter) ) {
                    term = routeLabels.get(filter);
                    if( term != null && term.length()>0 ) {
                        if( description.length() > 0 ) {
                            description.append(", ");
                        }
                        description.append(context.getResources().getString(R.string.uem_search_route_description));
                        description.append(' ');
                        description.append(term.toLowerCase());
                    }
                }
            }
        }

        return description.toString();
    }

    /**
     * Returns an empty string for a null response; otherwise a non-empty response name takes the
     * place of the query description.
     */
    public String describeOrName( SavedSearchResponse response, XmlQuery xmlQuery, DateUtils.DateDisplayMode dateDisplayMode )
    {
        String description;

        description = "";
        if( response != null ) {
            description = describeCriteria(response.getName(), xmlQuery, dateDisplayMode);
        }

        return description;
    }

    /**
     * A non-empty name is returned as is and the query is ignored. Otherwise the criteria are
     * rendered without folder or route parts and without prefix labels, and an empty string comes
     * back when there is no query or no muse.
     */
    public String describeCriteria(String name, XmlQuery query, DateUtils.DateDisplayMode dateDisplayMode)
    {
        StringBuffer description = new StringBuffer();

        if( name != null && name.length()>0 ) {
            description.append(name);
        }
        else {
            if( query == null || query.getMuse() == null ) {
                return description.toString();
            }
            MuseQuery muse = query.getMuse();

            // Text
            if( muse.getText() != null && muse.getText().getText() != null && muse.getText().getText().length()>0 ) {
                description.append(muse.getText().getText());
            }

            // Participants
            if( muse.getSent() != null && muse.getSent().getSelect() != null ) {
                String term = participantLabels.get(muse.getSent().getSelect());
                if( term != null && term.length()>0 ) {
                    if( muse.getSent().getText() != null && muse.getSent().getText().length()>0 ) {
                        if( description.length() > 0 ) {
                            description.append(", ");
                        }
                        // The participant label is lower-cased and joined to its text with a colon
                        // and no space, e.g. "<from label>:sales".
                        description.append(term.toLowerCase());
                        description.append(':');
                        description.append(muse.getSent().getText());
                    }
                }
            }

            // Date
            if( muse.getDate() != null ) {
                if( muse.getDate().getSelect() != null ) {

                    String text = periodLabels.get(muse.getDate().getSelect());
                    if( text != null && text.length()>0 ) {
                        if (description.length() > 0) {
                            description.append(", ");
                        }
                        // Dates use the caller's display mode with a localized separator between
                        // the two ends; the period label itself keeps its case, unlike the
                        // lower-cased all-time label below.
                        if ("between".equals(muse.getDate().getSelect())) {
                            DateTime anchor = new DateTime(muse.getDate().getFrom());
                            DateTime error = new DateTime(muse.getDate().getTo());
                            String anchorStr = DateUtils.formatRelative( context, anchor, dateDisplayMode, false);
                            String errorStr = DateUtils.formatRelative( context, error, dateDisplayMode, false);
                            if (anchorStr != null && anchorStr.length()>0) {
                                description.append(anchorStr);
                                if (!anchorStr.equals(errorStr)) {
                                    description.append(' ');
                                    description.append(context.getResources().getString(R.string.uem_search_description_date_between_separator));
                                    description.append(' ');
                                    description.append(errorStr);
                                }
                            }
                        }
                        else {
                            description.append(text);
                        }
                    }
                }
            }
            else {
                if( description.length()>0 ) {
                    description.append(", ");
                }
                description.append(periodLabels.get("all_time").toLowerCase());
            }

            if( muse.getDocs() != null ) {
                String filter = muse.getDocs().getSelect();
                String term;
                if( filter != null && !"optional".equals(filter)) {
                    term = attachmentLabels.get(filter);
                    if( term != null && term.length()>0 ) {
                        if( description.length()>0 ) {
                            description.append(", ");
                        }
                        // "none" uses its own fixed string instead of the table label; other
                        // filters show the lower-cased label with any filter text quoted, e.g.
                        // <label>:'report'.
                        if( "none".equals(filter))
                        {
                            description.append(context.getResources().getString(R.string.uem_search_description_docs_none));
                        }
                        else {
                            description.append(term.toLowerCase());
                            if( muse.getDocs().getText() != null && muse.getDocs().getText().length()>0) {
                                description.append(':');
                                description.append('\'');
                                description.append(muse.getDocs().getText());
                                description.append('\'');
                            }
                        }
                    }
                }
            }
        }

        return description.toString();
    }


}
