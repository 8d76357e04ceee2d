/*
 * The ordinal is the integer sent in the "command" extra and in Message.what. Inserting or
 * reordering constants therefore shifts every number after that point, and callers that send fixed
 * integers break.
 */
package com.ixreto.msa.v3.service;

/**
 * Service Command enum.
 * Enum for all supported requests for the service.
 */
public enum ServiceCommand {
    EUnknown, // 0
    EDatabaseLifecycle, // 1
    EAddAccountList, // 2
    EReadAccountList, // 3
    EDeleteAccount, // 4
    ERemoveDelegateAccount, // 5
    EFullReset, // 6
    ELoginAccount, // 7
    ESAMLLoginAccount, // 8
    EGoodSSOLoginAccount, // 9
    EAuthenticationChallenge, EAuthenticationChallengeAnswer, // 11
    EChangePassword, // 12
    EDelegateAccountList, // 13
    EUpdateRegistrationTime, // 14
    EUpdateAccount, // 15
    /**
     * Ordinal 16, the only command AccountService.handleCommand acts on; ERefreshAccountBinding is
     * 17.
     */
    EResetAllRegistrationTime,
    ERefreshAccountBinding,
}
