package com.ixreto.sdk.core.auth.operations;

import android.content.Context;
import android.util.Pair;

import com.ixreto.android.uem2.application.containers.MessageBase;
import com.ixreto.android.uem2.application.rest.response.AttachmentResponse;
import com.ixreto.auth.CredentialSession;
import com.ixreto.account.ReportType;
import com.ixreto.android.uem2.model.account.Entity;

import java.io.FileInputStream;

/**
 * Attachment operations, each returning an int status. Only reportAbuse takes the entity
 * paired with its session; the others take the session alone.
 */
public abstract class AttachmentOperations {
    public abstract int setSecureMessageExpiry(Context context, CredentialSession credentialSession, String payloadToken, String expiryDate, String taskTag);
    public abstract int recallSecureMessage(Context context, CredentialSession credentialSession, String payloadToken, String taskTag);

    public abstract int reportAbuse(Context context, Pair<Entity, CredentialSession> entityInfo, String docId, ReportType reportType, String taskTag);

    public abstract int sendMessage(Context context, CredentialSession credentialSession, MessageBase messageBase, String taskTag);

    public abstract int sendSecureMessage(Context context, CredentialSession credentialSession, MessageBase messageBase,String taskTag);

    /**
     * The caller supplies the open input stream. destToken is a one-element array that receives
     * the server's token.
     */
    public abstract int uploadAttachment(Context context, CredentialSession credentialSession, AttachmentResponse response, FileInputStream fis, String[] destToken, String taskTag);
}
