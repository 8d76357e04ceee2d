/*
 * Adapts a ResultListener to a DispatchListener, collapsing load results and errors into a small
 * set of status codes. The code chosen for result 0 also depends on whether AuthRegistry already
 * holds a session.
 */
package com.ixreto.sdk.core.auth.session.listeners;

import com.ixreto.auth.AuthManager;
import com.ixreto.android.uem2.session.AuthRegistry;

public class ResultDispatcher implements ResultListener {

    public interface DispatchListener {
        void onResult(int resultCode);
    }

    private DispatchListener listener;
    /**
     * The AuthManager passed in serves as the DispatchListener; with a null one, every result is
     * dropped.
     */
    public ResultDispatcher(AuthManager listener) {
        this.listener = listener;
    }

    // Maps load result codes to the status codes expected by the dispatch listener
    @Override
    public void onResult(int resultCode) {

        // Result 0 reports 1 when the registry holds a session and 0 otherwise; 7 also reports 0,
        // 39 reports 4, and any other code reports 3.
        if(resultCode == 0) {
            if(AuthRegistry.getInstance().getSession() == null) {
                if (null != listener)
                    listener.onResult(0);
            } else {
                if (null != listener)
                    listener.onResult(1);
            }
        }
        else if(7 == resultCode) {
            if (null != listener)
                listener.onResult(0);
        } else if(39 == resultCode){
            if (null != listener)
                listener.onResult(4);
        }
        else {
            if (null != listener)
                listener.onResult(3);
        }
    }

    @Override
    public void onError(int errorCode) {
        // The error code itself is ignored; every error reports 2.
        if (null != listener)
            listener.onResult(2);
    }
}
