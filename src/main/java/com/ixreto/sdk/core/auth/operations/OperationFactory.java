/*
 * Abstract source of the sender, mail and attachment operation objects; subclasses choose the
 * implementations.
 */
package com.ixreto.sdk.core.auth.operations;

public abstract class OperationFactory {
    public abstract SenderOperations getSenderOperations();
    public abstract MailOperations getMailOperations();
    public abstract AttachmentOperations getAttachmentOperations();
}
