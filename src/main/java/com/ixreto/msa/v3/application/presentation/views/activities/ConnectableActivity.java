/*
 * Base activity holding the service messenger and refresh client for subclasses;
 * getServiceMessenger reads TaskManager's messenger rather than the field.
 */
package com.ixreto.msa.v3.application.presentation.views.activities;

import android.os.Messenger;

import com.ixreto.msa.v3.service.client.RefreshBindingClient;
import com.ixreto.account.async.TaskManager;

public class ConnectableActivity extends ApiActivity {

    protected Messenger serviceMessenger;

    protected RefreshBindingClient serviceClient;

    public Messenger getServiceMessenger() {
        return TaskManager.getInstance().getMessenger();
    }
}
