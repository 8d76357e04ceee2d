/*
 * Decodes an accepted response into an instance of the given class through the reader's readAs. By
 * default, a rejected status or a missing type yields null.
 */
package com.ixreto.net.response.decode;

import com.ixreto.net.request.ApiReader;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Class decoding strategy.
 */
public class ClassDecoder<T> extends BaseDecoder<T> {
    private Class<T> type = null;
    private boolean retryOnAuthError = false;
    public ClassDecoder(Class<T> type) {
        this.type = type;
    }

    /**
     * With retryOnAuthError set, a 401 reply whose error code is 16 is read into the type instead
     * of being rejected.
     */
    public ClassDecoder(Class<T> type, boolean retryOnAuthError) {
        this.type = type;
        this.retryOnAuthError = retryOnAuthError;
    }

    @Override
    public T decode(ApiReader reader) {
        if (!accepts(reader) || type == null) {
            if(this.retryOnAuthError) {
                try {
                    if (reader.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED && reader.getErrorCode() == 16) {
                        return (T) reader.readAs(type);
                    }
                } catch (IOException e) {
                    // An IOException while reading the status or error code gives null.
                    return null;
                }
            } else {
                return null;
            }
        }
        return (T) reader.readAs(type);
    }

}
