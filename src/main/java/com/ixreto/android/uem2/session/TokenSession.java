/*
 * Represents a session entry identified by a key and a token string; it is listed under a
 * MailAccount and indexed in AuthRegistry by token plus key. It is parceled as the Entity fields
 * followed by the token.
 */
package com.ixreto.android.uem2.session;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixreto.android.uem2.model.account.Entity;

public class TokenSession extends Entity implements Parcelable {

    private String token;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeString(getToken());
    }

    public TokenSession(String key) {
        super(key);
    }

    private TokenSession(Parcel in) {
        super(in);
        final String str = in.readString();
        // An empty token read from a parcel is left null, so "" comes back as null.
        if (str != null && str.length() > 0) {
            token = str;
        }
    }

    public static final Parcelable.Creator<TokenSession> CREATOR =
            new Parcelable.Creator<TokenSession>() {

                public TokenSession createFromParcel(Parcel in) {
                    return new TokenSession(in);
                }

                public TokenSession[] newArray(int size) {
                    return new TokenSession[size];
                }
            };

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }


    @Override
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public String getKey() {
        return key;
    }

    /**
     * Matches only another TokenSession with the same key ignoring case and tokens equal ignoring
     * case; two tokens that are each null or empty also match. For example, "abc" against "ABC" is
     * true, null against "" is true, and "abc" against null is false.
     */
    @Override
    public boolean matches(Entity that) {
        if (that instanceof TokenSession == false) {
            return false;
        }

        boolean matches = that != null && this.getKey().equalsIgnoreCase(that.getKey());
        if (!matches) {
            return false;
        }

        if (this.getToken() == null || ((TokenSession) that).getToken() == null
                || !((TokenSession) that).getToken().equalsIgnoreCase(this.getToken())) {
            return org.apache.commons.lang.StringUtils.isEmpty(this.getToken()) && org.apache.commons.lang.StringUtils.isEmpty(((TokenSession) that).getToken());
        }
        return true;
    }

    @Override
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public void setKey(String key) {
        this.key = key;
    }
}
