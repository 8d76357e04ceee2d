/*
 * Tracks active cache loaders by tag and clears a loader when it is cancelled. A cancel arriving
 * before its add is remembered in pendingCancels, so the later add clears the loader at once
 * instead of storing it. The methods are reached through TaskRunnable posts to this handler.
 */
package com.ixreto.sdk.core.data.dispatch;

import android.os.Handler;

import com.ixreto.logging.LogManager;
import com.ixreto.logging.Logger;
import com.ixreto.net.request.DelegatingCacheLoader;

import java.util.HashMap;
import java.util.HashSet;

public class NetworkTaskHandler extends Handler {
    private final String logTag = "ANDROID_M_c_7";
    private static Logger logger = LogManager.getLogger();
    public HashMap<String, DelegatingCacheLoader> managers = null;
    private HashSet<String> pendingCancels = null;

    public NetworkTaskHandler() {
        managers = new HashMap<String, DelegatingCacheLoader>();
        pendingCancels = new HashSet<String>();
    }

    void addManager(String tag, DelegatingCacheLoader manager) {
        // remove returns true only if a cancel was waiting, and it also consumes that cancel.
        if (!pendingCancels.remove(tag)) {
            managers.put(tag, manager);
        } else {
            logger.error("Failed to ADD network manager in map, as cancel was requested before for tag: " + tag, logTag);
            if (null != manager) {
                manager.clear();
            }
        }
    }

    void cancelManager(String tag) {
        DelegatingCacheLoader manager = managers.get(tag);
        if (null != manager) {
            manager.clear();
            managers.remove(tag);
        } else {
            logger.debug("Nothing to cancel. Task not yet added in map :" + tag, logTag);
            pendingCancels.add(tag);
        }
    }

    /**
     * Drops the loader and any pending cancel for the tag without clearing the loader.
     */
    void removeManager(String tag) {
        managers.remove(tag);
        pendingCancels.remove(tag);
    }
}
