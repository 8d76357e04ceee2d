/*
 * Android service that owns a background HandlerThread and routes commands to a
 * ServiceMessageHandler running on it. onCreate starts the thread before any handler exists. The
 * handler is built lazily, either on first bind or on the first reset command, with the app
 * version set at the same time. Clients then send messages through the Messenger returned by
 * onBind. onDestroy quits the looper, and the handler is dropped so a new one is built if the
 * service starts again.
 */
package com.ixreto.msa.v3.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.ixreto.api.request.BaseRequest;
import com.ixreto.msa.v3.service.handler.ServiceMessageHandler;

/**
 * Account Service class.
 * Android Service used to host a handler that processes account-related service commands.
 */
public class AccountService extends Service {
    private Handler handler;
    private Looper looper;

    /**
     * The command arrives as an ServiceCommand ordinal under the "command" extra. For example, 16
     * selects EResetAllRegistrationTime and is queued to the handler. A missing key reads as 0
     * (EUnknown), and out-of-range values such as -1 or 99 are skipped. Only the reset command is
     * acted on here; every other value is ignored.
     */
    private void handleCommand(Intent intent) {
        ServiceCommand[] allowedValues = ServiceCommand.values();

        // A sticky restart can deliver a null intent, so this guard is needed before reading
        // extras.
        if (intent == null || intent.getExtras() == null) {
            return;
        }

        int value = intent.getExtras().getInt(BundleKey.EBundleKeyCommand.toString());
        if (value >= 0 && value < allowedValues.length) {
            switch (allowedValues[value]) {
                case EResetAllRegistrationTime:
                    if (handler == null) {
                        handler = new ServiceMessageHandler(
                                getApplicationContext(), looper);
                        BaseRequest.initAppVersion(getApplicationContext());
                    }
                    Message message = Message.obtain();
                    message.what = ServiceCommand.EResetAllRegistrationTime.ordinal();
                    // sendMessage queues the message so the handler runs on the looper thread.
                    handler.sendMessage(message);
                    break;
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Version initialisation happens whenever the handler is first created.
        if (handler == null) {
            handler = new ServiceMessageHandler(getApplicationContext(), looper);
            BaseRequest.initAppVersion(getApplicationContext());
        }

        // The Messenger delivers client messages to the handler's looper thread.
        Messenger messenger = new Messenger(handler);
        // Any command in the bind intent is also processed.
        handleCommand(intent);
        return messenger.getBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The looper must exist before any ServiceMessageHandler is built, because the handler is
        // bound to it.
        if (looper == null) {
            HandlerThread thread = new HandlerThread("IxretoService");
            thread.start();
            looper = thread.getLooper();
        }
    }

    @Override
    public void onDestroy() {
        handler = null;
        if (looper != null) {
            // quit stops the thread and drops messages that haven't been processed yet.
            looper.quit();
            looper = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleCommand(intent);
        // With START_STICKY, the system may restart the service with a null intent, and
        // handleCommand ignores that case.
        return Service.START_STICKY;
    }
}
