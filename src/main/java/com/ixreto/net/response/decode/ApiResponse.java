package com.ixreto.net.response.decode;

/**
 * Response interface.
 */
public interface ApiResponse<T> {

    /**
     * Get HTTP status code.
     *
     * @return int
     */
    int getStatusCode();

    /**
     * Get the decoded response body.
     *
     * @return decoded body, or null
     */
    T getBody();

    /**
     * Get API response subcode.
     *
     * @return int
     */
    int getSubcode();

    /**
     * Whether the decoder accepts the response.
     *
     * @return boolean
     */
    boolean isSuccessful();

}
