/*
 * Default decoder that accepts a response only when its status code lies between 200 and 300
 * inclusive. A null reader or a failed status read counts as not accepted. Its decode yields null,
 * so subclasses do the actual body reading.
 */
package com.ixreto.net.response.decode;

import com.ixreto.net.request.ApiReader;

import java.io.IOException;

/**
 * Base decoder class for pre-handling generic status code only.
 */
public class BaseDecoder<T> implements ResponseDecoder<T> {

    private org.apache.commons.lang.math.IntRange statusRange = new org.apache.commons.lang.math.IntRange(200,300);

    @Override
    public boolean accepts(ApiReader reader) {
        if (reader == null) return false;
        if (statusRange == null) return false;
        return isStatusInRange(reader);
    }

    @Override
    public <T> T decode(ApiReader reader) {
        return null;
    }

    private boolean isStatusInRange(ApiReader reader) {
        try {
            return statusRange.containsInteger(reader.getStatusCode());
        } catch (IOException ex) {
        }
        return false;
    }

}
