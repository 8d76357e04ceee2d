/*
 * Abstract parcelable base for keyed records with a timestamp, where subclasses supply storage
 * through the abstract getters and setters and define equality in matches. The parcel layout is
 * key then timestamp, and the Parcel constructor reads them back in that order.
 */
package com.ixreto.android.uem2.model.account;

import android.os.Parcel;
import android.os.Parcelable;

public abstract class Entity implements Parcelable {

    protected String key;
    protected long timestamp;

    /**
     * Null or empty keys are skipped, so setKey is never called with them and the key stays unset.
     */
    public Entity(String key) {
        if (key != null && !key.isEmpty()) {
            setKey(key);
        }
    }

    public Entity(Entity entity) {
        this.key = entity.getKey();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getKey());
        dest.writeLong(getTimestamp());
    }

    public Entity(Parcel source) {
        String key = source.readString();
        if (key != null && key.length() > 0) {
            setKey(key);
        }
        setTimestamp(source.readLong());
    }

    public abstract long getTimestamp();

    public abstract void setTimestamp(long timestamp);

    public abstract String getKey();

    public abstract void setKey(String key);

    public abstract boolean matches(Entity rhs);
}
