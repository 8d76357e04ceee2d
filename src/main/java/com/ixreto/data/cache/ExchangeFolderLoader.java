/*
 * Returns a cached Exchange folder list for an account at once and, when that list is missing or
 * older than the configured interval, starts a background task to fetch it again. Cache entries
 * live in two AuthRegistry maps, keyed by the lowercased token plus entity key. One map is used
 * when the saved include-deleted-folders preference is on and the other otherwise. The task result
 * is written back into the matching map and reported to the listener, so callers treat the return
 * value as a possibly stale snapshot and wait on the listener for the fresh list. The task handle
 * is kept so cancel can stop it.
 */
package com.ixreto.data.cache;

import android.app.Activity;
import android.content.Context;
import android.util.Pair;

import com.ixreto.android.uem2.application.rest.response.ExchangeFoldersResponse;
import com.ixreto.android.uem2.dialogs.RetrieveArchiveFolderListTask;
import com.ixreto.account.async.TaskCallback;
import com.ixreto.account.async.TaskManager;
import com.ixreto.android.uem2.model.account.Entity;
import com.ixreto.auth.AuthManager;
import com.ixreto.auth.AuthProvider;
import com.ixreto.android.uem2.session.AuthRegistry;
import com.ixreto.android.uem2.session.TokenSession;
import com.ixreto.core.common.util.DeviceInfo;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class ExchangeFolderLoader {

    private Activity activity;
    private FoldersListener listener;
    private RetrieveArchiveFolderListTask loader;
    private String taskHandle = null;

    // ================================
    // ========= CONSTRUCTOR ==========
    // ================================

    public ExchangeFolderLoader(Activity activity, FoldersListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public ExchangeFolderLoader(Activity activity) {
        this(activity, null);
    }

    // ================================
    // ====== FOLDER LOADER IMPL ======
    // ================================

    public void cancel() {
        // Does nothing before loadFolders has submitted a task.
        if (taskHandle != null) {
            TaskManager.getInstance().cancelTask(taskHandle);
            loader = null;
        }
    }

    /**
     * @param source - Session to access exchange
     */
    public List<ExchangeFoldersResponse> loadFolders(Entity source) {
        // The key is the session token, when the source is a TokenSession, followed by the entity
        // key; a null source leaves it empty and nothing is loaded.
        String sourceKey = "";
        if (source != null) {
            if (source instanceof TokenSession)
                sourceKey = ((TokenSession) source).getToken();
            sourceKey += source.getKey();
        }
        // Without an activity the preference cannot be read and the non-deleted cache is used.
        boolean deletedFolders = activity != null ? activity.getSharedPreferences(DeviceInfo.archiveFolderPreference, Context.MODE_PRIVATE).getBoolean(DeviceInfo.includeDeletedFoldersPreference, false) : false;
        List<ExchangeFoldersResponse> result = null;
        if (sourceKey != null && sourceKey.length() > 0) {
            boolean needUpdate = false;
            Pair<List<ExchangeFoldersResponse>, Long> state;
            if (deletedFolders) {
                state = AuthRegistry.getInstance().getPendingExchangeFolders().get(sourceKey.toLowerCase());
            } else {
                state = AuthRegistry.getInstance().getExchangeFolders().get(sourceKey.toLowerCase());
            }
            if (state != null && state.second != null) {
                result = state.first;
                DateTime now = new DateTime(DateTimeZone.UTC);
                long millis = now.getMillis();
                // An entry is stale once its stamp is older than the interval: with an interval of
                // 1000 and a stamp of 5000, now at 6001 needs an update but now at 6000 does not.
                needUpdate = (millis - ApiConfig.getExchangeFolderInterval()) > state.second;
            } else {
                needUpdate = true;
            }

            // No fetch is started while the activity is missing or finishing; the cached list, or
            // null, is still returned.
            if (needUpdate && activity != null && !activity.isFinishing()) {
                // Captured by the callback so the result is stored into the same map that was
                // read.
                final boolean finalDeletedFolders = deletedFolders;
                TaskCallback<Void, Pair<Entity, Pair<List<ExchangeFoldersResponse>, Long>>> callback = new TaskCallback<Void, Pair<Entity, Pair<List<ExchangeFoldersResponse>, Long>>>() {
                    @Override
                    public void onTaskFinished(int result, Pair<Entity, Pair<List<ExchangeFoldersResponse>, Long>> source) {
                        loader = null;
                        if (activity != null && !activity.isFinishing()) {
                            if (result == 0) {
                                if (source != null && source.first != null) {
                                    String sourceKey = "";
                                    if (source.first instanceof TokenSession)
                                        sourceKey = ((TokenSession) source.first).getToken();
                                    sourceKey += source.first.getKey();
                                    // The result is stored only when the current session provider
                                    // is an AuthRegistry; the key is rebuilt from the returned
                                    // entity the same way as above.
                                    AuthProvider provider = AuthManager.getInstance().getSession();
                                    if (provider instanceof AuthRegistry) {
                                        if (finalDeletedFolders) {
                                            ((AuthRegistry) provider).getPendingExchangeFolders().put(sourceKey.toLowerCase(), source.second);
                                        } else {
                                            ((AuthRegistry) provider).getExchangeFolders().put(sourceKey.toLowerCase(), source.second);
                                        }
                                    }
                                    // Success reports status 0 with the new folder list and the
                                    // plain entity key, not the cache key.
                                    if (listener != null && source.second != null)
                                        listener.onFoldersLoaded(0, source.first.getKey(), source.second.first);
                                }
                            } else {
                                // Failure reports the task status with a null list.
                                if (listener != null && source != null && source.first != null)
                                    listener.onFoldersLoaded(result, source.first.getKey(), null);
                            }
                        }
                    }

                    @Override
                    public void onTaskInProgress(Void param0) {
                    }
                };
                loader = new RetrieveArchiveFolderListTask(activity, source, deletedFolders);
                // Handle kept for cancel.
                taskHandle = TaskManager.getInstance().submitTask(loader, callback);
            }
        }
        return result;
    }

    // ================================
    // ============ CLASS =============
    // ================================

    /**
     * Listener interface
     */
    public interface FoldersListener {

        /**
         * @param status - task status
         * @param source - Account key
         * @param result - Folder list
         */
        void onFoldersLoaded(int status, String source, List<ExchangeFoldersResponse> result);
    }
}
