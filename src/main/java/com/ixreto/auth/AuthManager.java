/*
 * Drives the start of authentication. init stores the callback and activity and submits a
 * minimal-state load task, whose result returns through onResult via a ResultDispatcher that
 * points back at this object. onResult turns each result code into a mode for the callback, and
 * for code 1 submits the full-state load, whose result again arrives at onResult. The shared
 * AuthRegistry becomes the reported session on code 2. Both load tasks use the activity stored by
 * init.
 */
package com.ixreto.auth;

import android.app.Activity;

import com.ixreto.AppConstants;
import com.ixreto.android.uem2.session.AuthRegistry;
import com.ixreto.sdk.core.auth.session.listeners.ResultDispatcher;
import com.ixreto.sdk.core.auth.session.listeners.SessionLoadCallback;
import com.ixreto.sdk.core.auth.session.listeners.UserLoadCallback;
import com.ixreto.account.async.TaskManager;
import com.ixreto.account.task.LoadMinimalStateTask;
import com.ixreto.account.task.LoadFullApplicationStateTask;
import com.ixreto.device.DevicePlatform;

import java.util.ArrayList;
import java.util.List;

/**
 * Public API over the authentication method.
 */
public class AuthManager implements ResultDispatcher.DispatchListener {

    private static AuthManager instance;

    private List<AuthProvider> sessions = new ArrayList<>();
    private Activity activity;

    public interface Callback {
        void onAuthServiceLoaded(AuthProvider session, int mode);
    }

    public static AuthManager getInstance() {
        if (AuthManager.instance == null) {
            AuthManager.instance = new AuthManager();
        }
        return AuthManager.instance;
    }

    /**
     * Set only on code 2, so the modes sent for codes 0 and 4 carry null until then.
     */
    private AuthProvider session;
    private Callback listener;

    private synchronized void addSession(AuthProvider session2) {
        this.sessions.add(session2);
    }

    /**
     * Forwards the loaded authentication mode to the listener, or reconnects when asked to.
     *
     * @param mode result code of the loading step
     */
    @Override
    public void onResult(final int mode) {
        // Code to mode: 0 gives 4 on the EGood platform and 0 elsewhere, 2 gives 1, 3 gives 2 with
        // a null session, and 4 gives 3. Other codes are ignored, and nothing is sent without a
        // listener.
        switch(mode) {
            case 0:
                if (AppConstants.platform == DevicePlatform.EGood) {
                    if (listener != null) {
                        listener.onAuthServiceLoaded(session, 4);
                    }
                } else {
                    if (listener != null) {
                        listener.onAuthServiceLoaded(session, 0);
                    }
                }
                break;

            case 2:
                session = AuthRegistry.getInstance();
                addSession(session);

                if (listener != null) {
                    listener.onAuthServiceLoaded(session, 1);
                }
                break;

            case 3:
                if (listener != null) {
                    listener.onAuthServiceLoaded(null, 2);
                }
                break;

            case 1:
                // Loads the full state with a new dispatcher bound to this object, so the
                // follow-up result comes back here.
                connect(new ResultDispatcher(this));
                break;

            case 4:
                if (listener != null) {
                    listener.onAuthServiceLoaded(session, 3);
                }
                break;
        }
    }

    /**
     * Stores the listener and activity and starts loading the accounts.
     *
     * @param listener {@link com.ixreto.auth.AuthManager.Callback}
     * @param activity
     */
    public void init(final Callback listener, final Activity activity) {
        this.listener = listener;
        this.activity = activity;
        requestAuth();
    }

    /**
     * Starts loading the stored accounts; the result arrives through {@link #onResult(int)}.
     */
    public AuthRegistry requestAuth() {
        LoadMinimalStateTask task = new LoadMinimalStateTask(activity, TaskManager.getInstance().getMessenger());
        UserLoadCallback callback = new UserLoadCallback(activity, new ResultDispatcher(this));
        TaskManager.getInstance().submitTask(task, callback);

        return null;
    }

    /**
     * Returns the shared session registry.
     *
     * @return
     */
    public AuthProvider getSession() {
        return AuthRegistry.getInstance();
    }

    /**
     * Loads the full application state and reports back to the given dispatcher.
     *
     * @param callback {@link com.ixreto.sdk.core.auth.session.listeners.ResultDispatcher}
     */
    public void connect(final ResultDispatcher callback) {
        SessionLoadCallback callback2 = new SessionLoadCallback(callback);
        LoadFullApplicationStateTask task = new LoadFullApplicationStateTask(activity);
        TaskManager.getInstance().submitTask(task, callback2);
    }

    public void clearActivity() {
        this.activity = null;
    }

    /**
     * Only clears the static field; this object keeps its listener and activity, and the next
     * getInstance creates a new manager.
     */
    public void resetInstance() {
       instance = null;
    }

    public void clearListener() {
        this.listener = null;
    }


}
