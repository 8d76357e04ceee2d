package com.ixreto.android.uem2.core.net.response;

/**
 * Listener a ResponseHandler can hold for the responses it handles.
 */
public interface ResponseListener<T> {
}
