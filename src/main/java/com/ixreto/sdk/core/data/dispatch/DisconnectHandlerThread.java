/*
 * Prepares a Looper, binds a new NetworkTaskHandler to it, hands the handler to the callback, then
 * loops. Every task posted to that handler runs on this thread.
 */
package com.ixreto.sdk.core.data.dispatch;

import android.os.Looper;

import com.ixreto.logging.LogManager;

class DisconnectHandlerThread extends Thread {

    public interface HandlerCallback{
       void onHandlerReady(NetworkTaskHandler handler);
    }

    private HandlerCallback listener;

    DisconnectHandlerThread(HandlerCallback listener) {
        this.listener = listener;
    }


    @Override
    public void run() {
            Looper.prepare();

            // Must follow Looper.prepare: a no-argument Handler binds to the calling thread's
            // Looper.
            NetworkTaskHandler myHandler = new NetworkTaskHandler();

            LogManager.getLogger().debugUntagged("New disconnect handler thread: " + Thread.currentThread().getName());
            if (null != listener) {
                listener.onHandlerReady(myHandler);
            }
            Looper.loop();
    }
}
