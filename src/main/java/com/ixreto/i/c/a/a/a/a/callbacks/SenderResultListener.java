/*
 * Callback that receives a result code together with an Entity.
 */
package com.ixreto.i.c.a.a.a.a.callbacks;

import com.ixreto.android.uem2.model.account.Entity;

public interface SenderResultListener {
    void onSenderResult(int result, Entity entity);
}
