package com.ixreto.email.list;

/**
 * Defines the methods for loading email list(s)
 */
public interface ListLoader {
    /**
     * Submits the first load request
     */
    void loadFirstPage();

    /**
     * Submits a next page load request
     */
    void loadNextPage();

    /**
     * Cancels any pending loads
     */
    void cancel();

    /**
     * Reloads the list from the first page
     */
    void reload();

    /**
     * Sets the continuation token the next page is loaded from
     *
     * @param token next-page token
     */
    void setPageToken(String token);
}
