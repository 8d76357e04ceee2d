/*
 * Supplies the concrete implementations of the three operation groups: ManagedSenderHandler for
 * senders, MessageApi for mail and MessageApi2 for attachments. Each getter builds a new instance
 * per call, so callers share no state through this factory.
 */
package com.ixreto.android.uem2.session;

import com.ixreto.sdk.core.auth.operations.AttachmentOperations;
import com.ixreto.sdk.core.auth.operations.MailOperations;
import com.ixreto.sdk.core.auth.operations.OperationFactory;
import com.ixreto.sdk.core.auth.operations.SenderOperations;
import com.ixreto.api.service.ManagedSenderHandler;
import com.ixreto.api.service.MessageApi;
import com.ixreto.api.service.MessageApi2;

public class SenderOperationFactory extends OperationFactory {

    @Override
    public SenderOperations getSenderOperations() {
        return new ManagedSenderHandler();
    }

    @Override
    public MailOperations getMailOperations() {
        return new MessageApi();
    }

    @Override
    public AttachmentOperations getAttachmentOperations() {
        return new MessageApi2();
    }
}
