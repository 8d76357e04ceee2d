/*
 * Wraps one reader together with a decoder. The status code and subcode are read once in the
 * constructor, success is asked of the decoder on each call, and the body stays null until
 * decodeBody runs. Two responses are equal when their status codes match.
 */
package com.ixreto.net.response.decode;

import android.util.Log;

import com.ixreto.net.request.ApiReader;

import java.io.IOException;

/**
 * Default response class for decoding.
 */
public class DefaultResponse<T> implements ApiResponse<T> {
    private ApiReader request = null;
    private int statusCode = 0;
    private int subcode = 0;
    private ResponseDecoder<T> decoder = null;
    private String logTag = null;

    /**
     * Response body.
     */
    private T body;

    /**
     * Constructor.
     *
     * @param request HTTP response
     * @param decoder ResponseDecoder
     * @param logTag  log tag
     */
    public DefaultResponse(ApiReader request, ResponseDecoder<T> decoder, String logTag) {
        this.request = request;
        this.decoder = decoder;
        this.logTag = logTag;
        try {
            // If reading the status throws, the error is logged and statusCode stays 0.
            this.statusCode = request.getStatusCode();
        } catch (IOException ex) {
            Log.e("SLResponse", "Exception occurred: " + ex.getMessage());
        }
        this.subcode = this.request.getErrorCode();
    }

    @Override
    public int getStatusCode() {
        return statusCode;
    }

    @Override
    public T getBody() {
        return body;
    }

    @Override
    public int getSubcode() {
        return subcode;
    }

    @Override
    public boolean isSuccessful() {
        // Success depends only on the decoder accepting the stored reader, not on whether a body
        // was decoded.
        if (decoder == null || !decoder.accepts(request)) {
            return false;
        } else {
            return true;
        }
    }

    public void decodeBody(ApiReader reader) {
        if (decoder != null) {
            // The reader passed here can differ from the one given to the constructor, and the
            // decoder's result replaces any earlier body, null included.
            this.body = decoder.decode(reader);
        } else {
            return;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) return false;
        if (this == o) return true;
        if (!DefaultResponse.class.isInstance(o)) return false;

        DefaultResponse other = (DefaultResponse) o;

        return (this.getStatusCode() == other.getStatusCode());
    }

    @Override
    public int hashCode() {
        // A constant hash keeps responses that compare equal, which compare only status codes,
        // hashing alike.
        return 42;
    }
}
