package com.ixreto.android.uem2.application.ui;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;

import com.ixreto.R;
import com.ixreto.android.uem2.session.AuthRegistry;

import java.util.ArrayList;

/**
 * Search field where accepted suggestions are marked by a HighlightSpan paired with a
 * ForegroundColorSpan. The watcher in setupEditor keeps those marks consistent while editing.
 */
public class SuggestibleEditText extends HeuveticRomanEditText {

    /**
     * Keeps track of a span and a removed character that is inserted again
     * once the content has changed.
     */
    private class PendingSuggestion {
        Range span;
        CharSequence text;
        /**
         * Caret position before the deletion. The removed text goes back at position - 1.
         */
        int position;
        boolean handled;

        PendingSuggestion(Range span, int position, CharSequence text) {
            this.span = span;
            this.text = text;
            this.position = position;
        }
    }

    /**
     * A span class to keep track of the highlighted areas (existing suggestions)
     */
    private class HighlightSpan extends BackgroundColorSpan {
        public HighlightSpan(int color) {
            super(color);
        }

    }

    /**
     * Ranges hold a start and a length of end - start + 1, so a span from 4 to end 9 becomes
     * Range(4, 6).
     */
    public static class SavedState {
        public ArrayList<Range> spans;
        public String text;

        SavedState(String text, ArrayList<Range> spans) {
            this.spans = spans;
            this.text = text;
        }
    }

    private PendingSuggestion pendingSuggestion;

    public static interface SelectionListener {
        void onSelectionChanged2(SuggestibleEditText target);
    }

    private BackgroundColorSpan highlightSpan;
    public SelectionListener selectionListener;
    public int backgroundColor;
    public int foregroundColor;

    /**
     * Highlights a range of text.
     *
     * @param start Start position
     * @param end   End position.
     */
    public void highlightRange(int start, int end) {
        // End cannot be smaller than start
        if (end < start) {
            return;
        }
        // We create an instance of the inner class HighlightSpan instead of a standard BackgroundColorSpan
        // to be able to filter the spans in beforeTextChanged
        getText().setSpan(new HighlightSpan(backgroundColor), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        getText().setSpan(new ForegroundColorSpan(foregroundColor), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    public void setState(SavedState state) {
        // A null state clears the text. Either way, the caret ends at the end of the text.
        if (state != null) {
            setText(state.text);
            for (Range ms : state.spans) {
                highlightRange(ms.start, ms.getLastIndex());
            }
        } else {
            setText("");
        }
        setSelection(getText().length());
    }

    public SavedState getState() {
        // Only HighlightSpans are saved. setState recreates each foreground span through
        // highlightRange.
        Object[] spans = getText().getSpans(0, getText().length() - 1, HighlightSpan.class);
        ArrayList<Range> suggestions = new ArrayList<>();
        for (Object span : spans) {
            int start = getText().getSpanStart(span);
            int end = getText().getSpanEnd(span);
            suggestions.add(new Range(start, end - start + 1));
        }
        return new SavedState(getText().toString(), suggestions);
    }

    /**
     * Checks if we are inside a span. This will return true even when we are at the start position
     * of the span, but not when we are at the end.
     *
     * @param position The position to check for.
     * @return true if we are inside a span, false otherwise.
     */
    public boolean isInsideSpan(int position) {
        // getSpans(position, position) also returns a span ending at position, hence the end
        // check. Only the first span found is examined.
        boolean spanned = (getText().getSpans(position, position, HighlightSpan.class).length > 0);
        boolean atSpanEnd = false;
        if (spanned) {
            HighlightSpan span = getText().getSpans(position, position, HighlightSpan.class)[0];
            atSpanEnd = (position == getText().getSpanEnd(span));
        }
        return (spanned && !atSpanEnd);
    }

    /**
     * Returns null outside any span. Where two spans touch, the first one returned wins.
     */
    public Range getSpanAt(int pos) {
        boolean spanned = getText().getSpans(pos, pos, HighlightSpan.class).length > 0;
        if (!spanned) {
            return null;
        } else {
            HighlightSpan span = getText().getSpans(pos, pos, HighlightSpan.class)[0];
            return new Range(getText().getSpanStart(span), getText().getSpanEnd(span) - getText().getSpanStart(span) + 1);
        }
    }

    public boolean isCaretAtSpanStart() {
        Range s = getSpanAt(this.getSelectionStart());
        return s != null && s.start == this.getSelectionStart();
    }

    public boolean isAtSpanEnd(int position) {
        boolean spanned = (getText().getSpans(position, position, HighlightSpan.class).length > 0);
        if (!spanned) {
            return false;
        } else {
            HighlightSpan span = getText().getSpans(position, position, HighlightSpan.class)[0];
            return (position == getText().getSpanEnd(span));
        }
    }

    public boolean isCaretAtSpanEnd() {
        Range s = getSpanAt(this.getSelectionStart());
        return (s != null && s.getLastIndex() == this.getSelectionStart());
    }

    public int countSpansInSelection() {
        return getText().getSpans(getSelectionStart(), getSelectionEnd(), HighlightSpan.class).length;
    }

    /**
     * Removes any span that may highlight a Range of text.
     *
     * @param start Start position.
     * @param end   End position.
     */
    public void clearHighlight(int start, int end) {
        Object[] spans = getText().getSpans(start, end, HighlightSpan.class);
        if (spans.length > 0) {
            // We need to remove the foreground color span as well.
            Object[] foreColorSpans = getText().getSpans(start, end, ForegroundColorSpan.class);
            // Assumes one ForegroundColorSpan per HighlightSpan over the same range, as
            // highlightRange adds them, so index i pairs both arrays.
            for (int i = 0; i < spans.length; i++) {
                getText().removeSpan(spans[i]);
                getText().removeSpan(foreColorSpans[i]);
            }
        }
    }

    /**
     * Watches for changes to suggestion spans
     */
    private void setupEditor() {
        setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        backgroundColor = getResources().getColor(R.color.uem_selected_searchterm_background);
        foregroundColor = getResources().getColor(R.color.uem_selected_searchterm_foreground);

        final SuggestibleEditText editText = this;
        this.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // handled is set before insert because insert re-triggers this watcher. Otherwise
                // the character would be reinserted again.
                if (pendingSuggestion != null && !pendingSuggestion.handled) {
                    pendingSuggestion.handled = true;
                    // Puts the deleted character back and selects the whole span. Backspacing into
                    // a suggestion therefore selects it rather than trimming it.
                    s.insert(pendingSuggestion.position - 1, pendingSuggestion.text);

                    clearHighlight(pendingSuggestion.span.start, pendingSuggestion.span.getLastIndex());
                    highlightRange(pendingSuggestion.span.start, pendingSuggestion.span.getLastIndex());
                    setSelection(pendingSuggestion.span.start, pendingSuggestion.span.getLastIndex());
                    pendingSuggestion = null;
                }
                // The nested call from insert skips this, since pendingSuggestion is still set.
                // The outer call notifies once it is cleared.
                if (selectionListener != null && pendingSuggestion == null) {
                    selectionListener.onSelectionChanged2(editText);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                int selectionEnd = getSelectionEnd();
                int selectionStart = getSelectionStart();

                // No selection: the start and end selection positions are the same.
                if (selectionStart == selectionEnd) {
                    // But our cursor pos may not be at the selection end, that's why we fix this.
                    if (after < count && count > 1) {
                        // A multi-character deletion moves the start back by count, so caret 10
                        // with count 3 gives 7. This then counts as a selection.
                        selectionStart = selectionEnd - count;
                    }
                }

                // Exactly one character deleted and none inserted, as with a single backspace.
                boolean charRemoved = after == 0 && count == 1;
                boolean noSelection = selectionEnd == selectionStart;
                Range rEnd = getSpanAt(selectionEnd);
                boolean rEndAtSpanEnd = noSelection && rEnd != null && rEnd.getLastIndex() == selectionStart && !charRemoved;
                boolean rEndAtStart = noSelection && rEnd != null && rEnd.start == selectionStart;
                // A single character was removed without a selection
                if (charRemoved && selectionStart > 0 && noSelection) {
                    // We removed a character: is the cursor between two spans boundaries?
                    if (isInsideSpan(selectionStart - 1) && !spansMatch(selectionStart - 1, selectionStart)) {
                        // Caret at a span's end means the span's last character is queued for
                        // reinsertion. Returning here keeps the highlight.
                        Range r = getSpanAt(selectionEnd == selectionStart ? selectionStart - 1 : selectionStart - 1);
                        CharSequence removed = s.subSequence(selectionStart - 1, selectionStart);
                        pendingSuggestion = new PendingSuggestion(r, selectionStart, removed);
                        return;
                    }
                }
                // Clear the highlight when text is selected, when the cursor is inside a span but not
                // at its start or end, or when more than one character replaces a longer text.
                if (!noSelection || ((!rEndAtStart && !rEndAtSpanEnd) && isInsideSpan(selectionStart)) || (after < count && after > 1)) {
                    clearHighlight(start, selectionEnd);
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                AuthRegistry.getInstance().getSuggestionListener();
            }
        });

        // Span used to mark the current selection
        highlightSpan = new BackgroundColorSpan(getResources().getColor(R.color.uem_highlighted_searchterm_background));
    }


    /**
     * True only when both positions lie in the same span and neither sits at its end.
     */
    public boolean spansMatch(int pos1, int pos2) {
        HighlightSpan start = getText().getSpans(pos1, pos1, HighlightSpan.class)[0];
        HighlightSpan end = getText().getSpans(pos2, pos2, HighlightSpan.class)[0];

        return start != null && end != null
                && (getText().getSpanStart(start) == getText().getSpanStart(end))
                && (getText().getSpanEnd(start) == getText().getSpanEnd(end))
                && (pos1 != getText().getSpanEnd(start)) && (pos2 != getText().getSpanEnd(end));
    }

    /**
     * Highlights the selected range of text and notifies the selection listener.
     *
     * @param selStart New start pos.
     * @param selEnd   New end pos.
     */
    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);

        // One shared span follows the selection. An empty selection leaves none.
        getText().removeSpan(highlightSpan);
        if (selEnd > selStart) {
            getText().setSpan(highlightSpan, selStart, selEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (this.selectionListener != null) {
            // Also called from afterTextChanged, so listeners see both caret moves and edits.
            this.selectionListener.onSelectionChanged2(this);
        }
    }

    public SuggestibleEditText(Context context) {
        super(context);
        setupEditor();
    }

    public SuggestibleEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupEditor();
    }

    public SuggestibleEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupEditor();
    }
}
