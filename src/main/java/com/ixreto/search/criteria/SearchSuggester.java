package com.ixreto.search.criteria;

import android.content.Context;

import com.ixreto.R;
import com.ixreto.android.uem2.application.rest.response.FetchMessageBatchResponse;
import com.ixreto.android.uem2.application.rest.response.MessageDetailResponse;
import com.ixreto.android.uem2.application.ui.Range;
import com.ixreto.android.uem2.application.ui.SuggestibleEditText;
import com.ixreto.android.uem2.application.ui.SuggestionController;
import com.ixreto.android.uem2.application.ui.SuggestionItem;
import com.ixreto.android.uem2.application.ui.TextSuggestion;
import com.ixreto.android.uem2.application.ui.TwoLineItem;
import com.ixreto.account.async.AsyncTaskBase;
import com.ixreto.account.async.TaskCallback;
import com.ixreto.account.async.TaskManager;
import com.ixreto.account.MessageInfo;
import com.ixreto.android.uem2.model.account.Entity;

import org.apache.commons.lang.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Dictionary;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/*
    This class will be responsible for supplying auto-complete suggestions
*/

public class SearchSuggester
    implements
        SuggestionController.RangeProvider,
        SuggestionController.SuggestionListener
{
    //////////////////////////////////////////////////////////////////////////////
    // private

    // context for string values and messages list, as well as values passed on update call
    private Context context;

    // the data source containing saved searches, messages, contacts and the current user
    private SearchDataSource dataSource;

    // whether the term under the cursor is still open
    private boolean termOpen;

    // orders suggestions by their primary text
    private Comparator suggestionOrder;

    // receives the suggestions once a task finishes
    private TaskCallback<Void,List<SuggestionItem>> resultCallback;

    // scheduler
    private SuggestionRunnable pendingTask;

    // request/task key
    private String[] pendingRequestKey = new String[1];

    // control booleans
    public boolean showFullTextOptions;
    public boolean includeOwnAddress;
    public boolean includeRecentSearches;
    public boolean includeContactOperators;

    //////////////////////////////////////////////////////////////////////////////
    // interface(s)

    // this will be the source of data for the search suggester
    public interface SearchDataSource {
        List<MessageInfo> getContacts(SearchSuggester requestor);
        List<FetchMessageBatchResponse> getMessageBatch(SearchSuggester requestor);
        List<XmlQuery> getSavedSearches(SearchSuggester requestor);
        String getCurrentUser(SearchSuggester requestor);
    }

    //////////////////////////////////////////////////////////////////////////////
    // public


    // contructor
    public SearchSuggester(Context context, SearchDataSource dataSource ) {
        this.dataSource = dataSource;
        this.context = context;

        // String.compareTo is case-sensitive, so upper-case text sorts before lower-case.
        // primaryText must be non-null for every item sorted.
        suggestionOrder  = new Comparator<TwoLineItem>() {
            @Override
            public int compare(TwoLineItem lhs, TwoLineItem rhs) {
                return lhs.primaryText.compareTo(rhs.primaryText);
            }
        };
    }

    // widens the query term range to the parentheses around the cursor
    // (uses SuggestibleEditText.getSelectionStart())
    private Range expandToParentheses( SuggestibleEditText editor, Range queryTerm )
    {
        int top;
        int bottom;

        if ( queryTerm.length == 0 ) {
            top = queryTerm.start;
            bottom = -1;
        } else {
            int cursor = editor.getSelectionStart();
            int end=queryTerm.getLastIndex();

            top = queryTerm.start;

            // This runs only when the cursor is at or after the term start. If the text between
            // them starts with "(", the top stays at the term start.
            if ( top <= cursor ) {
                String left = editor.getText().subSequence(queryTerm.start, cursor).toString().trim();
                if ( left.startsWith("(") == false ) {
                    int posEnd = Math.min( cursor, queryTerm.getLastIndex() );

                    // and travel back, to find which parenthesis position we're in
                    top = indexOfChar( '(', editor.getText(), posEnd, queryTerm.start );
                }
            }

            // -1 means no "(" lies between the cursor and the term start, so the whole term is
            // kept.
            if ( top == -1 ) {
                // no parenthesis starts before us
                top = queryTerm.start;
                bottom = queryTerm.getLastIndex();
            } else {
                // A missing ")" right of the cursor extends the range to the term end.
                bottom = indexOfChar( ')', editor.getText(), cursor, end );
                if ( -1 == bottom ) {
                    bottom = end;
                }
            }
        }

        // The bounds are inclusive, so top 4 and bottom 9 give a length of 6.
        return new Range( top, bottom-top+1 );
    }

    // trims the query term range at the earliest "and", "or" or "-" operator
    // and records whether the term is still open
    private Range trimToOperatorBoundary(SuggestibleEditText editor, Range queryTerm ) {

        // termOpen keeps its previous value for an empty term.
        if ( queryTerm.length == 0) {
            // if there is no term, there is nothing to trim; let it be!
        } else {

            // search for each boundary marker, and then find the first
            // NOTE: by doing it this way, if there are more than one of them typed,
            // they will all be considered; by finding them all and retaining only
            // the earliest, we ignore any that the user may have typed beyond the earliest
            // if there are more than one
            Range trimAnd = findOperator( editor.getText(), queryTerm.start, queryTerm.getLastIndex(), "and" );
            Range trimOr = findOperator( editor.getText(), queryTerm.start, queryTerm.getLastIndex(), "or" );
            Range trimMinus = findOperator( editor.getText(), queryTerm.start, queryTerm.getLastIndex(), "-" );

            Range top = trimAnd;
            // && binds tighter than ||. The operator found so far is replaced when none was found
            // yet, or when this one was found and starts earlier. Ignoring -1 keeps a missing
            // operator from winning.
            if ( top.start == -1 || trimOr.start < top.start && trimOr.start != -1) {
                top = trimOr;
            }
            if ( top.start == -1 || trimMinus.start < top.start && trimMinus.start != -1) {
                top = trimMinus;
            }

            if ( top.start != -1 ) {
                // there is some boundary choice; figure out which one we can use

                String operandValue;
                if ( top.start == queryTerm.start ) {
                    // the operator is at the top of the queryTerm range
                    operandValue = "";
                } else {
                    // The operand ends one character before the operator, which drops the
                    // separator usually typed there. It is then trimmed. Example: "x and" with the
                    // term at 0 gives the operand "x".
                    operandValue = editor.getText().subSequence(queryTerm.start, top.start-1).toString().trim();
                }

                // No operand before the operator means the user is starting a new term after it.
                // So the term is closed and the range moves past the operator.
                if ( operandValue.length() == 0 ) {
                    // we are at the very beginning of the term; the term starts after the operator
                    termOpen = false;
                    int start = top.getLastIndex() + 1;
                    // When the operator is the last thing in the text, there is nothing to suggest
                    // for, and Range(-1, 0) is returned.
                    if ( start < editor.getText().length() ) {
                        queryTerm = new Range( start, queryTerm.getLastIndex()-start+1 );
                    } else {
                        // there is nothing past the boundary; return an empty range
                        queryTerm = new Range( -1, 0 );
                    }
                } else if ( operandValue.endsWith(")") ) {
                    // the operand value ends with a close parenthesis, so assume it is a closed term
                    // and trim the term at the operator position
                    termOpen = false;

                    // we just want to trim the term so it stops at the operator
                    queryTerm.length = top.start - queryTerm.start;
                } else {
                    // the operator follows an open term; keep the range as it is
                    termOpen = true;
                }
            } else {
                // we have no trimming here; we allow the entire term; we'll appear w/ the open-term
                // suggestions
                termOpen = true;
            }
        }

        return queryTerm;
    }

    // keep the callback that receives the suggestions
    @Override
    public void startLoading( TaskCallback<Void,List<SuggestionItem>> taskCallback ) {
        // This must run before showSuggestions, which passes this callback to every task and uses
        // it directly for empty results.
        resultCallback = taskCallback;
    }

    // populate suggestions based on the nearby string
    @Override
    public void showSuggestions(SuggestibleEditText editor, QueryTerm term, Dictionary params)
    {
        // Each call replaces the previous request, so the list is only built once the user stops
        // typing. The queued runnable is removed, and a task it already submitted is cancelled
        // through the key it left in pendingRequestKey.
        if ( pendingTask != null ) {
            editor.removeCallbacks( pendingTask );

            // does it have an outstanding request?
            if (pendingRequestKey != null
                    && 1 == pendingRequestKey.length
                    && null != pendingRequestKey[0]) {
                TaskManager.getInstance().cancelTask(pendingRequestKey[0]);
                pendingRequestKey[0] = null;
            }

            pendingTask = null;
        }

        // When the caret is inside a span (not at either end), or the term is just "(", an empty
        // list is reported at once and no task is queued. resultCallback is used directly here, so
        // startLoading must have been called first.
        if ( ( editor.countSpansInSelection() > 0 && !editor.isCaretAtSpanEnd() && !editor.isCaretAtSpanStart()) || term.getNormalized().equalsIgnoreCase("(")) {
            resultCallback.onTaskFinished( 0, new ArrayList<SuggestionItem>() );
        } else {
            SuggestionTask suggestTask = new SuggestionTask( term, params );
            pendingTask = new SuggestionRunnable( suggestTask, resultCallback, pendingRequestKey );
            // The task starts 500 ms after the last call. A call within that time removes this
            // runnable before it runs.
            editor.postDelayed( pendingTask, 500 );
        }
    }

    // this method is a contract for SuggestionController.RangeProvider; it returns the range
    // into the suggestible editable control where the query term is defined (uses SuggestibleEditText.getSelectionStart())
    // for the string at that index
    @Override
    public Range resolveRange( SuggestibleEditText editor, Range queryTerm  )
    {
        // The order matters. The range is first narrowed to the text between the nearest ")" and
        // "(" around the cursor, then widened to an enclosing parenthesis, and only then trimmed
        // at an operator. trimToOperatorBoundary also sets termOpen, which the background task
        // reads later.
        queryTerm = getEnclosingParenthesesRange( editor, queryTerm );

        // apply the parentheses range
        queryTerm = expandToParentheses( editor, queryTerm );

        // apply the trimming reqult
        queryTerm = trimToOperatorBoundary( editor, queryTerm );

        return queryTerm;
    }

    //
    // should reset the flags that control builds of the suggestions
    public void resetFlags() {
        // All four flags start false and stay false until this is called.
        showFullTextOptions = true;
        includeOwnAddress = true;
        includeRecentSearches = true;
        includeContactOperators = true;
    }

    // query the block for the left-most operator, searching left-right
    public Range findOperator(CharSequence block, int queryTermFirst, int queryTermLast, String findOperator )
    {
        // lower-case copy of the term
        StringBuilder word = new StringBuilder();

        // If either bound lies at or past the end of the block, the word stays empty and the
        // result is Range(-1, -1).
        if (queryTermFirst < block.length() && queryTermLast < block.length()) {
            for (int i = queryTermFirst; i <= queryTermLast; i++) {
                char cChar = block.charAt(i);
                cChar = Character.toLowerCase(cChar);
                word.append(cChar);
            }
        }

        // This is a plain substring search on the lower-cased term, so any case matches. An
        // operator inside a longer word, such as the "or" of "word", is also found.
        int index = word.indexOf( findOperator );

        // The start is converted back to an absolute index into block, and the length is the
        // operator length, e.g. 3 for "and".
        return  index == -1 ? new Range( -1, -1 ) :
                new Range( index + queryTermFirst, findOperator.length() );
     }

    // search for cChar (the character) in the string diff (where we search from
    // index to index-on left (-1) or index-on-right (+1)
    // looking for the char c, but check nothing beyond index2 (if it's farther away than index)
    public int indexOfChar( char cChar, CharSequence diff, int index, int index2 )
    {
        // Scans one character at a time from index towards index2, both inclusive and clipped to
        // the text. It returns the first index holding cChar, or -1 when there is no match or the
        // text is empty. When index equals index2, only that one character is checked.
        int outIndex = -1;
        boolean bLeft = index < diff.length();

        if ( diff.length() > 0 ) {
            boolean valid = index >= 0 && index < diff.length();
            if (valid && index == index2) {
                valid = diff.charAt(index) == cChar;
                if ( valid ) {
                    outIndex = index;
                }
            } else if ( index < index2) {
                // A rightward scan whose start is outside the text finds nothing.
                if (index >= 0 && index < diff.length() && bLeft ) {
                    do {
                        valid = diff.charAt(index) == cChar;
                        if ( valid ) {
                            outIndex = index;
                            break;
                        } else {
                            index++;
                            if ( index >= 0 && index < diff.length() && index <= index2 ) {
                                valid = true;
                            } else {
                                break;
                            }
                        }
                    } while ( valid );
                }
            } else {
                // index >= index2
                index = bLeft ? index : index - 1;

                // For a leftward scan starting at the text length (cursor at the end), the scan
                // starts at the last character. Example: "(ab" with index 3 and index2 0 checks 2,
                // 1, 0 and returns 0.
                if ( index >= 0 && index < diff.length() ) {
                    do {
                        valid = diff.charAt(index) == cChar;
                        if ( valid ) {
                            outIndex = index;
                            break;
                        } else {
                            index--;
                            if ( index >= 0 && index < diff.length() && index >= index2 ) {
                                valid = true;
                            } else {
                                break;
                            }
                        }
                    } while ( valid );
                }
            }
        }

        return outIndex;
    }

    // narrows the query term range to the part between the nearest parentheses around the cursor
    // (uses SuggestibleEditText.getSelectionStart())
    public Range getEnclosingParenthesesRange( SuggestibleEditText editor, Range queryTerm )
    {
        Range parenRange = queryTerm;

        if ( queryTerm.length == 0) {
            // if there is no term, there is nothing to trim; let it be!
        } else {
            int cursor = editor.getSelectionStart();
            int end=queryTerm.getLastIndex();

            // adjust to where we currently are; if a parenthesis is AT us, don't consider it for the bounds-determination decision
            int posStart = indexOfChar( '(', editor.getText(), cursor, end );
            // The ")" search walks leftwards from the character before the cursor down to the term
            // start.
            int posEnd = indexOfChar( ')', editor.getText(), cursor > 0 ? cursor-1 : cursor, queryTerm.start );

            // The range ends just before a "(" found at or after the cursor, but only while the
            // cursor is within the term. It starts just after a ")" found left of the cursor.
            // Example: in "a) bc (d" with the term at 0..7 and the cursor at 4, ")" is at 1 and
            // "(" at 6, so the range is 2..5, " bc ".
            int middleEnd = posStart != -1 && cursor <= end
                    ? posStart-1 : end;
            int middleStart = posEnd == -1 ? queryTerm.start : posEnd+1;

            // middleEnd turns from an inclusive end index into a length here. If the bounds have
            // crossed, the length is 0.
            middleEnd = middleEnd >= middleStart
                    ? middleEnd-middleStart+1 : 0;

            parenRange = new Range( middleStart, middleEnd);
        }

        return parenRange;
    }

    //////////////////////////////////////////////////////////////////////////////
    // inner class(es)

    // an inner, asynchronous task for gathering suggested items
    private class SuggestionTask extends AsyncTaskBase<Void,List<SuggestionItem>>
    {
        private List<SuggestionItem> suggestionList;
        private QueryTerm    query;
        private Dictionary<String, Object> params;

        SuggestionTask( QueryTerm query, Dictionary<String, Object> params ){
            this.query = query;
            this.params = params;
        }

        //
        // add the contact suggestions for a tag if the query has no prefix or its prefix
        // matches the tag
        public void addContactSuggestions ( List<ContactMatch> contactMatches, QueryTerm query,
                                           String label, String fieldTag, String suggestionTag ){
            // add these in order
            if ( ( null != query.getPrefix() || null != query.getEmptyPrefix() ) && !query.matchesPrefix( suggestionTag, true ) ) {
                // nothing to do...
            } else {
                // This is skipped when the query has a prefix or empty prefix that does not match
                // suggestionTag. With no prefix at all, every tag gets a section.
                ArrayList<TwoLineItem> list = buildContactSuggestions( contactMatches, fieldTag );

                // add the label for the suggested contact lists
                addSectionHeader( label );

                // A query with a value gets its typed text as the first suggestion. A bare prefix
                // gets the "me" entry instead.
                if ( null == query.getEmptyPrefix() ) {
                    addSuggestionIfChanged( query, fieldTag, list );
                } else {
                    // we are a prefix, only
                    String ownAddress = dataSource.getCurrentUser(SearchSuggester.this);
                    // A null or empty current user leaves out the "me" entry.
                    if (includeOwnAddress && ownAddress != null && ownAddress.length() > 0) {
                        String value = QueryTerm.wrapWithPrefix( fieldTag, ownAddress );
                        TwoLineItem item = new TwoLineItem( SearchSuggester.this.context.getResources().getString(R.string.search_suggestion_me), value );
                        suggestionList.add(item);
                    }
                }

                // then add all of those matching contact entries... there may be none, but that's okay
                suggestionList.addAll(list);
            }
        }

        //
        // add the suggestion unless the first entry of the list already shows the same text and value
        public boolean addSuggestionIfChanged ( QueryTerm query, String fieldPrefix, ArrayList<TwoLineItem> list ){
            boolean added = false;
            // add the field value
            String value = query.formatValue( fieldPrefix );

            // the text shown for the suggestion
            String to = "";
            // The shown text is the remainder when StringUtils.isEmpty(remainder) is false. Otherwise
            // the spaced text is shown.
            if ( false == StringUtils.isEmpty(query.getRemainder()) ) {
                to = query.getRemainder();
            } else {
                to = query.getSpaced();
            }

            // first entry of those included should always be the specific one set by the user
            TwoLineItem choice = list != null && list.size() > 0 ? list.get(0) : null;
            // The typed value is added only if the first contact row does not already show the
            // same text and value, compared ignoring case.
            if ( choice == null || !choice.secondaryText.equalsIgnoreCase(value) || !choice.primaryText.equalsIgnoreCase(to )) {
                TwoLineItem item = new TwoLineItem( to, value );
                suggestionList.add(item);
                added = true;
            }

            return added;
        }

        public void addFieldSuggestion(String textTag, String operatorText ){
            // Nothing is added unless the query carries this textTag prefix and formatValue
            // returns non-null.
            boolean isPrefix = query.isPrefix(textTag);
            if ( isPrefix ) {
                String display = operatorText + ":";
                display += query.getRemainder() != null ? query.getRemainder() : query.getSpaced();
                String value = query.formatValue( textTag );
                if ( value != null ) {
                    TwoLineItem item = new TwoLineItem( display, value );
                    suggestionList.add( item );
                }
            }
        }

        public void addSectionHeader(String header ){
            int position = suggestionList.size();
            insertSectionHeader( header, position );
        }

        public void insertSectionHeader(String header, int position ){
            // if it's not a fresh section, go ahead and mark the hidden options that
            // belong to the current section (last one)
            if ( suggestionList.size() > 0 ) {
                // The item just before the new header is marked hidden. position must be at least
                // 1 whenever the list is non-empty; addSectionHeader always passes the list size.
                SuggestionItem lastItem = suggestionList.get(position - 1);
                if ( lastItem instanceof TwoLineItem) {
                    ((TwoLineItem) lastItem ).hidden = true;
                }
            }

            // add the section header
            suggestionList.add(position, new TextSuggestion(header));
        }

        public void addRecentSearches(List<XmlQuery> recentList, String label ){
            // filter on the query term; and then add all remaining to the list
            ArrayList<TwoLineItem> list = buildRecentSearchSuggestions(query, recentList);
            if ( list.size() > 0 ) {
                addSectionHeader( label );
                suggestionList.addAll(list);
            }
        }

        @Override
        protected List<SuggestionItem> doInBackground( Object[] args )
        {
            // A task cancelled before it starts returns null instead of a list.
            this.suggestionList = null;

            if ( !isCancelled() ) {
                this.suggestionList = new ArrayList<SuggestionItem>();

                // attempt to perform these quick searches if the query was valid, initially
                if ( query != null && query.getEscaped().length() > 0 ) {
                    // search the primary attributes first, since those are quick and should
                    // be available almost immediately
                    boolean bCheckPrefixes = true;
                    boolean bCheckViaPayload = true;

                    // With any prefix, word combinations are built only for the "text:" prefix.
                    // Without a prefix they are always considered.
                    bCheckPrefixes = query.getPrefix() != null || query.getEmptyPrefix() != null
                            ? query.isPrefix("text:" ) : bCheckPrefixes;

                    // only plain text (or text:) builds the word combinations
                    if ( bCheckPrefixes ) {
                        List<String> list = new ArrayList<String>();
                        // create the subject list as well as the full text suggestions
                        String value;

                        // with a prefix, take the value behind it; otherwise the whole escaped text
                        if ( query.getPrefix() != null) {
                            value = query.getValue();
                        } else {
                            value = query.getEscaped();
                        }

                        // split the value into words,
                        String[] words = value.split("\\s");
                        for ( int i=0, len=words.length; i < len; i++ ) {
                            String word = words[i];

                            // Only the words "and" and "or", in any case, are dropped. Every other
                            // word is kept.
                            if ( word.length() > 3 || !( word.equalsIgnoreCase("and") || word.equalsIgnoreCase("or")) ) {
                                // avoid 'and', 'or' for now
                                list.add(word);
                            }
                        }

                        // Two or more words are needed. Example: "budget report" gives "(budget
                        // report)", "(budget" + all_or + "report)" and "(\"budget report\")".
                        if (list.size() > 1) {
                            // the words list has changed; generate the AND, OR, TEXT suggestions
                            StringBuilder b = new StringBuilder();
                            StringBuilder w = new StringBuilder();
                            b.append("(");
                            w.append("(");
                            for ( String word: list ) {
                                // A length above 1 means a word already follows the opening "(",
                                // so a separator is needed.
                                if (b.length() > 1) {
                                    b.append(" ");
                                    w.append(" " + context.getString(R.string.all_or) + " ");
                                }
                                b.append( word );
                                w.append( word );
                            }
                            b.append(")");
                            w.append(")");

                            TwoLineItem item;

                            // and the text for the text suggestion
                            item = new TwoLineItem( SearchSuggester.this.context.getResources().getString(R.string.search_suggestion_all_these_words), b.toString() );
                            suggestionList.add( item );
                            item = new TwoLineItem(SearchSuggester.this.context.getResources().getString(R.string.search_suggestion_any_of_these_words), w.toString());
                            suggestionList.add( item );
                            item = new TwoLineItem(SearchSuggester.this.context.getResources().getString(R.string.search_suggestion_the_exact_phrase) + value, "(" + "\"" + value + "\"" + ")");
                            suggestionList.add( item );

                            // the word combinations replace the single text suggestion
                            bCheckViaPayload = false;
                        }
                    }

                    if ( !isCancelled() ) {
                        addFieldSuggestion( "headers:", SearchSuggester.this.context.getResources().getString(R.string.search_suggestion_header_contains) );
                        addFieldSuggestion( "body:", SearchSuggester.this.context.getResources().getString(R.string.search_suggestion_content_contains) );
                        addFieldSuggestion( "doc:", SearchSuggester.this.context.getResources().getString(R.string.search_suggestion_attachment_contains) );
                        addFieldSuggestion("files:", SearchSuggester.this.context.getResources().getString(R.string.search_suggestion_attachment_contains));
                    }

                    // we had zero or one word in the list (or a prefix other than text:); add the
                    // single text suggestion
                    if ( bCheckViaPayload && !isCancelled() ) {
                        String searchValue = null;
                        boolean hasText = query.isPrefix("text:");

                        // if there is a defined value, try to use that for the holder
                        if (hasText) {
                            searchValue = query.getValue();
                        }

                        // without a value, fall back to the escaped text
                        if ( null == searchValue || StringUtils.isEmpty(searchValue) ) {
                            searchValue = query.getEscaped().trim();
                        }

                        // ensure we can set the value within the suggestion view
                        String drawValue = null;
                        if (hasText) {
                            drawValue = query.getValue();
                        }

                        // if there is no query value yet, just use whatever they have typed to date
                        if (drawValue == null) {
                            drawValue = query.getSpaced().trim();
                        }

                        // the search term is wrapped in parentheses, for example ("typed value")
                        StringBuilder allWords = new StringBuilder("()");

                        // "()" with the value inserted at 1 gives "(value)", e.g. "(report)".
                        allWords.insert( 1, searchValue );

                        TwoLineItem item = new TwoLineItem(SearchSuggester.this.context.getString(R.string.search_suggestion_the_text) + " " + drawValue, allWords.toString().trim());

                        // with a prefix other than text: the term goes to the end of the list;
                        // otherwise it goes to the top
                        if ( false == StringUtils.isEmpty(query.getPrefix()) && hasText == false ) {
                            // Only a non-text prefix puts this item last. Otherwise it goes first,
                            // and the header inserted later then pushes it to second.
                            suggestionList.add( item );
                        } else {
                            suggestionList.add( 0, item );
                        }
                    }

                    // This header is inserted at index 0 after the text suggestions, so it sits
                    // above them. It is added for every non-empty query, so the operator fallback
                    // below only runs when the escaped text is empty.
                    SuggestionItem findEmailsShownContainingItem = new TextSuggestion(context.getString(R.string.search_suggestion_find_emails_containing));
                    suggestionList.add(0, findEmailsShownContainingItem);

                    // create subject suggestions
                    if ( !isCancelled() && query.getPrefix() == null && query.getEmptyPrefix() == null || query.isPrefix("subject:") ) {
                        // && binds tighter than ||. This block runs for a term with no prefix or
                        // empty prefix (while not cancelled), or for a "subject:" prefix.
                        ArrayList<MessageDetailResponse> list = SearchHelper.findBySubject(query, dataSource.getMessageBatch(SearchSuggester.this) );
                        // a set of lower-cased subjects eliminates duplicates
                        ArrayList<TwoLineItem> suggestions = new ArrayList<TwoLineItem>();
                        if ( list.size() > 0 ) {
                            HashSet<String> set = new HashSet<String>();

                            for ( MessageDetailResponse message: list ) {
                                // Runs of whitespace collapse to one space. The lower-cased form
                                // is the key for duplicates, so the first spelling seen is the one
                                // kept.
                                String suggestedValue = message.getSubject().replaceAll("\\s+", " ").trim();
                                String chosenValue = suggestedValue.toLowerCase();

                                if (set.contains(chosenValue) == false ) {
                                    // build the actual string ("subject:" followed by the escaped subject)
                                    String value = QueryTerm.wrapWithPrefix("subject:", QueryTerm.escape(suggestedValue));

                                    TwoLineItem item = new TwoLineItem( suggestedValue, value );
                                    suggestions.add(item);
                                    set.add( chosenValue );
                                }
                            }

                            if ( suggestions.size() > 0 ) {
                                addSectionHeader(context.getString(R.string.all_subject));

                                Collections.sort(suggestions, suggestionOrder);

                                // and then add all of those matching subjects
                                suggestionList.addAll(suggestions);
                            }
                        }
                    }

                    // create named entity suggestions
                    if ( !isCancelled() && ( query.getPrefix() == null || query.isAddressPrefix(true) ) ) {
                        List<ContactMatch> contactMatches;

                        List<MessageInfo> contacts = dataSource.getContacts(SearchSuggester.this);
                        List<FetchMessageBatchResponse> messages = dataSource.getMessageBatch(SearchSuggester.this);
                        List<MessageInfo> addresses = SearchHelper.collectContacts(contacts, messages);
                        SearchHelper search = new SearchHelper();
                        // An empty prefix (an operator with no value yet) lists every contact with
                        // an email match, not a filtered set.
                        if ( false == StringUtils.isEmpty(query.getEmptyPrefix()) ) {
                            // instead of detecting and skipping subject, etc; we allow from/to with empty value
                            contactMatches = search.groupByKind(addresses, ContactMatch.MatchFlag.contactMatchedEmail.getFlag() );
                        } else {
                            // match against a picked term OR a plain-text term
                            contactMatches = search.groupByTerms(addresses, query);
                        }

                        if (!isCancelled() ) {
                            // add the choices from the user's contact book... conveniently the same operator prefixes
                            String suggestion = context.getResources().getString(R.string.search_suggestion_to_contact);
                            addContactSuggestions(contactMatches, query, suggestion, "to:", "to:");

                            suggestion =  context.getResources().getString(R.string.search_suggestion_from_contact);
                            addContactSuggestions(contactMatches, query, suggestion, "from:", "from:");

                            // "to:" and "from:" check their prefix inside addContactSuggestions.
                            // "with:" is only offered when the query matches that prefix.
                            if ( query.matchesPrefix( "with:", true ) ) {
                                suggestion = context.getResources().getString(R.string.search_suggestion_to_or_from_contact);
                                addContactSuggestions(contactMatches, query, suggestion, "with:", "with:");
                            }
                        }
                    }

                    // the recent searches section
                    if ( !isCancelled() && includeRecentSearches ) {
                        List<XmlQuery> searches = dataSource.getSavedSearches(SearchSuggester.this);
                        if (searches != null && searches.size() > 0 ) {
                            // sanity check on whether this is still the same full text
                            boolean bShowSearches;
                            // Recent searches are shown only when the task's raw query equals the
                            // full field text in params. The "SuggestionsFullText" entry must be
                            // non-null once saved searches exist.
                            if ( params.get( "SuggestionsFullText" ).equals( query.getRawQuery() ) ) {
                                bShowSearches = true;
                            } else {
                                bShowSearches = false;
                            }

                            if (bShowSearches ) {
                                addRecentSearches( searches, context.getString(R.string.search_suggestion_recent_searches) );
                            }
                        }
                    }
                }
            }

            if ( !isCancelled() ) {
                // if there are no suggestions, try any operators you can build
                if (suggestionList == null || suggestionList.size() == 0) {
                    // The operator items are offered only when nothing else was suggested and the
                    // normalized term is empty.
                    if ( query.getNormalized().length() == 0 ) {
                        // empty query

                        // allow and, or, excluding if there is an open term
                        if ( termOpen ) {
                            // Both params entries must be present here. The range entry must be a
                            // Range, and its start limits the text checked for an earlier term.
                            String query = params.get("SuggestionsFullText").toString();
                            Range queryRange = (Range) params.get("SuggestionsSelectedRangeInFullText");

                            // the next trivial suggestion should be done only if there is a term to the left of the
                            // selected range
                            if ( query.length() > 0 &&
                                    query.substring(0, Math.min(query.length(), queryRange.start)).trim().length() > 0 &&
                                    this.query.getEscaped().length() == 0  &&
                                    suggestionList != null) {
                                TwoLineItem item;

                                // and the text for the text suggestion
                                item = new TwoLineItem(SearchSuggester.this.context.getResources().getString(R.string.search_suggestion_and_contains_another_term), "and");
                                item.selected = true;
                                suggestionList.add( item );

                                item = new TwoLineItem(SearchSuggester.this.context.getResources().getString(R.string.search_suggestion_or_contains_another_term), "or");
                                item.selected = true;
                                suggestionList.add( item );

                                item = new TwoLineItem(SearchSuggester.this.context.getResources().getString(R.string.search_suggestion_excluding_another_term), "-");
                                item.selected = true;
                                suggestionList.add(item);
                            }
                        }

                        if ( !isCancelled() && includeContactOperators ) {
                            TwoLineItem item;

                            String suggestion = context.getResources().getString(R.string.search_suggestion_to_contact);
                            item = new TwoLineItem(suggestion, "to:");
                            item.selected = true;
                            suggestionList.add(item);

                            suggestion =  context.getResources().getString(R.string.search_suggestion_from_contact);
                            item = new TwoLineItem(suggestion, "from:");
                            item.selected = true;
                            suggestionList.add(item);

                            suggestion =  context.getResources().getString(R.string.search_suggestion_to_or_from_contact);
                            item = new TwoLineItem(suggestion, "with:");
                            item.selected = true;
                            suggestionList.add(item);

                            suggestion =  context.getResources().getString(R.string.search_suggestion_subject_contains);
                            item = new TwoLineItem(suggestion, "subject:");
                            item.selected = true;
                            suggestionList.add(item);

                            suggestion =  context.getResources().getString(R.string.search_suggestion_content_contains);
                            item = new TwoLineItem(suggestion, "body:");
                            item.selected = true;
                            suggestionList.add(item);

                            item = new TwoLineItem(context.getResources().getString(R.string.search_suggestion_attachment_contains), "files:");
                            item.selected = true;
                            item.hidden = true;
                            suggestionList.add(item);
                        }
                    }
                }
            }

            // The result is null when the task was cancelled before it started, and a list
            // otherwise.
            return suggestionList;
        }

        // build suggested human names; we put a ( and ) as the ends based on the tag; they should really be
        // from or to in this function
        public ArrayList<TwoLineItem> buildContactSuggestions (List<ContactMatch> contactMatches, String keyTag) {
            ArrayList<TwoLineItem> list = new ArrayList<TwoLineItem>();

            if (keyTag != null && keyTag.length() > 0) {
                for (ContactMatch nameMatch : contactMatches) {
                    ArrayList<String> emails = new ArrayList<String>(nameMatch.emails.values());
                    // A contact with several addresses gets a row for the name, then one row per
                    // address in sorted order. Each value has the form "(tag value)".
                    if (emails.size() > 1) {
                        TwoLineItem item = new TwoLineItem(nameMatch.name, "(" + keyTag + " " + nameMatch.name + ")");
                        list.add(item);

                        // sort the addresses alphabetically
                        Collections.sort(emails);

                        for (String email : emails) {
                            item = new TwoLineItem(nameMatch.name, "(" + keyTag + " " + email + ")");
                            list.add(item);
                        }
                    } else {
                        // A single-address contact uses its resolved name. If that is null or
                        // empty, the contact is skipped.
                        String singleContact = nameMatch.getResolvedName();
                        if (singleContact != null && singleContact.length() > 0) {
                            list.add(new TwoLineItem(nameMatch.name, "(" + keyTag + " " + singleContact + ")"));
                        }
                    }
                }
            }

            return list;
        }

        // build the recent search items matching the query term, sorted alphabetically
        public ArrayList<TwoLineItem> buildRecentSearchSuggestions (QueryTerm query, List<XmlQuery> searchList) {
            ArrayList<TwoLineItem> list = new ArrayList<TwoLineItem>();

            // filter on the query term; and then add all remaining
            List<XmlQuery> searches = SearchHelper.filterSavedSearches(query, searchList);
            for (XmlQuery search : searches) {
                // The secondary text is null, so these rows carry only the saved search text.
                TwoLineItem item = new TwoLineItem(search.getMuse().getText().getText(), null);
                list.add(item);
            }

            // sort the recent entries alphabetically
            Collections.sort( list, suggestionOrder );

            return list;
        }

        @Override
        public Map<String,Boolean> getRequiredDatabases() {
            return null;
        }

        @Override
        public String getTaskName() {
            return "EmailSearchSuggestionsAsyncTask";
        }

        @Override
        public Entity getAccount() {
            return null;
        }

        @Override
        public int getMaxAttempts() {
            return 0;
        }

        @Override
        public int getPriority() {
            return 1;
        }

    }

    private class SuggestionRunnable implements Runnable {
        private final SuggestionTask task;
        private final TaskCallback<Void,List<SuggestionItem>> callback;
        private final String[] resultHolder;

        SuggestionRunnable(SuggestionTask task, TaskCallback<Void,List<SuggestionItem>> callback, String[] pResultHolder) {
            this.task = task;
            this.callback = callback;
            this.resultHolder = pResultHolder;
        }

        @Override
        public void run() {
            // A task cancelled while the runnable was waiting is never submitted.
            if (task != null && !task.isCancelled()) {
                if (null != resultHolder
                        && 1 == resultHolder.length) {
                    // The task key is written into the one-element array shared with
                    // SearchSuggester, so the next showSuggestions call can cancel this task after
                    // it has started. If nothing was submitted, the slot stays null.
                    resultHolder[0] = TaskManager.getInstance().submitTask(task, callback);
                }
            }
        }
    }

}
