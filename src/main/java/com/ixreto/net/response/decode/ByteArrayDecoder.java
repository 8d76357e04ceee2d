/*
 * Reads the whole response stream into a byte array when BaseDecoder accepts the status and a type
 * was given; otherwise, or on a read error, it returns null. The stream is closed in every case,
 * and an error while closing is logged rather than thrown.
 */
package com.ixreto.net.response.decode;

import android.util.Log;

import com.ixreto.net.request.ApiReader;

import java.io.IOException;
import java.io.InputStream;

/**
 * Byte Array decoding strategy.
 */
public class ByteArrayDecoder extends BaseDecoder<byte[]> {
    private Class<byte[]> type = null;

    public ByteArrayDecoder(Class<byte[]> type) {
        this.type = type;
    }

    @Override
    public byte[] decode(ApiReader reader) {
        InputStream is = reader.openStream();
        try {
            // The stream is opened before this check, so the finally block still closes it when
            // the response is rejected.
            if (!accepts(reader) || type == null) return null;
            return org.apache.commons.io.IOUtils.toByteArray(is);
        }
        catch (IOException e) {
            return null;
        }
        finally {
            try {
                if ( is != null )
                    is.close();
            }
            catch (IOException e) {
                Log.e("ResponseBodyDecoder", "Exception in closing stream: " + e.getMessage());
            }
        }
    }
}
