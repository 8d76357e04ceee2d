/*
 * Turns message permission flags into localized, readable summaries. The constructor loads every
 * label from string resources once, so an instance is built with a Context before any formatting.
 * formatUserPolicy produces a checklist of allowed actions followed by a read-receipt sentence.
 * formatSecurePolicy builds a can sentence and a cannot sentence from three flags and ends with
 * the same kind of read-receipt sentence. The private helpers assemble those two sentences in
 * StringBuilders passed between them.
 */
package com.ixreto.android.uem2.application.utils;

import android.content.Context;

import com.ixreto.R;
import com.ixreto.android.uem2.application.rest.response.SecureMessagePolicyResponse;
import com.ixreto.android.uem2.application.rest.response.UserPolicyTag;

public class PolicyContext {
    private String readReceiptSent;
    private String readReceiptNotSent;

    private String can;
    private String cannot;
    private final String thisRecipientCan;
    private final String allowedActionDownload;
    private String reply;
    private String replyAll;
    private String print;


    public PolicyContext(Context context) {
        thisRecipientCan = context.getString(R.string.this_recipient_can);
        allowedActionDownload = context.getString(R.string.allowed_action_download);
        readReceiptSent = context.getString(R.string.read_receipt_will_be_sent);
        readReceiptNotSent =  context.getString(R.string.read_receipt_will_not_be_sent);

        can = context.getString(R.string.can);
        cannot = context.getString(R.string.can_t);
        reply = context.getString(R.string.reply);
        replyAll = context.getString(R.string.reply_all);
        print = context.getString(R.string.print);
    }

    /**
     * Replaces the trailing ", " left by appendPermission with ". " and leaves an empty builder
     * unchanged. It relies on a non-empty builder ending in that two-character separator.
     */
    private void endPermissionList(StringBuilder verb) {
        if (verb.length() != 0) {
            verb.setLength(verb.length() - 2);
            verb.append(".");
            verb.append(" ");
        }
    }

    /**
     * Routes action into the can or the cannot sentence. The sentence's verb is written on first
     * use, and each action is followed by ", ".
     */
    private void appendPermission(String action, boolean permission, StringBuilder canVerb, StringBuilder cannotVerb) {
        if (permission) {
            appendVerbIfEmpty(canVerb, can);
            canVerb.append(action);
            canVerb.append(",");
            canVerb.append(" ");
        } else {
            appendVerbIfEmpty(cannotVerb, cannot);
            cannotVerb.append(action);
            cannotVerb.append(",");
            cannotVerb.append(" ");
        }
    }

    private void appendVerbIfEmpty(StringBuilder verb, String stringVerb) {
        if (verb.length() == 0) {
            verb.append(stringVerb);
            verb.append(" ");
        }
    }


    /**
     * Example: with reply and print allowed and the rest not, the result is the intro line, a
     * check-marked reply line, a check-marked print line, a blank line and the read-receipt
     * sentence. Disallowed actions are omitted, and a null tag throws NullPointerException.
     */
    public String formatUserPolicy(UserPolicyTag userPolicyTag) {
        StringBuilder body = new StringBuilder(thisRecipientCan);
        body.append("\n");

        if (userPolicyTag.isCanReply()) {
            body.append("\u2713 ");
            body.append(reply);
            body.append("\n");
        }
        if (userPolicyTag.isCanReplyAll()) {
            body.append("\u2713 ");
            body.append(replyAll);
            body.append("\n");
        }
        if (userPolicyTag.isCanPrint()) {
            body.append("\u2713 ");
            body.append(print);
            body.append("\n");
        }
        if (userPolicyTag.isCanDownload()) {
            body.append("\u2713 ");
            body.append(allowedActionDownload);
            body.append("\n");
        }
        body.append("\n");

        if (userPolicyTag.isSendReadNotification()) {
            body.append(readReceiptSent);
        } else {
            body.append(readReceiptNotSent);
        }

        return body.toString();
    }

    /**
     * Example: with reply and print allowed and replyAll not, canVerb becomes the can verb, then
     * "reply, print. ", and cannotVerb becomes the cannot verb, then "reply all. ". These are
     * joined in that order and followed by the read-receipt sentence. Only reply, replyAll and
     * print are covered, and when all three share one value only one of the two sentences appears.
     */
    public String formatSecurePolicy(SecureMessagePolicyResponse securePolicy) {
        StringBuilder canVerb = new StringBuilder();
        StringBuilder cannotVerb = new StringBuilder();

        appendPermission(reply, securePolicy.reply, canVerb, cannotVerb);
        appendPermission(replyAll, securePolicy.replyAll, canVerb, cannotVerb);
        appendPermission(print, securePolicy.print, canVerb, cannotVerb);

        endPermissionList(canVerb);
        endPermissionList(cannotVerb);

        canVerb.append(cannotVerb);

        if (securePolicy.notifyOnRead) {
            canVerb.append(readReceiptSent);
        } else {
            canVerb.append(readReceiptNotSent);
        }

        return canVerb.toString();
    }
}
