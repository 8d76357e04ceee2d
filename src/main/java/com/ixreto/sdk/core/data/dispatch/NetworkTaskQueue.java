/*
 * Static entry point that routes add, cancel and remove requests for tagged cache loaders to a
 * single NetworkTaskHandler thread, which the first addTask starts. Until that thread reports its
 * handler, later adds wait in pendingTasks and are replayed once it is ready. Cancels and removes
 * made before then are not posted at all. All state is static and guarded by lock, while thread
 * start and posts happen outside it.
 */
package com.ixreto.sdk.core.data.dispatch;

import com.ixreto.net.request.DelegatingCacheLoader;

import java.util.ArrayList;
import java.util.List;

public class NetworkTaskQueue {
    private static NetworkTaskHandler handler = null;
    private static Object lock = new Object();
    private static boolean threadStarted = false;
    private static final List<HandlerReadyCallback> pendingTasks = new ArrayList<HandlerReadyCallback>();


    public static void addTask(final String tag, final DelegatingCacheLoader manager) {
        boolean startNewThread = false;

        // Only the handler state check is locked. Thread creation runs outside the lock.
        synchronized (lock) {
            // The thread is starting but its handler isn't ready, so the add is queued for
            // HandlerReadyCallback to flush.
            if (handler == null && threadStarted) {
                pendingTasks.add(new HandlerReadyCallback(tag, manager));
                return;
            }
            startNewThread = handler == null;
            if (startNewThread) {
                // Set under the lock so only one caller starts the thread; no code resets it.
                threadStarted = true;
            }
        }

        if (startNewThread) {
            // The first add travels in the thread's own callback rather than in pendingTasks.
            DisconnectHandlerThread handlerThread = new DisconnectHandlerThread(new HandlerReadyCallback(tag, manager));
            handlerThread.start();
        } else {
            handler.post(new TaskRunnable(handler, TaskRunnable.TaskOperation.EAddToManager, tag, manager));
        }
    }

    public static void cancelTask(String tag) {
        if (tag != null && tag.length() > 0) {
            boolean postMsg = false;
            synchronized (lock) {
                // With no handler yet, the request is dropped rather than queued.
                postMsg = handler != null;
            }
            if (postMsg) {
                handler.post(new TaskRunnable(handler, TaskRunnable.TaskOperation.ECancelTask, tag, null));
            }
        }
    }

    public static void removeTask(String tag) {
        if (tag != null && tag.length() > 0) {

            boolean postMsg = false;
            synchronized (lock) {
                postMsg = handler != null;
            }
            if (postMsg) {
                handler.post(new TaskRunnable(handler, TaskRunnable.TaskOperation.ERemoveFromManager, tag, null));
            }
        }
    }

    private static class HandlerReadyCallback implements DisconnectHandlerThread.HandlerCallback {

        private String tag;
        private DelegatingCacheLoader manager;

        private HandlerReadyCallback(String tag, DelegatingCacheLoader manager) {
            this.tag = tag;
            this.manager = manager;
        }

        @Override
        public void onHandlerReady(NetworkTaskHandler newHandler) {
            List<HandlerReadyCallback> queued;
            // Publishing the handler and taking the queue copy in one locked step means every
            // later addTask posts directly, and no add lands in pendingTasks after the flush.
            synchronized (lock) {
                handler = newHandler;
                queued = new ArrayList<HandlerReadyCallback>(pendingTasks);
                pendingTasks.clear();
            }

            // The thread-starting add is posted first, then the queued adds in arrival order.
            handler.post(new TaskRunnable(handler, TaskRunnable.TaskOperation.EAddToManager, tag, manager));
            for (HandlerReadyCallback task : queued) {
                handler.post(new TaskRunnable(handler, TaskRunnable.TaskOperation.EAddToManager, task.tag, task.manager));
            }
        }
    }
}
