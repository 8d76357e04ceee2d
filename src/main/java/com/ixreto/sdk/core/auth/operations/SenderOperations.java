/*
 * Declares the managed-sender calls: add a trusted sender, fetch managed senders of a type or the
 * trusted ones, and remove a sender. Each takes the entity paired with its session plus a task
 * tag, and returns an int status.
 */
package com.ixreto.sdk.core.auth.operations;

import android.content.Context;
import android.util.Pair;

import com.ixreto.msa.v3.common.json.sender.EManagedSenderType;
import com.ixreto.msa.v3.common.json.sender.JSONManagedSenderResponse;
import com.ixreto.auth.CredentialSession;
import com.ixreto.android.uem2.model.account.Entity;

import java.util.List;

public abstract class SenderOperations {
    public abstract int addTrustedSender(Context context, Pair<Entity, CredentialSession> entityInfo, String senderEmail, String taskTag);
    /**
     * Fetched senders land in the caller-supplied senderList; the return value carries only the
     * status.
     */
    public abstract int fetchManagedSenders(Context context,Pair<Entity, CredentialSession> entityInfo, EManagedSenderType senderType, List<JSONManagedSenderResponse> senderList, String taskTag);
    public abstract int fetchTrustedSenders(Context context, Pair<Entity, CredentialSession> entityInfo, List<JSONManagedSenderResponse> senderList, String taskTag);
    public abstract int removeSender(Context context, Pair<Entity, CredentialSession> entityInfo, String senderEmail, String taskTag);

}
