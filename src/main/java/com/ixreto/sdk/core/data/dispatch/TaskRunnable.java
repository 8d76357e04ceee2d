/*
 * Message posted to a NetworkTaskHandler that, run on the handler's thread, applies one add,
 * cancel or remove for a tag. Because the handler runs posts in order, operations for the same tag
 * take effect in posting order.
 */
package com.ixreto.sdk.core.data.dispatch;

import com.ixreto.logging.LogManager;
import com.ixreto.logging.Logger;
import com.ixreto.net.request.DelegatingCacheLoader;

class TaskRunnable implements Runnable {

    private static Logger logger = LogManager.getLogger();
    private final String logTag = "ANDROID_M_c_8";
    NetworkTaskHandler handler;
    DelegatingCacheLoader manager;
    String tag;
    TaskOperation operation;

    public enum TaskOperation {
        EAddToManager, ECancelTask, ERemoveFromManager
    }

    public TaskRunnable(NetworkTaskHandler h, TaskOperation operation, String tag, DelegatingCacheLoader manager) {
        handler = h;
        this.operation = operation;
        this.tag = tag;
        this.manager = manager;
    }

    @Override
    public void run() {
        logger.debug("task operation: " + operation + " tag: " + tag, logTag);

        // Only the add uses manager; cancel and remove are posted with null.
        switch (operation) {
            case ECancelTask:
                handler.cancelManager(tag);
                break;
            case EAddToManager:
                handler.addManager(tag, manager);
                break;
            case ERemoveFromManager:
                handler.removeManager(tag);
        }
    }
}
