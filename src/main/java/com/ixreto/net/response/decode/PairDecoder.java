/*
 * Decodes an accepted response with the reader's readAsPair, using a result type and an element
 * type.
 */
package com.ixreto.net.response.decode;

import com.ixreto.net.request.ApiReader;

/**
 * Pair decoding strategy.
 */
public class PairDecoder<T,U> extends BaseDecoder<T> {

    private Class<T> resultType = null;
    private Class<U> elementType = null;

    public PairDecoder(Class<T> resultType, Class<U> elementType) {
        this.resultType = resultType;
        this.elementType = elementType;
    }

    @Override
    public T decode(ApiReader reader) {
        // A rejected status returns null, and so does a missing type of either kind.
        if (!accepts(reader)) return null;
        if (resultType != null && elementType != null) {
            return (T) reader.readAsPair(resultType,elementType);
        }
        return null;
    }
}
