/*
 * String keys for Bundle extras shared between senders and the service. toString returns the raw
 * key, which AccountService uses when it reads EBundleKeyCommand as "command". Changing a value
 * breaks any side still using the old key.
 */
package com.ixreto.msa.v3.service;

public enum BundleKey {
    EBundleKeyError("error"),
    EBundleKeyStringParameter("stringParameter"),
    EBundleKeyStringArrayListParameter("stringArrayListParameter"),
    EBundleKeyCommand("command"),
    EBundleKeyAccount("account"),
    EBundleKeyAccountPair("accountPair"),
    EBundleKeyAccountArrayList("accountArrayList"), EBundleKeyAuthenticationChallenge("authenticationChallenge"), EBundleKeyAuthenticationChallengeAnswer("authenticationChallengeAnswer"), EBundleKeyTaskTag("task_tagName"), EBundleKeyIsBindingExpired("isBindingExpired"), EBundleKeyKey("key"),
    EBundleGDKey("gdtoken"),
    ;

    private final String value;

    BundleKey(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }

}
