/*
 * Converts account entities to ContentValues rows for an accounts table and fills an existing
 * entity back from a one-row cursor. Both directions branch on the entity's runtime type, mail
 * accounts first and token sessions second, and must stay in step: each column written by
 * toContentValues is read back by fillAccount with the matching setter, booleans as 1/0 ints and
 * times as strings formatted and parsed by DateTimeHelper.
 */
package com.ixreto.cache.search;

import android.content.ContentValues;
import android.database.Cursor;

import com.ixreto.android.uem2.model.account.AuthType;
import com.ixreto.android.uem2.model.account.Entity;
import com.ixreto.keyboard.DateTimeHelper;
import com.ixreto.db.cipher.CursorValues;
import com.ixreto.android.uem2.session.MailAccount;
import com.ixreto.android.uem2.session.TokenSession;

/**
 * Account to local cache DB mapping and field validation.
 */
public class AccountMapper {
    /**
     * Accounts table key friendly object representation.
     *
     * @param  item to be converted to content value
     * @return initialized content value with given entity data.
     */

    public static ContentValues toContentValues(Entity item) {
        ContentValues userValue = new ContentValues();

        // Starts empty so an entity that is not a TokenSession gets a username made of its key
        // alone.
        String token = "";
        if (item instanceof TokenSession) {
            token = ((TokenSession) item).getToken();
        }

        // A null token is turned into "" so concatenation yields "k" for key "k" rather than
        // "nullk".
        if (null == token) {
            token = "";
        }

        // Username is the token followed by the key, e.g. token "t1" and key "k" give "t1k".
        userValue.put("username", token + item.getKey());
        // Checked before TokenSession, so an item that is both gets only the mail columns.
        if (item instanceof MailAccount) {
            MailAccount mailAccount = (MailAccount) item;

            userValue.put("password", mailAccount.getClientId());
            userValue.put("accessKey", mailAccount.getAddress());
            userValue.put("secretKey", mailAccount.getLabel());
            userValue.put("grid", mailAccount.getServerHost());
            userValue.put("regionCode", mailAccount.getTenant());
            userValue.put("deviceId", mailAccount.getPassword());
            userValue.put("authenticationType", mailAccount.getType());
            // Stored as a formatted date string; fillAccount turns it back with
            // DateTimeHelper.parseDate.
            userValue.put("registrationTime", DateTimeHelper.formatDate(mailAccount.getLastSync()));
            // Booleans become 1 or 0; fillAccount treats any nonzero value as true.
            userValue.put("isTwoStepAuthentication", mailAccount.isEnabled() ? 1:0);
            userValue.put("customerCode", mailAccount.getFolder());
            userValue.put("creationTime", DateTimeHelper.formatDate(mailAccount.getTimestamp()));
            userValue.put("isPasswordChangeAllowed", mailAccount.isVerified() ? 1:0);
            userValue.put("webClientUri", mailAccount.getServer());
            userValue.put("isAccessKeyInvalid", mailAccount.isPrimary() ? 1:0);
        }
        else if (item instanceof TokenSession) {
            // A token session keeps only its token and creation time besides the username.
            TokenSession tokenSession = (TokenSession) item;
            userValue.put("parentUsername", tokenSession.getToken());
            userValue.put("creationTime", DateTimeHelper.formatDate(tokenSession.getTimestamp()));
        }

        return userValue;
    }

    /**
     * Fill the given account from a cursor holding exactly one account row.
     *
     * @return the filled account, or null if it could not be filled
     */
    public static Entity fillAccount(Cursor accounts, Entity account) {

        Entity accountEntity = null;
        // Only a cursor with exactly one row is used; zero or several rows leave the result null.
        if (null != accounts && 1 == accounts.getCount()) {
            //account is found

            accounts.moveToFirst();
            // Guards the read after moving to the single row.
            if (!accounts.isAfterLast()) {

                if (account instanceof MailAccount) {
                    MailAccount mailAccount = (MailAccount) account;

                    // Each column falls back to "" when absent, and its setter pairing mirrors
                    // toContentValues, so a change on one side needs the same change on the other.
                    mailAccount.setClientId(CursorValues.getStringOrDefault(accounts, "password", ""));
                    mailAccount.setAddress(CursorValues.getStringOrDefault(accounts, "accessKey", ""));
                    mailAccount.setLabel(CursorValues.getStringOrDefault(accounts, "secretKey", ""));
                    mailAccount.setServerHost(CursorValues.getStringOrDefault(accounts, "grid", ""));
                    mailAccount.setTenant(CursorValues.getStringOrDefault(accounts, "regionCode", ""));
                    mailAccount.setPassword(CursorValues.getStringOrDefault(accounts, "deviceId", ""));
                    // A missing type falls back to the ordinal of AuthType.EUNKNOWN.
                    mailAccount.setType(CursorValues.getIntOrDefault(accounts, "authenticationType", AuthType.EUNKNOWN.ordinal()));
                    mailAccount.setLastSync(DateTimeHelper.parseDate(CursorValues.getStringOrDefault(accounts, "registrationTime", "")));
                    mailAccount.setEnabled(CursorValues.getIntOrDefault(accounts, "isTwoStepAuthentication", 0) != 0);
                    mailAccount.setFolder(CursorValues.getStringOrDefault(accounts, "customerCode", ""));
                    account.setTimestamp(DateTimeHelper.parseDate(CursorValues.getStringOrDefault(accounts, "creationTime", "")));
                    ((MailAccount) account).setVerified(CursorValues.getIntOrDefault(accounts, "isPasswordChangeAllowed", 0) != 0);
                    ((MailAccount) account).setServer(CursorValues.getStringOrDefault(accounts, "webClientUri", ""));
                    ((MailAccount) account).setPrimary(CursorValues.getIntOrDefault(accounts, "isAccessKeyInvalid", 0) != 0);
                    // The caller's object is filled in place and returned, not copied.
                    accountEntity = account;
                }
                else if (account instanceof TokenSession) {
                    ((TokenSession) account).setToken(CursorValues.getStringOrDefault(accounts, "parentUsername", ""));
                    account.setTimestamp(DateTimeHelper.parseDate(CursorValues.getStringOrDefault(accounts, "creationTime", "")));
                    accountEntity = account;
                }
            }
        }
        // Null also results when the account is neither a MailAccount nor a TokenSession.
        return accountEntity;
    }
}
