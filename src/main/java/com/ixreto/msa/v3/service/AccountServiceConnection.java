/*
 * A binding callback that wraps the received binder in a Messenger and passes it to the listener,
 * so callers can send commands to the account service.
 */
package com.ixreto.msa.v3.service;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Messenger;

import com.ixreto.logging.LogManager;
import com.ixreto.logging.Logger;

/**
 * Account service connection class.
 * Used by application to get reference to the account service messaging handler.
 */
public class AccountServiceConnection implements ServiceConnection {
    private final String tag = LogManager.stripPackage(AccountServiceConnection.class.getName());
    private Logger logger = LogManager.getLogger();
    private final AccountServiceListener listener;

    public AccountServiceConnection(AccountServiceListener serviceListener) {
        this.listener = serviceListener;
    }

    public interface AccountServiceListener {
        void onAccountServiceBound(Messenger messenger);
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        // With a null listener, the binding is silently ignored.
        if (listener != null) {
            listener.onAccountServiceBound(new Messenger(service));
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
        logger.error("Account service disconnected", tag);
    }
}
