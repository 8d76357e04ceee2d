package com.ixreto.net.response.decode;

import com.ixreto.net.request.ApiReader;

/**
 * Decodes a response in a way based on the chosen strategy.
 */
public interface ResponseDecoder<T> {
    /**
     * @return true if the response can be handled by this decoder and a decoded type returned.
     */
    boolean accepts(ApiReader reader);

    /**
     * @return a decoded response.
     */
    <T> T decode(ApiReader reader);

}
