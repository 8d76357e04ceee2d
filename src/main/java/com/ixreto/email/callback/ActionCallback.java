/*
 * Receives result codes of phishing, spam, message and malware report actions.
 */
package com.ixreto.email.callback;

public interface ActionCallback {

    void onPhishingResult(int result);

    void onSpamResult(int result);

    void onMessageResult(int result);

    void onMalwareResult(int result);
}
