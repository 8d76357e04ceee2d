/*
 * User profile (email, customer code, name, base64 avatar and a password-change flag) with methods
 * that copy parts of it into other objects.
 */
package com.ixreto.android.uem2.application.rest.response;

import com.ixreto.account.MessageInfo;
import com.ixreto.android.uem2.model.account.Entity;
import com.ixreto.android.uem2.session.MailAccount;

public class UserProfileResponse extends RestResponse {
    private String emailAddress;
    private String customerCode;
    private String name;
    private String base64Avatar;
    private boolean canChangePassword;

    public String getAvatar() {
        return base64Avatar;
    }

    public String getCustomerCode() {
        return customerCode;
    }

    public String getDisplayName() {
        return name;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    /**
     * Writes the display name as the recipient and the avatar string as the subject of
     * messageInfo; a null messageInfo throws.
     */
    public void toPersonProfile(MessageInfo messageInfo) {
        messageInfo.setRecipient(getDisplayName());
        messageInfo.setSubject(getAvatar());
    }

    /**
     * entity must be a MailAccount or the cast throws ClassCastException; the customer code goes
     * to setFolder and canChangePassword to setVerified.
     */
    public void toUserAccount(Entity entity) {
        MailAccount mailAccount = (MailAccount) entity;

        mailAccount.setFolder(getCustomerCode());
        mailAccount.setVerified(canChangePassword);
    }

}
