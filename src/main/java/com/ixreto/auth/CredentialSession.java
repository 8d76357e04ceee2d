/*
 * Adds client id, server host, tenant and password to Entity and carries them through parcels and
 * copies. writeToParcel appends the four strings after Entity's data, and the Parcel constructor
 * reads them in that order through the abstract setters.
 */
package com.ixreto.auth;

import android.os.Parcel;

import com.ixreto.android.uem2.model.account.Entity;

/**
 * Base for entities that carry credentials and server details.
 */
public abstract class CredentialSession extends Entity {
    public String clientId;
    public String serverHost;
    public String tenant;
    public String password;

    public CredentialSession(String key) {
        super(key);
    }

    public abstract void setClientId(String clientId);
    public abstract void setServerHost(String serverHost);
    public abstract void setTenant(String tenant);
    public abstract void setPassword(String password);
    public abstract String getPassword();
    public abstract String getClientId();
    public abstract String getServerHost();
    public abstract String getTenant();
    /**
     * The access key the server issued at binding; requests are signed with it.
     */
    public abstract String getAddress();

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeString(getClientId());
        out.writeString(getServerHost());
        out.writeString(getTenant());
        out.writeString(getPassword());
    }

    public CredentialSession(Parcel in) {
        super(in);
        // These setters run before subclass field initializers, so overrides must only touch the
        // inherited fields, as MailAccount's do.
        setClientId(in.readString());
        setServerHost(in.readString());
        setTenant(in.readString());
        setPassword(in.readString());
    }

    public CredentialSession(CredentialSession that) {
        super(that);
        // Copies through the getters, so a subclass default such as MailAccount's server host is
        // applied here and also stored in the source.
        this.clientId = that.getClientId();
        this.serverHost = that.getServerHost();
        this.tenant = that.getTenant();
        this.password = that.getPassword();
    }
}
