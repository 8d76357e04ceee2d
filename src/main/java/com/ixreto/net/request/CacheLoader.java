/*
 * Contract for producing a decoded DefaultResponse from a file-backed stream, a plain file stream
 * or a cache, and for clearing that cache or writing it to an output stream.
 */
package com.ixreto.net.request;

import android.content.Context;

import com.ixreto.net.response.decode.DefaultResponse;
import com.ixreto.storage2.AppFileInputStream;

import java.io.FileInputStream;
import java.io.OutputStream;

public interface CacheLoader<T> {
    DefaultResponse<T> load(AppFileInputStream wrapper, Context contex);

    void clear();

    DefaultResponse<T> loadFromStream(FileInputStream inputStream, Context context);

    DefaultResponse<T> loadCached(Context context);

    boolean saveTo(OutputStream output, Context context);
}
