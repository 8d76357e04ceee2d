/*
 * Holds one account session and passes it between Android components as a Parcelable. A session
 * may have a parent, and many account-wide fields, such as tokens, auth type, host, email,
 * timestamp, pending state and pinlock time, are read and written through getRootSession(), so a
 * child shares them with its parent. Username, alias, gateway user, client id and session id stay
 * per instance. A child's settings are a copy of the parent's with four features switched off.
 * readFromParcel must read fields in exactly the order writeToParcel writes them.
 */
package com.ixreto.android.uem2.application.containers;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixreto.AppConstants;
import com.ixreto.android.uem2.application.utils.HeaderParameters;
import com.ixreto.account.AccountSettings;
import com.ixreto.account.MessageInfo;
import com.ixreto.android.uem2.model.account.AuthType;
import com.ixreto.android.uem2.model.account.Entity;
import com.ixreto.util.codec.IdentityCodec;
import com.ixreto.android.uem2.session.TokenSession;
import com.ixreto.android.uem2.session.MailAccount;
import com.ixreto.secure.text.PlainText;
import com.ixreto.secure.text.ProtectedText;

import java.util.HashSet;

/**
 * Container for session related data.
 */
public class Session implements Parcelable {
    // Type of authentication supported
    public enum AuthType {
        /**
         * The key is compared with the model AuthType values in toMessageDetail. Sessions are
         * parceled by ordinal, so reordering these constants changes what a parceled session reads
         * back as.
         */
        UNKNOWN("unknown", "Unknown"),
        LOCAL_PASSWORD("Basic-Cloud", "Cloud"),
        AD_PASSWORD("Basic-Ad", "Domain");

        private String key;
        private String label;

        AuthType(String key, String label) {
            this.key = key;
            this.label = label;
        }

        public String getKey() {
            return key;
        }
    }

    /**
     * Holds -1 for a session built from a tenant until setSessionId is called.
     */
    private int sessionId;
    private String username;
    private String alias;
    private ProtectedText userToken;            // used for client id
    private HashSet<AuthType> allowedAuthTypes;
    private AuthType authType;
    private String email;
    private ProtectedText expiryToken;
    private String apiHost;
    private String accessKey;
    private String tenant;
    private String gatewayUser;
    private HeaderParameters settings;
    private int pinlockMinutes;                 // minutes
    private long timestamp;
    private boolean pending;
    private boolean hidden;
    private int rank;
    private String notes;

    private String clientId;
    /**
     * Parents go only one level deep: setParent and readFromParcel reject a parent that has its
     * own parent.
     */
    private Session parent;

    public Session(Parcel in) {
        this.readFromParcel(in);
    }

    /**
     * A new session starts with UNKNOWN auth, no parent, id -1 and the default API host; other
     * fields stay null, zero or false.
     */
    public Session(String tenant) {
        this.authType = AuthType.UNKNOWN;
        this.parent = null;
        this.sessionId = -1;
        this.apiHost = "api.ixreto.com";
        this.tenant = tenant;
    }

    public Session getRootSession() {
        // Since a parent cannot have a parent, the root is either this session or its direct
        // parent, and no loop is needed.
        return (this.parent == null) ? this : this.parent;
    }

    private void readFromParcel(Parcel in) {
        this.sessionId = in.readInt();
        this.username = in.readString();
        this.alias = in.readString();
        // Tokens travel as their display text and come back as PlainText; a null token is written
        // as "", so it returns as a PlainText of "", not as null.
        this.userToken = new PlainText(in.readString(), true);
        // readArray gives null for an array written as null, and toAuthTypeSet turns that into an
        // empty set, so allowedAuthTypes is never null after reading.
        this.allowedAuthTypes = this.toAuthTypeSet(in.readArray(AuthType.class.getClassLoader()));
        // The value read is the ordinal that writeToParcel wrote; an ordinal out of range throws
        // ArrayIndexOutOfBoundsException.
        this.authType = AuthType.values()[in.readInt()];
        this.email = in.readString();
        this.expiryToken = new PlainText(in.readString(), true);
        this.apiHost = in.readString();
        this.accessKey = in.readString();
        this.tenant = in.readString();
        this.gatewayUser = in.readString();
        // Null settings were written as "", so they read back as an empty HeaderParameters.
        this.settings = new HeaderParameters(in.readString());
        this.pinlockMinutes = in.readInt();

        // A zero pinlock time becomes 15 minutes on Android and BlackBerry 10; with the platform
        // set to EAndroid in AppConstants, this branch is taken for every zero.
        if (this.pinlockMinutes == 0) {
            switch (AppConstants.platform) {
                case EAndroid:
                case EBlackBerry10:
                    this.pinlockMinutes = 15;
                    break;
            }
        }

        this.timestamp = in.readLong();
        this.pending = (in.readInt() == 1);
        this.hidden = (in.readInt() == 1);
        this.rank = in.readInt();
        this.notes = in.readString();
        // The parent is parceled inside this one through writeValue and readValue, which use
        // CREATOR, so reading it runs these same checks.
        this.parent = (Session) in.readValue(Session.class.getClassLoader());

        // Rejects a parent that has its own parent, the same one-level rule that setParent keeps.
        if (this.parent != null && this.parent.hasParent()) {
            throw new IllegalArgumentException();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.sessionId);
        dest.writeString(this.username);
        dest.writeString(this.alias);
        // Fields are written in the exact order readFromParcel reads them, so any added field
        // needs the same position in both methods.
        dest.writeString((this.userToken == null) ? "" : this.userToken.getDisplayText());
        dest.writeArray((this.allowedAuthTypes == null) ? null : this.allowedAuthTypes.toArray());
        // authType is dereferenced here, so a session whose root auth type was set to null cannot
        // be parceled.
        dest.writeInt(this.authType.ordinal());
        dest.writeString(this.email);
        dest.writeString((this.expiryToken == null) ? "" : this.expiryToken.getDisplayText());
        dest.writeString(this.apiHost);
        dest.writeString(this.accessKey);
        dest.writeString(this.tenant);
        dest.writeString(this.gatewayUser);
        dest.writeString((this.settings == null) ? "" : this.settings.toString());
        dest.writeInt(this.pinlockMinutes);
        dest.writeLong(this.timestamp);
        dest.writeInt((this.pending) ? 1 : 0);
        dest.writeInt((this.hidden) ? 1 : 0);
        dest.writeInt(this.rank);
        dest.writeString(this.notes);
        dest.writeValue(this.parent);
    }

    // getters and setters
    public long getTimestamp() {
        return this.getRootSession().timestamp;
    }

    public ProtectedText getUserToken() {
        return this.getRootSession().userToken;
    }

    public int getPinlockMinutes() {
        return this.getRootSession().pinlockMinutes;
    }

    public String getAccessKey() {
        return this.getRootSession().accessKey;
    }

    public ProtectedText getExpiryToken() {
        return this.getRootSession().expiryToken;
    }

    public String getFullUsername() {
        // The parent's full username and this username are joined with no separator: "admin" and
        // "bob" give "adminbob".
        return this.hasParent() ? this.parent.getFullUsername() + this.getUsername() : this.username;
    }

    public String getUsername() {
        return this.username;
    }

    public boolean hasParent() {
        return (this.parent != null);
    }

    public boolean isPending() {
        return this.getRootSession().pending;
    }

    public void setEmail(String email) {
        this.getRootSession().email = email;
    }

    public void setAuthType(AuthType authType) {
        this.getRootSession().authType = authType;
    }

    public void setGatewayUser(String gatewayUser) {
        // This is kept per instance, unlike email, so a child keeps its own gateway user.
        this.gatewayUser = gatewayUser;
    }

    public void setSettings(HeaderParameters settings) {
        this.settings = null;   // getter is lazy so make sure it is dirty
        this.getRootSession().settings = settings;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setSessionId(int sessionId) {
        this.sessionId = sessionId;
    }

    public void setAlias(String aliasAddress) {
        this.alias = aliasAddress;
    }

    public void setApiHost(String apiHost) {
        this.getRootSession().apiHost = apiHost;
    }

    /**
     * Every element is cast to AuthType, so an array holding any other type throws
     * ClassCastException; a null or empty array gives an empty set.
     */
    public HashSet<AuthType> toAuthTypeSet(Object[] authTypes) {
        HashSet<AuthType> typeConvert;
        if (authTypes == null || authTypes.length == 0) {
            typeConvert = new HashSet<>();
        } else {
            typeConvert = new HashSet<>();
            for (Object obj : authTypes) {
                typeConvert.add((AuthType)obj);
            }
        }
        return typeConvert;
    }

    public void setTimestamp(long timestamp) {
        this.getRootSession().timestamp = timestamp;
    }

    public String getEmail() {
        return this.getRootSession().email;
    }

    public void setParent(Session parent) {
        if (parent != null) {
            // Only a session without a parent may become a parent; passing a child throws
            // IllegalArgumentException, which keeps chains to one level.
            if (parent.parent == null) {
                this.parent = parent;
            } else {
                throw new IllegalArgumentException();
            }
        } else {
            this.parent = null;
        }
    }

    public AuthType getAuthType() {
        return this.getRootSession().authType;
    }

    public void setPinlockMinutes(int minutes) {
        // The value is stored on the root, so setting it on a child changes the parent's pinlock
        // time.
        this.getRootSession().pinlockMinutes = minutes;

        // zero falls back to the platform default
        if (this.getRootSession().pinlockMinutes == 0) {
            switch (AppConstants.platform) {
                case EAndroid:
                case EBlackBerry10:
                    this.getRootSession().pinlockMinutes = 15;
                    break;
            }
        }
    }

    public String getGatewayUser() {
        return this.gatewayUser;
    }

    public void setExpiryToken(ProtectedText expiryToken) {
        this.getRootSession().expiryToken = expiryToken;
    }

    public void setUserToken(ProtectedText userToken) {
        this.getRootSession().userToken = userToken;
    }

    public HeaderParameters getSettings() {
        if (this.hasParent()) {
            // A child rebuilds its settings on every call from the parent's serialized settings
            // and then turns four features off, so changes made to the returned object on a child
            // are lost at the next call.
            this.settings = new HeaderParameters(this.parent.getSettings().toString());
            this.settings.setParameter("Gateway.OnHoldItems.Moderated", false);
            this.settings.setParameter("Gateway.OnHoldItems.Personal", false);
            this.settings.setParameter("Archive.Search.SmartTags", false);
            this.settings.setParameter("Gateway.Block.ReportSpam", false);
        } else if (this.settings == null) {
            // A root creates an empty HeaderParameters on its first call and returns the same
            // object afterwards.
            this.settings = new HeaderParameters("");
        }
        return this.settings;
    }

    public void setAllowedAuthTypes(HashSet<AuthType> allowedAuthTypes) {
        this.getRootSession().allowedAuthTypes = allowedAuthTypes;
    }

    public String getClientId() {
        return this.clientId;
    }

    public void setPending(int active) {
        // Any nonzero value counts as pending.
        this.getRootSession().pending = (active != 0);
    }

    public int getSessionId() {
        return this.sessionId;
    }

    public void setUsername(String username) {
        // Null and empty usernames are rejected here, but readFromParcel sets username without
        // this check.
        if (username == null || username.length() == 0) {
            throw new IllegalArgumentException("username cannot be null or empty");
        }
        this.username = username;
    }

    public String getTenant() {
        return this.getRootSession().tenant;
    }

    public MessageInfo toOutgoingMessage() {
        MessageInfo outMessage = null;
        String sender = this.getUsername();

        // Returns null when there is no username. Otherwise the sender is the username, the
        // recipient is the alias (or the username when the alias is empty), and the subject is the
        // gateway user.
        if (sender != null && sender.length() > 0) {
            outMessage = new MessageInfo();
            outMessage.setSender(sender);
            outMessage.setRecipient(this.getAlias());
            outMessage.setSubject(this.getGatewayUser());
        }

        return outMessage;
    }

    public String getAlias() {
        return (this.alias == null || this.alias.length() == 0) ? this.username : this.alias;
    }

    public Entity toMessageDetail() {
        MailAccount detail = new MailAccount(this.getUsername());

        // Both tokens must be set, since getText is called on each; a session fresh from the
        // tenant constructor has null tokens and throws NullPointerException here.
        detail.setClientId(IdentityCodec.decode(this.getUserToken().getText()));
        detail.setEnabled(this.isPending());
        detail.setServerHost(this.getApiHost());
        detail.setTenant(this.getAccessKey());
        detail.setAddress(this.getEmail());

        // Finds the model auth type whose value equals this session's key and stores its ordinal.
        // With no match the type is never set, and if several matched, the last one would win.
        for (com.ixreto.android.uem2.model.account.AuthType type : com.ixreto.android.uem2.model.account.AuthType.values()) {
            if (type.getValue().equals(this.getAuthType().getKey())) {
                detail.setType(type.ordinal());
            }
        }
        // Fields are mapped as written: the access key goes to setTenant, the tenant to
        // setPassword, the expiry token to setLabel and the client id to setFolder.
        detail.setPassword(this.getTenant());
        detail.setLabel(IdentityCodec.decode(this.getExpiryToken().getText()));

        // For a child, the root's username is passed in through a cast to TokenSession, which
        // throws ClassCastException unless the MailAccount is also a TokenSession.
        if (this.hasParent()) {
            ((TokenSession) (Object) detail).setToken(this.getRootSession().getUsername());
        }
        detail.setFolder(this.getClientId());

        return detail;
    }

    public String getApiHost() {
        return this.getRootSession().apiHost;
    }

    public void applySettings(AccountSettings accountSettings) {
        // On a child, getSettings returns the copy with four features off; the pinlock time always
        // comes from the root.
        HeaderParameters settings = this.getSettings();
        settings.writeTo(accountSettings);
        accountSettings.putInt("pinlockMinuteCoundown", this.getPinlockMinutes());
    }

    /**
     * Rebuilds sessions through the Parcel constructor; readValue also uses it to restore a
     * parent.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public Session createFromParcel(Parcel in) {
            return new Session(in);
        }

        @Override
        public Session[] newArray(int size) {
            return new Session[size];
        }
    };

}
