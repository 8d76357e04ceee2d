/*
 * Builds the current account's list of saved searches, along with a map from each search's id to
 * its parsed query. The task first checks that the account's settings enable
 * Archive.Search.Manage. doInBackground then fetches the searches through SavedSearchClient and
 * writes them to SavedSearchDatabase; if the fetch returns a non-zero status, it reads the cached
 * copy instead. Each search is parsed with QueryParser, entries that fail to parse are removed,
 * and the list is sorted by name. The returned pair can hold a null list next to an empty map.
 */
package com.ixreto.android.uem2.dialogs;

import android.app.Activity;
import android.util.Pair;

import com.ixreto.android.uem2.application.rest.response.SavedSearchResponse;
import com.ixreto.auth.CredentialSession;
import com.ixreto.account.database.SavedSearchDatabase;
import com.ixreto.app.task.base.BaseActivityTask;
import com.ixreto.cleanup.task.ListSorter;
import com.ixreto.api.service.SavedSearchClient;
import com.ixreto.account.AccountSettings;
import com.ixreto.android.uem2.model.account.Entity;
import com.ixreto.search.criteria.query.QueryParser;
import com.ixreto.search.criteria.XmlQuery;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.sqlcipher.database.SQLiteException;

public final class RetrieveSavedSearchListApiCallTask extends BaseActivityTask<Void, Pair<List<SavedSearchResponse>,Map<String, XmlQuery>>> {
    /**
     * Captured at construction and passed unchanged to retry copies.
     */
    private final CredentialSession session;

    public RetrieveSavedSearchListApiCallTask(Activity activity) {
        super(activity);
        session = store.getAccount();
    }

    @Override
    public Map<String, Boolean> getRequiredDatabases() {
        Map<String, Boolean> retVal = new HashMap<String, Boolean>();
        retVal.put(SavedSearchDatabase.dbName, Boolean.TRUE);
        return retVal;
    }

    @Override
    public Entity getAccount() {
        return session;
    }

    @Override
    public String getTaskName() {
        return "RetrieveSavedSearchListApiCallTask";
    }

    @Override
    public int getPriority() {
        return 0;
    }

    @Override
    public int getMaxAttempts() {
        return 1;
    }

    @Override
    public boolean isBindingRequired() {
        return true;
    }

    @Override
    public final BaseActivityTask<Void, Pair<List<SavedSearchResponse>,Map<String, XmlQuery>>>  copyForRetry() {
        // The copy reuses the same session and instance id rather than reading the store again.
        return new RetrieveSavedSearchListApiCallTask(getActivity(), session, getInstanceId());
    }

    @Override
    protected Pair<List<SavedSearchResponse>,Map<String, XmlQuery>>  doInBackground(Object... params) {
        Pair<List<SavedSearchResponse>,Map<String, XmlQuery>>  retVal = null;
        ArrayList<SavedSearchResponse> savedSearchList = null;

        if (session != null && session.getKey() != null && session.getKey().length() > 0) {
            // Settings are looked up by the lowercased key. If no settings exist or the feature is
            // off, the task returns null without changing status.
            AccountSettings requesterAccount = store.getAccountSettings().get(session.getKey().toLowerCase());
            if (requesterAccount != null && requesterAccount.isEnabled("Archive.Search.Manage")) {
                if (isCancelled() == false) {

                    // Created before any fetch, so every returned pair carries a map, which is
                    // empty when nothing was parsed.
                    Map<String, XmlQuery> queryMap = new HashMap<String, XmlQuery>();

                    SavedSearchDatabase savedSearchDatabase = null;
                    try {
                        savedSearchDatabase = SavedSearchDatabase.getInstance(getActivity());
                        if (isCancelled() == false) {
                            SavedSearchClient savedSearchClinet = new SavedSearchClient();
                            savedSearchList = new ArrayList<SavedSearchResponse>();

                            // The client fills savedSearchList in place and returns a status,
                            // where 0 means success.
                            status = savedSearchClinet.getSavedSearches(getActivity(), session, savedSearchList, getInstanceId());

                            // Dropping a partial list stops it from replacing the cache. After a
                            // non-zero status the cached searches are loaded; after cancellation
                            // nothing is loaded.
                            if (isCancelled() || status != 0) {
                                savedSearchList = null;
                            }
                        }
                    } catch (SQLiteException ex) {
                        logger.errorWithThrowable("Failed to retrieve Saved Searches", logTag, ex);
                        savedSearchList = null;
                        savedSearchDatabase = null;
                    } catch (IllegalStateException ex) {
                        logger.errorWithThrowable("Failed to retrieve Saved Searches", logTag, ex);
                        savedSearchList = null;
                        savedSearchDatabase = null;
                    }

                    // After a failure above the database is left alone. Otherwise a fetched list replaces
                    // the cached searches, and a failed or cancelled fetch falls back to the cached ones.
                    if (savedSearchDatabase != null) {
                        try {
                            if (savedSearchList != null) {
                                savedSearchDatabase.replaceSearches(savedSearchList, session);
                            } else if (isCancelled() == false) {
                                savedSearchList = new ArrayList<SavedSearchResponse>();
                                savedSearchDatabase.loadSearches(session, savedSearchList);
                            }
                        } catch (SQLiteException ex) {
                            // Cache errors are only logged. savedSearchList keeps whatever it held
                            // at that point, and status is not changed.
                            logger.errorWithThrowable("Failed to retrieve Saved Searches", logTag, ex);
                        } catch (IllegalStateException ex) {
                            logger.errorWithThrowable("Failed to retrieve Saved Searches", logTag, ex);
                        }
                    }

                    if (savedSearchList != null && savedSearchList.isEmpty() == false) {
                        Iterator<SavedSearchResponse> iter = savedSearchList.iterator();
                        // The loop stops early on cancellation, so the remaining entries are left
                        // unparsed and have no map entry.
                        while (!isCancelled() && iter.hasNext()) {
                            SavedSearchResponse searchResponse = iter.next();

                            // Entries with a null or empty id stay in the list but get no map
                            // entry.
                            if (searchResponse.getId() != null && searchResponse.getId().length() > 0) {

                                XmlQuery xmlQuery = null;
                                try {
                                    xmlQuery = QueryParser.parse(searchResponse.getSearch());
                                } catch (Throwable ex) {
                                    iter.remove();
                                    xmlQuery = null;
                                }

                                if (xmlQuery != null) {
                                    queryMap.put(searchResponse.getId(), xmlQuery);
                                }
                            }
                        }

                        // Names are lowercased in Locale.ENGLISH, so the order does not depend on
                        // the device locale. The task itself is passed to ListSorter along with
                        // the comparator.
                        ListSorter.sortList(savedSearchList, new Comparator<SavedSearchResponse>() {
											@Override
											public int compare(SavedSearchResponse lhs,	SavedSearchResponse rhs) {
												return lhs.getName().toLowerCase(Locale.ENGLISH).compareTo(rhs.getName().toLowerCase(Locale.ENGLISH));
											}
										}, this);
                    }
                    // Reached even after a database failure, in which case the list can be null
                    // while the map is empty.
                    retVal = new Pair<List<SavedSearchResponse>, Map<String, XmlQuery>>(savedSearchList, queryMap);
                }
            }
        }
        else {
            logger.warn("Failed to get current principal user account", logTag);
            // This is the only branch that sets status 7. Other early exits return null and leave
            // status as it was.
            status = 7;
        }

        return retVal;
    }

    private RetrieveSavedSearchListApiCallTask(Activity activity, CredentialSession session, String taskKey) {
        super(activity, taskKey);
        this.session = session;
    }
}
