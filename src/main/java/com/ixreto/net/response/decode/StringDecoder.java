/*
 * Returns the response text when the status is accepted and a type was given; otherwise, or if
 * reading throws, it returns null.
 */
package com.ixreto.net.response.decode;

import com.ixreto.net.request.ApiReader;

import java.io.IOException;

/**
 * String decoding strategy.
 */
public class StringDecoder extends BaseDecoder<String> {

    private Class<String> type = null;

    public StringDecoder(Class<String> type) {
        this.type = type;
    }

    @Override
    public String decode(ApiReader reader){
        try {
            if (accepts(reader) && type != null) return reader.readText();
        } catch (IOException e) {
        }
        return null;
    }

}
