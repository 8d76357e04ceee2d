/*
 * Wraps four cloud search calls: saving a named search, deleting one, listing saved searches, and
 * running a paged search. Each call checks its inputs and builds a relative URI under "search". It
 * fills a RequestConfig with the account, method and an HmacAuth signer, then wraps it with a
 * decoder in a DelegatingCacheLoader. That loader is optionally registered in NetworkTaskQueue
 * under the lock tag, then loaded in place. Results reach the caller through lists it supplies,
 * plus a one-element array for the page link, while the int returned is 0 on success, a fixed
 * value on bad input, or the loader's status.
 */
package com.ixreto.api.service;

import android.content.Context;
import android.net.Uri;
import android.util.Pair;

import com.google.gson.Gson;
import com.ixreto.android.uem2.application.rest.response.EmailSummaryResponse;
import com.ixreto.android.uem2.application.rest.response.SavedSearchListResponse;
import com.ixreto.android.uem2.application.rest.response.SavedSearchResponse;
import com.ixreto.android.uem2.application.rest.response.SearchSummaryListResponse;
import com.ixreto.auth.CredentialSession;
import com.ixreto.android.uem2.session.MailAccount;
import com.ixreto.net.request.DelegatingCacheLoader;
import com.ixreto.api.request.HmacAuth;
import com.ixreto.api.request.RequestConfig;
import com.ixreto.net.response.decode.ClassDecoder;
import com.ixreto.net.response.decode.DefaultResponse;
import com.ixreto.net.response.decode.StringDecoder;
import com.ixreto.sdk.core.data.dispatch.NetworkTaskQueue;
import com.ixreto.cleanup.task.EmailEncoder;
import com.ixreto.search.criteria.SearchXmlBuilder;
import com.ixreto.search.criteria.XmlQuery;

import java.io.IOException;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

/**
 * Provides access to saved searches from the cloud.
 */
public class SavedSearchClient {

    /*
     * Public
     */

    /**
     * Save a search to the API.
     *
     * @param context        Application context.
     * @param account        Authenticated account.
     * @param search         Saved search name and query.
     * @param savedSearches  Saved search response list.
     * @param lockTag        Optional tag the request is queued under.
     * @return Status code.
     */
    public int saveSearch(Context context,
                          CredentialSession account,
                          Pair<String, XmlQuery> search,
                          List<SavedSearchResponse> savedSearches,
                          String lockTag) {
        // The output list is emptied before any check, so an early return or a failed request
        // leaves the caller with no stale entries.
        savedSearches.clear();
        // Early-exit value returned when the context or account is missing or the account key is
        // null or empty.
        int statusCode = 7;
        // Unlike the other methods, this one also rejects any CredentialSession that is not a
        // MailAccount; the key is needed because it becomes a path segment.
        if (context == null || account == null || !(account instanceof MailAccount) || account.getKey() == null || account.getKey().length() <= 0) {
            return statusCode;
        }

        // serialize the search query to XML
        String invalidSearch = null;
        try {
            // If the serializer throws one of the caught exceptions, the status becomes 13 and the
            // XML stays null, so the check below returns 13; a null or empty result without an
            // exception returns the earlier value of 7.
            invalidSearch = SearchXmlBuilder.toXml(search.second);
        } catch (TransformerException | IOException | ParserConfigurationException | IllegalArgumentException e) {
            statusCode = 13;
        }

        if (invalidSearch == null || invalidSearch.length() <= 0) {
            return statusCode;
        }

        // build the cache loader
        Uri.Builder uriBuilder = new Uri.Builder().appendPath("search").appendPath("saved-searches"); // NON-NLS
        // appendEncodedPath inserts the segment as given, so it relies on
        // EmailEncoder.encodeAddress having escaped the key; the URI has no scheme or host, giving
        // a path of the form search/saved-searches/<encoded key>.
        uriBuilder.appendEncodedPath(EmailEncoder.encodeAddress(account.getKey()));

        RequestConfig config = new RequestConfig();
        config.setAccount(account);
        config.setUri(uriBuilder.build().toString());
        config.setMethod(RequestConfig.HttpMethod.POST);
        // The signer is built from the same config object it is then attached to.
        config.setRequest(new HmacAuth(config));

        String searchName = search.first;
        // The response type doubles as the request body: only the name and the serialized XML are
        // set, and Gson leaves the other null fields out of the JSON by default.
        SavedSearchResponse savedSearchRequest = new SavedSearchResponse();
        savedSearchRequest.setName(searchName);
        savedSearchRequest.setSearch(invalidSearch);

        config.setBody(new Gson().toJson(savedSearchRequest), RequestConfig.ContentFormat.JSON);

        ClassDecoder<SavedSearchResponse> decoder = new ClassDecoder<>(SavedSearchResponse.class);
        DelegatingCacheLoader<SavedSearchResponse> cacheLoader = new DelegatingCacheLoader<>(config, decoder);

        // Without a tag the loader is never added to the queue and the request still runs.
        if (lockTag != null)
            NetworkTaskQueue.addTask(lockTag, cacheLoader);

        // get response
        DefaultResponse<SavedSearchResponse> response = cacheLoader.loadCached(context);

        // Success yields 0 even when the body is null, in which case the list stays empty; a null
        // or unsuccessful response returns the loader's own status instead.
        if (response != null && response.isSuccessful()) {
            statusCode = 0;
            SavedSearchResponse value = response.getBody();
            if (null != value)
                savedSearches.add(value);
        } else {
            statusCode = cacheLoader.getStatus();
        }

        return statusCode;
    }

    /**
     * Deleting a saved search.
     *
     * @param context Application context.
     * @param account Authenticated account.
     * @param nodeId  Node ID.
     * @param lockTag Optional tag the request is queued under.
     * @return Status code.
     */
    public int deleteSavedSearch(Context context,
                                 CredentialSession account,
                                 String nodeId,
                                 String lockTag) {
        // Same early-exit value as saveSearch, but any CredentialSession with a non-empty key is
        // accepted here.
        int statusCode = 7;
        if (context == null || account == null || account.getKey() == null || account.getKey().length() <= 0)
            return statusCode;

        // build the cache loader
        Uri.Builder uriBuilder = new Uri.Builder().appendPath("search").appendPath("saved-searches"); // NON-NLS
        // nodeId goes through appendPath, so Uri.Builder percent-encodes it, unlike the account
        // segment; the result is search/saved-searches/<encoded key>/<nodeId>.
        uriBuilder.appendEncodedPath(EmailEncoder.encodeAddress(account.getKey())).appendPath(nodeId);

        RequestConfig config = new RequestConfig();
        config.setAccount(account);
        config.setUri(uriBuilder.build().toString());
        config.setMethod(RequestConfig.HttpMethod.DELETE);
        config.setRequest(new HmacAuth(config));

        // The body is decoded only as a plain string and never read; success depends on the
        // response status alone.
        StringDecoder saveDecoder = new StringDecoder(String.class);
        DelegatingCacheLoader<String> cacheLoader = new DelegatingCacheLoader<>(config, saveDecoder);

        if (lockTag != null)
            NetworkTaskQueue.addTask(lockTag, cacheLoader);

        // get response
        DefaultResponse<String> response = cacheLoader.loadCached(context);

        if (response != null && response.isSuccessful()) {
            statusCode = 0;
        } else {
            statusCode = cacheLoader.getStatus();
        }

        return statusCode;
    }

    /**
     * Searching for items in the cloud.
     *
     * @param context      Application context.
     * @param account      Authenticated account.
     * @param searchQuery  XML search query.
     * @param nextPageLink Next page link.
     * @param emails       Email list.
     * @param lockTag      Optional tag the request is queued under.
     * @return Status code.
     */
    public int getSearchSummaries(Context context,
                                  CredentialSession account,
                                  String searchQuery,
                                  String[] nextPageLink,
                                  List<EmailSummaryResponse> emails,
                                  String lockTag) {
        emails.clear();
        // This method uses its own early-exit value, 24, and it does not check the account key
        // because the key is not part of its path.
        int statusCode = 24;
        // nextPageLink must be a one-element array because its single slot carries the paging
        // cursor both in and out.
        if (nextPageLink == null || 1 != nextPageLink.length || context == null || account == null)
            return statusCode;

        RequestConfig config = new RequestConfig();
        config.setAccount(account);

        // A non-empty cursor fetches a follow-up page: the link from the server is reused with its
        // scheme and host removed, keeping only path and query, and it is sent as a GET with no
        // body, so searchQuery is ignored.
        if (nextPageLink[0] != null && nextPageLink[0].length() > 0) {
            Uri.Builder builder = Uri.parse(nextPageLink[0]).buildUpon();
            builder.scheme(null);
            builder.authority(null);
            config.setUri(builder.build().toString());
            config.setMethod(RequestConfig.HttpMethod.GET);
            config.setRequest(new HmacAuth(config));
        } else {
            // An empty or null cursor starts a new search by POSTing the XML query to the bare
            // search path.
            Uri.Builder uriBuilder = new Uri.Builder().appendPath("search"); // NON-NLS
            config.setUri(uriBuilder.build().toString());
            config.setMethod(RequestConfig.HttpMethod.POST);
            config.setRequest(new HmacAuth(config));
            config.setBody(searchQuery, RequestConfig.ContentFormat.XML);
        }

        ClassDecoder<SearchSummaryListResponse> decoder = new ClassDecoder<>(SearchSummaryListResponse.class);
        DelegatingCacheLoader<SearchSummaryListResponse> cacheLoader = new DelegatingCacheLoader<>(config, decoder);

        if (lockTag != null)
            NetworkTaskQueue.addTask(lockTag, cacheLoader);

        DefaultResponse<SearchSummaryListResponse> response = cacheLoader.loadCached(context);

        if (response != null && response.isSuccessful()) {
            statusCode = 0;

            // The cursor is cleared before the body is read, so a success with no page object or
            // no body leaves it null, telling the caller there are no more pages.
            nextPageLink[0] = null;
            SearchSummaryListResponse value = response.getBody();
            if (value != null) {
                if (value.getPage() != null)
                    nextPageLink[0] = value.getPage().getUri();

                List<EmailSummaryResponse> emailList = value.getItems();

                // Items are appended in server order; a null or empty item list adds nothing but
                // still counts as success.
                if (emailList != null && !emailList.isEmpty()) {
                    for (EmailSummaryResponse email : emailList)
                        emails.add(email);
                }
            }
        } else {
            statusCode = cacheLoader.getStatus();
        }

        return statusCode;
    }

    /**
     * Retrieving saved searches from the cloud.
     *
     * @param context       Application context.
     * @param account       Authenticated account.
     * @param savedSearches Saved search response list.
     * @param lockTag       Optional tag the request is queued under.
     * @return Status code.
     */
    public int getSavedSearches(Context context,
                                CredentialSession account,
                                List<SavedSearchResponse> savedSearches,
                                String lockTag) {
        // Cleared first so failures and early returns leave an empty list.
        savedSearches.clear();
        int statusCode = 7;
        // As in deleteSavedSearch, any account type with a non-empty key passes.
        if (context == null || account == null || account.getKey() == null || account.getKey().length() <= 0)
            return statusCode;

        // build the cache loader
        Uri.Builder uriBuilder = new Uri.Builder().appendPath("search").appendPath("saved-searches"); // NON-NLS
        uriBuilder.appendEncodedPath(EmailEncoder.encodeAddress(account.getKey()));

        RequestConfig config = new RequestConfig();
        config.setAccount(account);
        config.setUri(uriBuilder.build().toString());
        config.setMethod(RequestConfig.HttpMethod.GET);
        config.setRequest(new HmacAuth(config));

        ClassDecoder<SavedSearchListResponse> decoder = new ClassDecoder<>(SavedSearchListResponse.class);
        DelegatingCacheLoader<SavedSearchListResponse> cacheLoader = new DelegatingCacheLoader<>(config, decoder);

        if (lockTag != null)
            NetworkTaskQueue.addTask(lockTag, cacheLoader);

        // get response
        DefaultResponse<SavedSearchListResponse> response = cacheLoader.loadCached(context);

        if (response != null && response.isSuccessful()) {
            statusCode = 0;

            SavedSearchListResponse value = response.getBody();
            if (null != value) {
                List<SavedSearchResponse> list = value.getData();
                if (list != null && !list.isEmpty()) {
                    for (SavedSearchResponse item : list) {
                        String itemName = item.getName();
                        // Entries whose name is null or empty are dropped, so the list may hold
                        // fewer items than the server returned.
                        if (itemName != null && !itemName.isEmpty())
                            savedSearches.add(item);
                    }
                }
            }
        } else {
            statusCode = cacheLoader.getStatus();
        }
        return statusCode;
    }
}
