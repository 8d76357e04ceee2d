package com.ixreto.msa.v3.application.presentation.extras;

/**
 * Review actions split into three block options and three release options.
 */
public enum ReviewAction {
    //Block options.
    EReject,
    ERejectNotify,
    EBlockForRecipient,
    //Release options.
    ERelease,
    EReleaseSandbox,
    EPermitRecipient
}
