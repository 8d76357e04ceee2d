/*
 * Contract for loading one credential session's sender addresses into a caller-supplied list of
 * strings, returning an int result code.
 */
package com.ixreto.api.service;

import android.content.Context;

import com.ixreto.auth.CredentialSession;

import java.util.List;

public interface ManagedSenderOperations {
    int fetchSenderAddresses(Context context, CredentialSession credentialSession,
                             List<String> senders, String serviceId);
}
