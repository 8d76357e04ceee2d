/*
 * Tracks paging progress for list loaders. beginPage records the page type and change time, and
 * resets the index for a first page. recordPageResult stamps the load time and increments the
 * index on result 0. beginPage has to run before recordPageResult, because the result is
 * dispatched on the stored page type.
 */
package com.ixreto.email.list;

import android.content.Context;

import com.ixreto.msa.v3.application.presentation.extras.ThreatCategory;

public class PageTracker {
    private PageType currentPageType;

    protected enum PageType {
        FIRST_PAGE,
        NEXT_PAGE
    }

    private String sectionTitle = "Unknown";
    /**
     * Successful loads since the last first page, e.g. beginPage(FIRST_PAGE) gives 0, a successful
     * result gives 1, and a successful next page gives 2.
     */
    private int pageIndex = 0;
    private long pageChangedTime;
    private long pageLoadedTime;

    private void resetPageIndex() {
        pageIndex = 0;
    }

    private void countFirstPage(int result, Context context) {
        if (result == 0) {
            pageIndex++;
            // The hook runs only when a first page succeeds under exactly this title; the default
            // title "Unknown" never triggers it.
            if (sectionTitle.equals("Search Results")) {
                onSearchResults();
            }
        }
    }

    /**
     * No-op hook for subclasses to override.
     */
    protected void onSearchResults() {
    }

    private void countNextPage(int result, Context context) {
        if (result == 0) {
            pageIndex++;
        }
    }

    public String getSectionTitle() {
        return sectionTitle;
    }

    /**
     * Sets page load result
     *
     * @param result   result code
     * @param context  calling context
     */
    protected void recordPageResult(int result, Context context) {
        pageLoadedTime = System.currentTimeMillis();
        // Before any beginPage call currentPageType is null, and this switch throws
        // NullPointerException.
        switch (currentPageType) {
            case FIRST_PAGE:
                countFirstPage(result, context);
                break;
            case NEXT_PAGE:
                countNextPage(result, context);
                break;
            default:
                break;
        }
    }

    /**
     * Signals a paging action
     *
     * @param currentPageType type of page change
     */
    protected void beginPage(PageType currentPageType) {
        this.currentPageType = currentPageType;
        pageChangedTime = System.currentTimeMillis();
        switch (this.currentPageType) {
            case FIRST_PAGE:
                resetPageIndex();
                break;
            case NEXT_PAGE:
                startNextPage();
                break;
            default:
                break;
        }
    }

    /**
     * Sets title for ongoing page tracking
     *
     * @param title Section title
     */
    public void setSectionTitle(String title) {
        sectionTitle = title;
    }

    private void startNextPage() {
    }

    public void trackScreen(Context context, ThreatCategory category) {
    }
}
