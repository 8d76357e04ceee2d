/*
 * Describes one mail account: the credentials from CredentialSession, plus display, sync and
 * status fields and a list of TokenSession entries that AuthRegistry keeps in step with the
 * server. It moves between components as a Parcelable. writeToParcel writes the superclass fields
 * and then its own in a fixed order, and the private Parcel constructor reads them back in that
 * same order, so both sides must change together.
 */
package com.ixreto.android.uem2.session;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixreto.auth.CredentialSession;
import com.ixreto.android.uem2.model.account.Entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MailAccount extends CredentialSession implements Parcelable {

    private String label;
    private int type;
    private String folder;
    private boolean enabled;
    private long lastSync;
    private boolean verified;
    private String server;
    private boolean primary;
    private String address;
    /**
     * Starts empty, but setEntries and the copy constructor can replace it with a caller's list or
     * with null.
     */
    private List<TokenSession> entries = new ArrayList<>();

    @Override
    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    @Override
    public void setServerHost(String serverHost) {
        this.serverHost = serverHost;
    }

    @Override
    public void setTenant(String tenant) {
        this.tenant = tenant;
    }

    public String getAddress() {
        return address;
    }

    public int getType() {
        return type;
    }

    public String getFolder() {
        return folder;
    }

    public String getLabel() {
        return label;
    }

    public List<TokenSession> getEntries() {
        return entries;
    }

    public long getLastSync() {
        return lastSync;
    }

    public String getServer() {
        return server;
    }

    public boolean isPrimary() {
        return primary;
    }

    public boolean isVerified() {
        return verified;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setPrimary(boolean primary) {
        this.primary = primary;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setFolder(String folder) {
        this.folder = folder;
    }

    /**
     * Sorts the given list in place by key, so the caller's list is reordered too. The sort is
     * case-sensitive, so "B" comes before "a". A null or empty list is stored unsorted.
     */
    public void setEntries(List<TokenSession> entries) {
        this.entries = entries;
        if(this.entries != null && this.entries.size() > 0) {
            Collections.sort(this.entries, new Comparator<TokenSession>() {
                @Override
                public int compare(final TokenSession o1, final TokenSession o2) {
                    return o1.getKey().compareTo(o2.getKey());
                }
            });
        }
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    @Override
    public String getKey() {
        return key;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public boolean matches(Entity that) {
        if (that instanceof MailAccount) {
            return that != null && this.getKey().equalsIgnoreCase(that.getKey());
        }
        return false;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    public void setLastSync(long lastSync) {
        this.lastSync = lastSync;
    }

    public void setServer(String server) {
        this.server = server;
    }

    @Override
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public void setKey(String key) {
        this.key = key;
    }

    @Override
    public String getPassword() {
        return this.password;
    }

    @Override
    public String getClientId() {
        return this.clientId;
    }

    @Override
    public String getServerHost() {
        // A null or empty host is replaced by the default host and stored, so a getter call
        // changes the object, and writeToParcel or the copy constructor then carry the default
        // along.
        if (this.serverHost == null || this.serverHost.isEmpty()) {
            this.serverHost = "api.mailservice.example";
        }
        return this.serverHost;
    }

    @Override
    public String getTenant() {
        return this.tenant;
    }

    @Override
    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeString(getAddress());
        out.writeString(getLabel());
        out.writeInt(getType());
        out.writeLong(getLastSync());
        // Booleans are written as one byte, 1 or 0, and read back as true when nonzero.
        out.writeByte((byte) (isEnabled()? 1: 0));
        out.writeString(getFolder());
        out.writeByte((byte) (isVerified()? 1: 0));
        out.writeString(getServer());
        out.writeByte((byte) (isPrimary() ? 1 : 0));
        // Entries are written as a list of Parcelable TokenSession objects and rebuilt by
        // readArrayList in the Parcel constructor.
        out.writeList(getEntries());
    }

    private MailAccount(Parcel in) {
        super(in);
        if (in != null) {
            address = in.readString();
            label = in.readString();
            type = in.readInt();
            lastSync = in.readLong();
            enabled = in.readByte() != 0;
            folder = in.readString();
            verified = in.readByte() != 0;
            server = in.readString();
            primary = in.readByte() != 0;
            // readArrayList returns a new ArrayList, so an account rebuilt from a parcel never
            // shares entries with the account that was written.
            entries = in.readArrayList(MailAccount.class.getClassLoader());
        }
    }

    /**
     * super(that) copies the credential fields and copyFrom copies the rest, timestamp included,
     * but it assigns the same entries list, so changes to one account's entries show in the other.
     */
    public  MailAccount(MailAccount that) {
        super(that);
        this.copyFrom(that);
    }

    public MailAccount(String key) {
        super(key);
    }

    @Override
    public int describeContents() {
        return 0;
    }


    /**
     * Ignores a null source.
     */
    private void copyFrom(MailAccount that) {
        if (that == null) {
            return;
        }
        this.address = that.getAddress();
        this.label  = that.getLabel();
        this.type  = that.getType();
        this.lastSync = that.getLastSync();
        this.enabled = that.isEnabled();
        this.folder = that.getFolder();
        this.verified = that.isVerified();
        this.timestamp  = that.getTimestamp();
        this.server = that.getServer();
        this.primary = that.isPrimary();
        this.entries = that.getEntries();
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public MailAccount createFromParcel(Parcel in) {
            return new MailAccount(in);
        }

        @Override
        public MailAccount[] newArray(int size) {
            return new MailAccount[size];
        }
    };

}
