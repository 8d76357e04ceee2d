/*
 * Implements CacheLoader by forwarding every call to a ResponseHandler, built in the constructor
 * as a NetworkRequestExecutor over an OkHttpConnection with the same RequestConfig given to both.
 * Each method checks the delegate for null and otherwise falls back to null, false or a fixed
 * status.
 */
package com.ixreto.net.request;

import android.content.Context;

import com.ixreto.network.okhttp.NetworkRequestExecutor;
import com.ixreto.network.okhttp.OkHttpConnection;
import com.ixreto.api.request.RequestConfig;
import com.ixreto.net.response.decode.DefaultResponse;
import com.ixreto.net.response.decode.ResponseDecoder;
import com.ixreto.storage2.AppFileInputStream;

import java.io.FileInputStream;
import java.io.OutputStream;

public class DelegatingCacheLoader<T> implements CacheLoader<T> {

    private ResponseHandler<T> delegate;

    public DelegatingCacheLoader(RequestConfig _config, ResponseDecoder<T> _decoder) {
        delegate = new NetworkRequestExecutor<>(_config, _decoder, new OkHttpConnection<>(_config));
    }

    @Override
    public DefaultResponse<T> load(AppFileInputStream wrapper, Context contex) {
        if (delegate != null) {
            return delegate.load(wrapper, contex);
        }
        // Returns null instead of throwing when there is no delegate, so callers must null-check
        // the result.
        return null;
    }

    @Override
    public void clear() {
        if (delegate != null) {
            delegate.clear();
        }
    }

    @Override
    public DefaultResponse<T> loadFromStream(FileInputStream inputStream, Context context) {
        if (delegate != null) {
            return delegate.loadFromStream(inputStream, context);
        }
        return null;
    }

    @Override
    public DefaultResponse<T> loadCached(Context context) {
        if (delegate != null) {
            return delegate.loadCached(context);
        }
        return null;
    }

    @Override
    public boolean saveTo(OutputStream output, Context context) {
        if (delegate != null) {
            return delegate.saveTo(output, context);
        }
        return false;
    }

    /**
     * Reports the delegate's recorded status, and without a delegate returns 24, the value
     * ResponseHandler also records for 404 and 405 replies.
     */
    public int getStatus() {
        if (delegate != null) {
            return delegate.getStatus();
        }
        return 24;
    }

}
